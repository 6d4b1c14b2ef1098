/*
 * Turns the device broadcasts the keyguard follows into callback calls. The constructor registers
 * one receiver for six actions. handleBroadcast sends SIM state changes, decoded by simStateOf,
 * only to the SIM state callbacks. It sends every other action to each info callback, reading the
 * extras and decoding the phone state with callStateOf. Clock visibility comes instead from
 * reportClockVisible, which stores it for isClockVisible and notifies the info callbacks; no
 * method here removes a callback.
 */
package com.android.internal.policy.impl;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IccCard;
import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.TelephonyIntents;

import java.util.ArrayList;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Turns the device's broadcasts that the keyguard follows (battery, ringer mode, phone state, user
 * switch, device policy and SIM state) and the reported clock visibility into calls of the
 * registered callbacks.
 */
public class KeyguardUpdateMonitor {
    /**
     * Info callbacks in registration order; each event visits them in that order, and adding one
     * callback twice makes it run twice per event.
     */
    private final ArrayList<InfoCallbackImpl> mInfoCallbacks = new ArrayList<>();

    /**
     * SIM state callbacks, which hear only SIM state changes and none of the events the info
     * callbacks get.
     */
    private final ArrayList<SimStateCallback> mSimStateCallbacks = new ArrayList<>();

    /**
     * False until the first reportClockVisible call; no broadcast changes it.
     */
    private boolean mClockVisible;

    /**
     * A callback that ignores every event; subclasses override the ones they follow. It is written
     * in the form Robolectric's instrumentation gives classes, because its subclasses override its
     * $$robo$init.
     */
    public static class InfoCallbackImpl implements ShadowedObject {
        public Object __robo_data__;

        public InfoCallbackImpl() {
            $$robo$init();
        }

        public void onRefreshBatteryInfo(boolean showBatteryInfo, boolean pluggedIn, int batteryLevel) {
        }

        public void onClockVisibilityChanged() {
        }

        /** phoneState is a TelephonyManager call state. */
        public void onPhoneStateChanged(int phoneState) {
        }

        public void onUserChanged(int userId) {
        }

        public void onRingerModeChanged(int state) {
        }

        public void onDevicePolicyManagerStateChanged() {
        }

        /** No shadow stands for this class, so it keeps no data of its own; subclasses override this. */
        protected void $$robo$init() {
        }

        public Object $$robo$getData() {
            return __robo_data__;
        }
    }

    public interface SimStateCallback {
        void onSimStateChanged(IccCard.State simState);
    }

    /**
     * One receiver covers all six actions; the SIM action must stay in this filter for the SIM
     * state callbacks to hear anything.
     */
    public KeyguardUpdateMonitor(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_USER_SWITCHED);
        filter.addAction(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED);
        filter.addAction(TelephonyIntents.ACTION_SIM_STATE_CHANGED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(intent);
            }
        }, filter);
    }

    public void registerInfoCallback(InfoCallbackImpl callback) {
        mInfoCallbacks.add(callback);
    }

    public void registerSimStateCallback(SimStateCallback callback) {
        mSimStateCallbacks.add(callback);
    }

    /** Called by whoever shows the clock, such as the status bar. */
    public void reportClockVisible(boolean visible) {
        // Stored before notifying, so a callback that reads isClockVisible sees the new value;
        // callbacks are notified even when the value has not changed.
        mClockVisible = visible;
        for (InfoCallbackImpl callback : new ArrayList<>(mInfoCallbacks)) {
            callback.onClockVisibilityChanged();
        }
    }

    public boolean isClockVisible() {
        return mClockVisible;
    }

    /** Callbacks may register others, so each event goes to a copy of the list. */
    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (TelephonyIntents.ACTION_SIM_STATE_CHANGED.equals(action)) {
            // The SIM state is decoded once, before the loop, and the same value goes to every SIM
            // callback; the info callbacks never see this action.
            IccCard.State simState = simStateOf(intent);
            for (SimStateCallback callback : new ArrayList<>(mSimStateCallbacks)) {
                callback.onSimStateChanged(simState);
            }
            return;
        }
        // Only the six filtered actions arrive, so the final else stands for the device policy
        // change; the action is compared again for each callback.
        for (InfoCallbackImpl callback : new ArrayList<>(mInfoCallbacks)) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Both flags come from EXTRA_PLUGGED: any nonzero plug type counts as plugged in,
                // and a missing extra gives unplugged with level 0.
                boolean pluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                callback.onRefreshBatteryInfo(pluggedIn, pluggedIn, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                // A missing ringer mode extra is passed on as -1.
                callback.onRingerModeChanged(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1));
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                callback.onPhoneStateChanged(callStateOf(intent.getStringExtra(TelephonyManager.EXTRA_STATE)));
            } else if (Intent.ACTION_USER_SWITCHED.equals(action)) {
                callback.onUserChanged(intent.getIntExtra(Intent.EXTRA_USER_HANDLE, 0));
            } else {
                callback.onDevicePolicyManagerStateChanged();
            }
        }
    }

    /**
     * EXTRA_STATE_RINGING gives CALL_STATE_RINGING, EXTRA_STATE_OFFHOOK gives CALL_STATE_OFFHOOK,
     * and null or any other string gives CALL_STATE_IDLE.
     */
    private static int callStateOf(String state) {
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            return TelephonyManager.CALL_STATE_RINGING;
        }
        return TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)
                ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
    }

    private static IccCard.State simStateOf(Intent intent) {
        // A missing state extra is null and, matching none of the three values, gives UNKNOWN.
        String state = intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE);
        if (IccCardConstants.INTENT_VALUE_ICC_ABSENT.equals(state)) {
            return IccCard.State.ABSENT;
        }
        if (IccCardConstants.INTENT_VALUE_ICC_READY.equals(state)) {
            return IccCard.State.READY;
        }
        if (!IccCardConstants.INTENT_VALUE_ICC_LOCKED.equals(state)) {
            return IccCard.State.UNKNOWN;
        }
        // The lock reason matters only for a locked SIM: PUK gives PUK_REQUIRED, NETWORK gives
        // NETWORK_LOCKED, and any other or missing reason gives PIN_REQUIRED.
        String reason = intent.getStringExtra(IccCardConstants.INTENT_KEY_LOCKED_REASON);
        if (IccCardConstants.INTENT_VALUE_LOCKED_ON_PUK.equals(reason)) {
            return IccCard.State.PUK_REQUIRED;
        }
        return IccCardConstants.INTENT_VALUE_LOCKED_NETWORK.equals(reason)
                ? IccCard.State.NETWORK_LOCKED : IccCard.State.PIN_REQUIRED;
    }
}
