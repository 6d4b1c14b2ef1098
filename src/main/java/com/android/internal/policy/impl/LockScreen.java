package com.android.internal.policy.impl;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The lock screen: an unlock widget with unlock, camera and sound targets. Unlocking the widget
 * goes to the unlock screen (LockScreen$3) and showing the screen pings it (LockScreen$4); the
 * monitor's ringer mode, device policy and SIM events refresh it (LockScreen$1, LockScreen$2).
 */
class LockScreen extends FrameLayout {
    /** Any ringer mode but normal. */
    boolean mSilentMode;

    final UnlockWidgetMethods mUnlockWidgetMethods;

    final KeyguardScreenCallback mCallback;

    /** What the lock screen asks of its unlock widget. */
    interface UnlockWidgetMethods {
        /** Shows the silent mode on the sound target. */
        void updateResources();

        /** Draws the eye to the unlock target. */
        void ping();

        void setCameraEnabled(boolean enabled);
    }

    LockScreen(Context context, KeyguardUpdateMonitor updateMonitor, KeyguardScreenCallback callback) {
        super(context);
        mCallback = callback;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mSilentMode = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        mUnlockWidgetMethods = new TargetWidgetMethods(context);
        updateTargets();
        updateMonitor.registerInfoCallback(new LockScreen$1(this));
        updateMonitor.registerSimStateCallback(new LockScreen$2(this));
    }

    /** The camera target is off while device policy disables the camera. */
    void updateTargets() {
        DevicePolicyManager policy = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mUnlockWidgetMethods.setCameraEnabled(!policy.getCameraDisabled(null));
    }

    /** Called each time the lock screen is shown. */
    void onResume() {
        post(new LockScreen$4(this));
    }

    /** The unlock widget: a row of targets, of which the unlock target unlocks. */
    private class TargetWidgetMethods implements UnlockWidgetMethods, View.OnClickListener {
        final ImageButton mUnlockTarget;

        final ImageButton mCameraTarget;

        final ImageButton mSoundTarget;

        TargetWidgetMethods(Context context) {
            LinearLayout widget = new LinearLayout(context);
            mUnlockTarget = addTarget(widget, android.R.drawable.ic_lock_lock);
            mCameraTarget = addTarget(widget, android.R.drawable.ic_menu_camera);
            mSoundTarget = addTarget(widget, android.R.drawable.ic_lock_silent_mode_off);
            mUnlockTarget.setOnClickListener(this);
            addView(widget);
            updateResources();
        }

        private ImageButton addTarget(LinearLayout widget, int image) {
            ImageButton target = new ImageButton(widget.getContext());
            target.setImageResource(image);
            widget.addView(target);
            return target;
        }

        /** The unlock target was tapped: the widget is unlocked. */
        @Override
        public void onClick(View target) {
            post(new LockScreen$3(LockScreen.this));
        }

        @Override
        public void updateResources() {
            mSoundTarget.setImageResource(
                    mSilentMode ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
        }

        /** Fades the unlock target out and back in. */
        @Override
        public void ping() {
            AlphaAnimation pulse = new AlphaAnimation(1f, 0.3f);
            pulse.setDuration(300);
            pulse.setRepeatCount(1);
            pulse.setRepeatMode(Animation.REVERSE);
            mUnlockTarget.startAnimation(pulse);
        }

        @Override
        public void setCameraEnabled(boolean enabled) {
            mCameraTarget.setEnabled(enabled);
        }
    }
}
