package com.android.internal.policy.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The biometric unlock that the lock settings can choose: while it runs, its area covers the
 * unlock screen. Recognising the face is a device service and is not rebuilt here.
 */
final class FaceUnlock implements BiometricSensorUnlock {
    final View mFaceUnlockView;

    private boolean mIsRunning;

    FaceUnlock(Context context) {
        mFaceUnlockView = new View(context);
        mFaceUnlockView.setBackgroundColor(Color.DKGRAY);
        mFaceUnlockView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void start() {
        mFaceUnlockView.setVisibility(View.VISIBLE);
        mIsRunning = true;
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void stop() {
        mIsRunning = false;
    }

    @Override
    public void hide() {
        mFaceUnlockView.setVisibility(View.INVISIBLE);
    }
}
