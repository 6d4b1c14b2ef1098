package android.bluetooth;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A health application's configuration: its name, data type, role and channel type. It is written
 * in the form Robolectric's instrumentation gives classes, because the SDK holds another class of
 * this name.
 */
public final class BluetoothHealthAppConfiguration implements ShadowedObject {
    public Object __robo_data__;

    private final String mName;

    private final int mDataType;

    private final int mRole;

    private final int mChannelType;

    public BluetoothHealthAppConfiguration(String name, int dataType, int role, int channelType) {
        $$robo$init();
        mName = name;
        mDataType = dataType;
        mRole = role;
        mChannelType = channelType;
    }

    public String getName() {
        return mName;
    }

    public int getDataType() {
        return mDataType;
    }

    public int getRole() {
        return mRole;
    }

    public int getChannelType() {
        return mChannelType;
    }

    /** No shadow stands for this class, so it keeps no data of its own. */
    protected void $$robo$init() {
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
}
