package com.android.internal.policy.impl;

/** A biometric way to unlock, which runs over the unlock screen. */
interface BiometricSensorUnlock {
    void start();

    boolean isRunning();

    void stop();

    void hide();
}
