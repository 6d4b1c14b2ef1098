package android.bluetooth;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The proxy of the input device profile (BluetoothProfile id 4) that the adapter hands to its
 * profile listeners. No input device service runs here, so it reports no devices.
 */
public final class BluetoothInputDevice implements BluetoothProfile {

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<BluetoothDevice>();
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return new ArrayList<BluetoothDevice>();
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return STATE_DISCONNECTED;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
