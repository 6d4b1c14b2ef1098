package android.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The health profile: application configurations registered with the daemon and the channels
 * opened for them. Its handler (BluetoothHealthProfileHandler$1) does the daemon's work for the
 * three public calls and reports the outcome to each configuration's callback.
 */
final class BluetoothHealthProfileHandler {
    final BluetoothService mBluetoothService;

    /** The daemon's object path of each registered configuration. */
    final HashMap<BluetoothHealthAppConfiguration, String> mHealthAppConfigs = new HashMap<>();

    final HashMap<BluetoothHealthAppConfiguration, BluetoothHealthCallback> mCallbacks = new HashMap<>();

    /** The channels opened so far; a disconnected channel stays with that state. */
    final ArrayList<HealthChannel> mHealthChannels = new ArrayList<>();

    private final Handler mHandler;

    private int mLastChannelId;

    static final class HealthChannel {
        final BluetoothDevice mDevice;

        final BluetoothHealthAppConfiguration mConfig;

        int mState;

        final int mChannelType;

        final int mId;

        HealthChannel(BluetoothDevice device, BluetoothHealthAppConfiguration config, int channelType, int id) {
            mDevice = device;
            mConfig = config;
            mState = BluetoothHealth.STATE_CHANNEL_CONNECTING;
            mChannelType = channelType;
            mId = id;
        }
    }

    BluetoothHealthProfileHandler(BluetoothService service) {
        mBluetoothService = service;
        mHandler = new BluetoothHealthProfileHandler$1(this);
    }

    public void registerAppConfiguration(BluetoothHealthAppConfiguration config, BluetoothHealthCallback callback) {
        mCallbacks.put(config, callback);
        mHandler.sendMessage(mHandler.obtainMessage(0, config));
    }

    public void unregisterAppConfiguration(BluetoothHealthAppConfiguration config) {
        mHandler.sendMessage(mHandler.obtainMessage(1, config));
    }

    /** Opens a channel of channelType to device; it is connecting until the daemon answers. */
    public void connectChannel(BluetoothDevice device, BluetoothHealthAppConfiguration config, int channelType) {
        HealthChannel chan = new HealthChannel(device, config, channelType, ++mLastChannelId);
        mHealthChannels.add(chan);
        mHandler.sendMessage(mHandler.obtainMessage(2, chan));
    }

    /** Destroys the channel through the daemon and reports it disconnected; false when refused. */
    public boolean disconnectChannel(BluetoothDevice device, BluetoothHealthAppConfiguration config, int id) {
        for (HealthChannel chan : mHealthChannels) {
            if (chan.mId == id) {
                if (!mBluetoothService.destroyChannelNative(
                        mBluetoothService.getObjectPathFromAddress(device.getAddress()), mHealthAppConfigs.get(config), id)) {
                    return false;
                }
                int prevState = chan.mState;
                chan.mState = BluetoothHealth.STATE_CHANNEL_DISCONNECTED;
                callHealthChannelCallback(config, device, prevState, chan.mState, null, id);
                return true;
            }
        }
        return false;
    }

    /** The daemon's word for a role, or null for a role it does not know. */
    String getStringRole(int role) {
        if (role == BluetoothHealth.SINK_ROLE) {
            return "Sink";
        }
        return role == BluetoothHealth.SOURCE_ROLE ? "Source" : null;
    }

    String getStringChannelType(int type) {
        if (type == BluetoothHealth.CHANNEL_TYPE_RELIABLE) {
            return "Reliable";
        }
        return type == BluetoothHealth.CHANNEL_TYPE_STREAMING ? "Streaming" : "Any";
    }

    void callHealthApplicationStatusCallback(BluetoothHealthAppConfiguration config, int status) {
        BluetoothHealthCallback callback = mCallbacks.get(config);
        if (callback != null) {
            callback.onHealthAppConfigurationStatusChange(config, status);
        }
    }

    void callHealthChannelCallback(BluetoothHealthAppConfiguration config, BluetoothDevice device, int prevState,
            int state, ParcelFileDescriptor fd, int id) {
        BluetoothHealthCallback callback = mCallbacks.get(config);
        if (callback != null) {
            callback.onHealthChannelStateChange(config, device, prevState, state, fd, id);
        }
    }
}
