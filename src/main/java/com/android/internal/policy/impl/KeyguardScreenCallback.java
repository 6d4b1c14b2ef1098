package com.android.internal.policy.impl;

/** What a keyguard screen asks of the keyguard view that holds it. */
interface KeyguardScreenCallback {
    void goToUnlockScreen();
}
