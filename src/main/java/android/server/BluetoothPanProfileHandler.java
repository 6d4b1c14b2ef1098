package android.server;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** Bluetooth tethering over PAN, which needs the adapter on. */
final class BluetoothPanProfileHandler {
    final Context mContext;

    private final BluetoothService mBluetoothService;

    boolean mTetheringOn;

    /** Turns tethering on once the adapter reports STATE_ON. */
    final BroadcastReceiver mTetheringReceiver;

    BluetoothPanProfileHandler(Context context, BluetoothService service) {
        mContext = context;
        mBluetoothService = service;
        mTetheringReceiver = new BluetoothPanProfileHandler$1(this);
    }

    /**
     * Turns tethering on or off; while the adapter is not on, turning it on waits for the adapter.
     * Each call ends the wait of an earlier one, so the receiver is registered at most once and
     * turning tethering off while it waits keeps it off.
     */
    public void setBluetoothTethering(boolean value) {
        try {
            mContext.unregisterReceiver(mTetheringReceiver);
        } catch (IllegalArgumentException notWaiting) {
            // No earlier call is waiting.
        }
        if (value && !mBluetoothService.mBluetoothState.isOn()) {
            mContext.registerReceiver(mTetheringReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } else {
            mTetheringOn = value;
        }
    }
}
