package android.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The adapter's service. It works through the Bluetooth daemon behind its native methods (devices,
 * their UUIDs and RFCOMM channels, pairing, service records, health applications) and the dock's,
 * whose Bluetooth address and PIN it reads when created and at each dock event. It joins the
 * parts that act for it: its handler (BluetoothService$1), the receiver of airplane mode and dock
 * events (BluetoothService$2), the listener for the adapter's profile proxies
 * (BluetoothService$3), the adapter's state machine and the PAN and health profile handlers.
 */
public class BluetoothService {
    /** The address of the dock's Bluetooth device, shared by every instance. */
    static String mDockAddress;

    final Context mContext;

    String mDockPin;

    final BluetoothBondState mBondState = new BluetoothBondState();

    final BluetoothAdapterStateMachine mBluetoothState;

    BluetoothHeadset mHeadsetProxy;

    BluetoothInputDevice mInputDevice;

    BluetoothPan mPan;

    final BluetoothPanProfileHandler mBluetoothPanProfileHandler;

    final BluetoothHealthProfileHandler mBluetoothHealthProfileHandler;

    final Handler mHandler;

    private final BluetoothAdapter mAdapter;

    /** The pending RFCOMM channel look-ups of each address: the service UUID and who asked. */
    private final HashMap<String, ArrayList<Pair<ParcelUuid, RfcommChannelCallback>>> mChannelLookups =
            new HashMap<>();

    /** The process that holds each service record, by record handle. */
    private final HashMap<Integer, Integer> mServiceRecordToPid = new HashMap<>();

    /** Answers a look-up of the RFCOMM channel on which a device offers a service. */
    public interface RfcommChannelCallback {
        /** channel is -1 when the device does not offer the service. */
        void onRfcommChannelFound(int channel);
    }

    public BluetoothService(Context context) {
        mContext = context;
        mHandler = new BluetoothService$1(this);
        mBluetoothState = new BluetoothAdapterStateMachine(context, isAirplaneModeOn());
        mBluetoothState.start();

        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_DOCK_EVENT);
        context.registerReceiver(new BluetoothService$2(this), filter);

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothService$3 profileListener = new BluetoothService$3(this);
        mAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        // HID_HOST is the input device profile, id 4.
        mAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HID_HOST);
        mAdapter.getProfileProxy(context, profileListener, BluetoothProfile.PAN);

        mBluetoothPanProfileHandler = new BluetoothPanProfileHandler(context, this);
        mBluetoothHealthProfileHandler = new BluetoothHealthProfileHandler(this);

        readDock();
    }

    /** Reads the dock's Bluetooth address and PIN from the dock; an undock event clears them. */
    void readDock() {
        mDockAddress = getDockAddressNative();
        mDockPin = getDockPinNative();
    }

    boolean isAirplaneModeOn() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Looks up the RFCOMM channel of the service uuid on the device at address. The daemon answers
     * from what it knows of the device, so the UUID query is done at once: message 1 answers it.
     */
    public void fetchRemoteServiceChannel(String address, ParcelUuid uuid, RfcommChannelCallback callback) {
        ArrayList<Pair<ParcelUuid, RfcommChannelCallback>> lookups = mChannelLookups.get(address);
        if (lookups == null) {
            lookups = new ArrayList<>();
            mChannelLookups.put(address, lookups);
        }
        lookups.add(new Pair<>(uuid, callback));
        mHandler.sendMessage(mHandler.obtainMessage(1, address));
    }

    /** Broadcasts BluetoothDevice.ACTION_UUID with the UUIDs the daemon knows for the device. */
    void sendUuidIntent(String address) {
        String[] uuids = getDeviceUuidsNative(getObjectPathFromAddress(address));
        ParcelUuid[] parcelUuids = null;
        if (uuids != null) {
            parcelUuids = new ParcelUuid[uuids.length];
            for (int i = 0; i < uuids.length; i++) {
                parcelUuids[i] = ParcelUuid.fromString(uuids[i]);
            }
        }
        Intent intent = new Intent(BluetoothDevice.ACTION_UUID);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mAdapter.getRemoteDevice(address));
        intent.putExtra(BluetoothDevice.EXTRA_UUID, parcelUuids);
        mContext.sendBroadcast(intent);
    }

    /** Answers, then drops, the pending channel look-ups for address. */
    void makeServiceChannelCallbacks(String address) {
        ArrayList<Pair<ParcelUuid, RfcommChannelCallback>> lookups = mChannelLookups.remove(address);
        if (lookups == null) {
            return;
        }
        String path = getObjectPathFromAddress(address);
        for (Pair<ParcelUuid, RfcommChannelCallback> lookup : lookups) {
            lookup.second.onRfcommChannelFound(getDeviceServiceChannelNative(path, lookup.first.toString()));
        }
    }

    /**
     * Asks the daemon to pair with the device; true when it takes the request. The first attempt is
     * recorded here; a retry (BluetoothService$1) records its own before it calls this.
     */
    public boolean createBond(String address) {
        if (mBondState.getAttempt(address) == 0) {
            mBondState.attempt(address);
        }
        return createPairedDeviceNative(address);
    }

    /** The daemon's report of a pairing request: a failure goes to the handler's retry (message 2). */
    void onCreatePairedDeviceResult(String address, boolean paired) {
        if (paired) {
            mBondState.clearPinAttempts(address);
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(2, address));
        }
    }

    public void setBluetoothTethering(boolean value) {
        mBluetoothPanProfileHandler.setBluetoothTethering(value);
    }

    public boolean isTetheringOn() {
        return mBluetoothPanProfileHandler.mTetheringOn;
    }

    public void registerAppConfiguration(BluetoothHealthAppConfiguration config, BluetoothHealthCallback callback) {
        mBluetoothHealthProfileHandler.registerAppConfiguration(config, callback);
    }

    public void unregisterAppConfiguration(BluetoothHealthAppConfiguration config) {
        mBluetoothHealthProfileHandler.unregisterAppConfiguration(config);
    }

    public void connectChannel(BluetoothDevice device, BluetoothHealthAppConfiguration config, int channelType) {
        mBluetoothHealthProfileHandler.connectChannel(device, config, channelType);
    }

    /**
     * Adds an RFCOMM service record for the calling process, whose binder is b. When that process
     * dies, message 3 asks the handler to remove the record.
     */
    public int addRfcommServiceRecord(String serviceName, ParcelUuid uuid, int channel, IBinder b) {
        int handle = addRfcommServiceRecordNative(serviceName, uuid.toString(), channel);
        int pid = Binder.getCallingPid();
        mServiceRecordToPid.put(handle, pid);
        Reaper reaper = new Reaper(handle, pid);
        try {
            b.linkToDeath(reaper, 0);
        } catch (RemoteException e) {
            // The process has died already.
            reaper.binderDied();
        }
        return handle;
    }

    /** Removes the service record when process pid still holds it. */
    void checkAndRemoveRecord(int handle, int pid) {
        Integer owner = mServiceRecordToPid.get(handle);
        if (owner != null && owner.intValue() == pid) {
            mServiceRecordToPid.remove(handle);
            removeServiceRecordNative(handle);
        }
    }

    String getObjectPathFromAddress(String address) {
        return getAdapterPathNative() + "/dev_" + address.replace(':', '_');
    }

    /** Sends message 3 with the record and its process when the process's binder dies. */
    private class Reaper implements IBinder.DeathRecipient {
        private final int mHandle;

        private final int mPid;

        Reaper(int handle, int pid) {
            mHandle = handle;
            mPid = pid;
        }

        @Override
        public void binderDied() {
            mHandler.sendMessage(mHandler.obtainMessage(3, new Pair<Integer, Integer>(mHandle, mPid)));
        }
    }

    // The Bluetooth daemon's calls.

    native String getAdapterPathNative();

    /** The UUIDs of the device at objectPath, or null when the daemon does not know it. */
    native String[] getDeviceUuidsNative(String objectPath);

    /** The RFCOMM channel of the service uuid on the device at objectPath, or -1. */
    native int getDeviceServiceChannelNative(String objectPath, String uuid);

    /** Takes a pairing request; the outcome comes later, to onCreatePairedDeviceResult. */
    native boolean createPairedDeviceNative(String address);

    /** Adds the record and returns its handle. */
    native int addRfcommServiceRecordNative(String name, String uuid, int channel);

    native void removeServiceRecordNative(int handle);

    /** Registers a health application and returns its object path, or null when refused. */
    native String registerHealthApplicationNative(int dataType, String role, String name);

    native String registerHealthApplicationNative(int dataType, String role, String name, String channelType);

    native boolean unregisterHealthApplicationNative(String path);

    native boolean createChannelNative(String devicePath, String appPath, String channelType, int code);

    native boolean destroyChannelNative(String devicePath, String appPath, int code);

    // The dock's calls: its Bluetooth device's address and PIN, or null when there is no dock.

    native String getDockAddressNative();

    native String getDockPinNative();
}
