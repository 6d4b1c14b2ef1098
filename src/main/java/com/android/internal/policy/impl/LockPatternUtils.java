package com.android.internal.policy.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each user's lock settings, kept in the "lock_settings" preferences under the setting's name, an
 * underscore and the user id. The getters read the current user's.
 */
public class LockPatternUtils {
    private final SharedPreferences mSettings;

    private int mCurrentUser;

    public LockPatternUtils(Context context) {
        mSettings = context.getSharedPreferences("lock_settings", Context.MODE_PRIVATE);
    }

    public void setCurrentUser(int userId) {
        mCurrentUser = userId;
    }

    /** The lock screen is skipped: the keyguard shows the unlock screen at once. */
    public boolean isLockScreenDisabled() {
        return getBoolean("lockscreen.disabled");
    }

    /** The user chose the biometric unlock. */
    public boolean usingBiometricWeak() {
        return getBoolean("lockscreen.biometric_weak");
    }

    private boolean getBoolean(String name) {
        return mSettings.getBoolean(name + "_" + mCurrentUser, false);
    }
}
