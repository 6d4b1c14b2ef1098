package com.android.internal.policy.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The keyguard: it shows the lock screen or the unlock screen, as the current user's lock settings
 * and the lock screen's callback ask, with the biometric unlock when those settings choose it. Its
 * monitor's events reach it through LockPatternKeyguardView$4.
 */
public class LockPatternKeyguardView extends FrameLayout implements KeyguardScreenCallback {
    /** The screen that the keyguard shows. */
    enum Mode {
        LockScreen,
        UnlockScreen
    }

    /** The ways to unlock; LockPatternKeyguardView$5 maps them for a switch. */
    enum UnlockMode {
        Pattern,
        SimPin,
        SimPuk,
        Account,
        Password,
        Unknown
    }

    final KeyguardUpdateMonitor mUpdateMonitor;

    final LockPatternUtils mLockPatternUtils;

    BiometricSensorUnlock mBiometricUnlock;

    boolean mPluggedIn;

    boolean mSuppressBiometricUnlock;

    Mode mMode;

    LockScreen mLockScreen;

    /**
     * A plain area: entering a pattern or a password is not rebuilt here.
     */
    View mUnlockScreen;

    public LockPatternKeyguardView(Context context, KeyguardUpdateMonitor updateMonitor, LockPatternUtils lockPatternUtils) {
        super(context);
        mUpdateMonitor = updateMonitor;
        mLockPatternUtils = lockPatternUtils;
        // A plug change is measured from the battery's last report, not from unplugged.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mPluggedIn = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        updateMonitor.registerInfoCallback(new LockPatternKeyguardView$4(this));
        updateScreen(getInitialMode(), true);
    }

    /** The unlock screen when the current user's settings skip the lock screen. */
    Mode getInitialMode() {
        return mLockPatternUtils.isLockScreenDisabled() ? Mode.UnlockScreen : Mode.LockScreen;
    }

    /**
     * Shows mode's screen; the unlock screen starts the biometric unlock unless it is suppressed.
     * When forced, the screens and the biometric unlock are made again for the current user.
     */
    void updateScreen(Mode mode, boolean force) {
        if (force) {
            removeAllViews();
            mLockScreen = new LockScreen(getContext(), mUpdateMonitor, this);
            mUnlockScreen = new View(getContext());
            mUnlockScreen.setBackgroundColor(Color.BLACK);
            addView(mLockScreen);
            addView(mUnlockScreen);
            mBiometricUnlock = null;
            if (mLockPatternUtils.usingBiometricWeak()) {
                FaceUnlock faceUnlock = new FaceUnlock(getContext());
                addView(faceUnlock.mFaceUnlockView);
                mBiometricUnlock = faceUnlock;
            }
        }
        mMode = mode;
        mLockScreen.setVisibility(mode == Mode.LockScreen ? VISIBLE : GONE);
        mUnlockScreen.setVisibility(mode == Mode.UnlockScreen ? VISIBLE : GONE);
        if (mode == Mode.LockScreen) {
            mLockScreen.onResume();
        } else if (mBiometricUnlock != null && !mSuppressBiometricUnlock) {
            mBiometricUnlock.start();
        }
    }

    @Override
    public void goToUnlockScreen() {
        updateScreen(Mode.UnlockScreen, false);
    }
}
