package daemon;

import android.os.Handler;
import android.os.Looper;
import android.server.BluetoothService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the Bluetooth daemon behind BluetoothService's native methods, which cannot run
 * here. It is a Robolectric shadow, registered with shadows= in robolectric.properties, with its
 * own small state: the devices in range with the RFCOMM channel of each service UUID, pairing
 * requests and their outcomes, service records, health applications and their channels. Test
 * setup adds devices. It also stands in for the dock, whose Bluetooth address and PIN the service
 * reads when created and at each dock event: static state that the caller sets before and resets
 * between tests.
 */
@Implements(value = BluetoothService.class, isInAndroidSdk = false)
public class ShadowBluetoothService {
    private static final String ADAPTER_PATH = "/adapter0";

    private static String sDockAddress;

    private static String sDockPin;

    @RealObject
    private BluetoothService mService;

    /** The RFCOMM channel of each service UUID, by device address. */
    private final Map<String, Map<String, Integer>> mDevices = new HashMap<>();

    private final List<String> mPairingRequests = new ArrayList<>();

    /** The devices that refuse every pairing. */
    private final Set<String> mRefusingPairing = new HashSet<>();

    /** Service names by record handle. */
    private final Map<Integer, String> mServiceRecords = new HashMap<>();

    private int mLastHandle;

    /** Application names by object path. */
    private final Map<String, String> mHealthApplications = new HashMap<>();

    private int mLastApplication;

    /** The application path of each open channel, by channel code. */
    private final Map<Integer, String> mChannels = new HashMap<>();

    /** Puts a device in range that offers the service uuid on an RFCOMM channel. */
    public void addDevice(String address, String uuid, int channel) {
        Map<String, Integer> services = mDevices.get(address);
        if (services == null) {
            services = new HashMap<>();
            mDevices.put(address, services);
        }
        services.put(uuid, channel);
    }

    /** Puts the dock in, or takes it out with nulls. */
    public static void setDock(String address, String pin) {
        sDockAddress = address;
        sDockPin = pin;
    }

    /** Makes the device at address refuse every pairing. */
    public void refusePairing(String address) {
        mRefusingPairing.add(address);
    }

    /** The addresses that pairing was asked for, in order. */
    public List<String> getPairingRequests() {
        return mPairingRequests;
    }

    public boolean hasServiceRecord(int handle) {
        return mServiceRecords.containsKey(handle);
    }

    @Implementation
    protected String getAdapterPathNative() {
        return ADAPTER_PATH;
    }

    @Implementation
    protected String[] getDeviceUuidsNative(String objectPath) {
        Map<String, Integer> services = deviceAt(objectPath);
        return services == null ? null : services.keySet().toArray(new String[0]);
    }

    @Implementation
    protected int getDeviceServiceChannelNative(String objectPath, String uuid) {
        Map<String, Integer> services = deviceAt(objectPath);
        Integer channel = services == null ? null : services.get(uuid);
        return channel == null ? -1 : channel;
    }

    /**
     * Takes the request only for a device in range, and reports its outcome later, as the daemon's
     * events come: posted to the main looper, where the service takes it.
     */
    @Implementation
    protected boolean createPairedDeviceNative(String address) {
        if (!mDevices.containsKey(address)) {
            return false;
        }
        mPairingRequests.add(address);
        boolean paired = !mRefusingPairing.contains(address);
        new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(mService,
                "onCreatePairedDeviceResult", ClassParameter.from(String.class, address),
                ClassParameter.from(boolean.class, paired)));
        return true;
    }

    @Implementation
    protected int addRfcommServiceRecordNative(String name, String uuid, int channel) {
        mServiceRecords.put(++mLastHandle, name);
        return mLastHandle;
    }

    @Implementation
    protected void removeServiceRecordNative(int handle) {
        mServiceRecords.remove(handle);
    }

    @Implementation
    protected String registerHealthApplicationNative(int dataType, String role, String name) {
        return registerHealthApplicationNative(dataType, role, name, null);
    }

    /** Refuses a role other than Sink or Source, and a Source that gives no channel type. */
    @Implementation
    protected String registerHealthApplicationNative(int dataType, String role, String name, String channelType) {
        if (!"Sink".equals(role) && !("Source".equals(role) && channelType != null)) {
            return null;
        }
        String path = "/health_app_" + ++mLastApplication;
        mHealthApplications.put(path, name);
        return path;
    }

    @Implementation
    protected boolean unregisterHealthApplicationNative(String path) {
        return mHealthApplications.remove(path) != null;
    }

    /** Opens a channel only between a device in range and a registered application. */
    @Implementation
    protected boolean createChannelNative(String devicePath, String appPath, String channelType, int code) {
        if (deviceAt(devicePath) == null || !mHealthApplications.containsKey(appPath)) {
            return false;
        }
        mChannels.put(code, appPath);
        return true;
    }

    @Implementation
    protected boolean destroyChannelNative(String devicePath, String appPath, int code) {
        return mChannels.remove(code) != null;
    }

    @Implementation
    protected String getDockAddressNative() {
        return sDockAddress;
    }

    @Implementation
    protected String getDockPinNative() {
        return sDockPin;
    }

    /** A device's object path is the adapter's, "/dev_" and its address with '_' for ':'. */
    private Map<String, Integer> deviceAt(String objectPath) {
        String prefix = ADAPTER_PATH + "/dev_";
        return objectPath.startsWith(prefix) ? mDevices.get(objectPath.substring(prefix.length()).replace('_', ':')) : null;
    }
}
