/*
 * Drives BluetoothService through its public calls, raw messages to its handler and broadcasts
 * sent on the application context, then checks the service's shadow, the broadcasts sent and the
 * service's fields. setUp grants the Bluetooth permission, clears any dock, builds a service and
 * gives its shadow one device that offers one UUID on channel 3. Work the service posts runs only
 * when idle() drains the main looper, so every step that posts is followed by idle before anything
 * is asserted. The helpers send messages, flip airplane mode and read the recorded broadcasts and
 * receivers.
 */
package android.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.Process;
import android.provider.Settings;
import android.util.Pair;

import daemon.ShadowBluetoothService;
import framework.FrameworkTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

@RunWith(FrameworkTestRunner.class)
public class BluetoothServiceTest {
    /**
     * The device that setUp adds to the daemon shadow and that most tests use.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * The one UUID setUp's device offers; a look-up for it finds channel 3.
     */
    private static final String SERIAL_PORT = "00001101-0000-1000-8000-00805f9b34fb";

    private final Application context = RuntimeEnvironment.getApplication();

    private BluetoothService service;

    private ShadowBluetoothService daemon;

    @Before
    public void setUp() {
        // The service runs in the system's process, which holds this permission.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH);
        // setDock is static, so a dock left by the dock test would reach every later service;
        // clearing it first starts each test with no dock.
        ShadowBluetoothService.setDock(null, null);
        service = new BluetoothService(context);
        // The service's shadow keeps the devices, pairing requests and service records that the
        // asserts read.
        daemon = Shadow.extract(service);
        // Channel 3 here is the value the first test's callback must receive.
        daemon.addDevice(ADDRESS, SERIAL_PORT, 3);
        // Runs whatever the constructor posted, so each test starts from a settled service.
        idle();
    }

    @Test
    public void uuidQueryDoneBroadcastsTheUuidsAndAnswersThePendingChannelLookup() {
        // A one-slot array lets the lambda store the channel; it starts at 0, so a callback that
        // never runs fails the last assert.
        int[] found = {0};
        // The answer only arrives after idle, together with the UUID broadcast checked below.
        service.fetchRemoteServiceChannel(ADDRESS, ParcelUuid.fromString(SERIAL_PORT), channel -> found[0] = channel);
        idle();

        // The newest broadcast is the UUID result, carrying the device and the array of its UUIDs.
        Intent uuids = lastBroadcast();
        assertEquals(BluetoothDevice.ACTION_UUID, uuids.getAction());
        assertEquals(ADDRESS, ((BluetoothDevice) uuids.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());
        assertArrayEquals(new Parcelable[] {ParcelUuid.fromString(SERIAL_PORT)},
                uuids.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID));
        // 3 is the channel setUp gave the device for this UUID.
        assertEquals(3, found[0]);
    }

    @Test
    public void uuidQueryRules() {
        // A null address sends nothing.
        int broadcasts = broadcasts().size();
        // Message 1 with a null object; the broadcast count taken just before must not change.
        send(1, null);
        assertEquals(broadcasts, broadcasts().size());

        // A look-up is answered once, with -1 for a service the device does not offer, then dropped.
        List<Integer> found = new ArrayList<>();
        // A UUID the device was not added with.
        service.fetchRemoteServiceChannel(ADDRESS, ParcelUuid.fromString("0000110a-0000-1000-8000-00805f9b34fb"), found::add);
        idle();
        // Whatever idle already delivered, after message 1 for the address the list holds exactly
        // one -1.
        send(1, ADDRESS);
        assertEquals(List.of(-1), found);
    }

    @Test
    public void aRefusedBondIsRetriedTwiceAndAPairedOneIsAskedOnce() {
        // The daemon refuses every pairing request for this address.
        daemon.refusePairing(ADDRESS);
        // true only says the bond request was taken, not that pairing worked.
        assertTrue(service.createBond(ADDRESS));
        idle();
        // Three requests for the same address: the first and two retries.
        assertEquals(List.of(ADDRESS, ADDRESS, ADDRESS), daemon.getPairingRequests());
        // Once the retries run out, the attempt count is back to 0.
        assertEquals(0, service.mBondState.getAttempt(ADDRESS));

        // Without an attempt there is nothing to retry.
        send(2, ADDRESS);
        // Message 2 for the address, sent with no attempt left, adds no fourth request.
        assertEquals(3, daemon.getPairingRequests().size());

        String pairs = "66:55:44:33:22:11";
        // A second device that the daemon does not refuse.
        daemon.addDevice(pairs, SERIAL_PORT, 3);
        assertTrue(service.createBond(pairs));
        idle();
        // Paired on its first request: one new entry and no retry.
        assertEquals(List.of(ADDRESS, ADDRESS, ADDRESS, pairs), daemon.getPairingRequests());
        assertEquals(0, service.mBondState.getAttempt(pairs));
    }

    @Test
    public void aDeadProcessLosesItsServiceRecordButAnotherPidDoesNot() {
        // Keeps the death recipient the service links, so the test can end the binder itself.
        DyingBinder binder = new DyingBinder();
        // The record is tied to the binder; the returned handle names it in the daemon.
        int handle = service.addRfcommServiceRecord("serial", ParcelUuid.fromString(SERIAL_PORT), 3, binder);
        assertTrue(daemon.hasServiceRecord(handle));

        // Message 3 names the record with a pid one above this process's, not the pid it was added
        // from, so the record stays.
        send(3, new Pair<>(handle, Process.myPid() + 1));
        assertTrue(daemon.hasServiceRecord(handle));

        // Calls the recipient as if the binder's process had died; idle runs what that posts
        // before the check.
        binder.recipient.binderDied();
        idle();
        assertFalse(daemon.hasServiceRecord(handle));
    }

    @Test
    public void airplaneModeTurnsTheAdapterOffAndBackOn() {
        // setUp's service starts with the adapter on.
        assertTrue(service.mBluetoothState.isOn());
        setAirplaneMode(1);
        assertFalse(service.mBluetoothState.isOn());
        // -1 as the default makes a broadcast without the state extra fail.
        assertEquals(BluetoothAdapter.STATE_OFF, lastBroadcast().getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
        setAirplaneMode(0);
        assertTrue(service.mBluetoothState.isOn());
        assertEquals(BluetoothAdapter.STATE_ON, lastBroadcast().getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));

        // A service made while airplane mode is on starts with the adapter off.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertFalse(new BluetoothService(context).mBluetoothState.isOn());
    }

    @Test
    public void aDockEventStoresTheDockKeyAndAnUndockClearsTheDock() {
        // The shadow reports this dock address and pin; the service below is made after it is set.
        ShadowBluetoothService.setDock(ADDRESS, "0000");
        BluetoothService docked = new BluetoothService(context);
        context.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        idle();
        // A desk dock event stores a true flag under a key made from the dock address in the
        // service's preferences.
        assertTrue(context.getSharedPreferences("bluetooth_service_settings", Context.MODE_PRIVATE)
                .getBoolean("dock_bluetooth_address" + ADDRESS, false));
        // The dock's pin is kept on the service.
        assertEquals("0000", docked.mDockPin);

        context.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        idle();
        // The dock address is static, so it is read on the class; undocking clears it along with
        // the pin.
        assertNull(BluetoothService.mDockAddress);
        assertNull(docked.mDockPin);

        // Docked again, the dock is read again.
        context.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        idle();
        assertEquals(ADDRESS, BluetoothService.mDockAddress);
        assertEquals("0000", docked.mDockPin);
        // No flag was ever stored under a key built from a null address.
        assertFalse(context.getSharedPreferences("bluetooth_service_settings", Context.MODE_PRIVATE).contains("dock_bluetooth_addressnull"));
    }

    @Test
    public void profileProxiesAreKeptWhileConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothInputDevice inputDevice = new BluetoothInputDevice();
        BluetoothPan pan = Shadow.newInstanceOf(BluetoothPan.class);
        // Each proxy is handed to the shadow adapter, so the service's proxy request for that
        // profile receives this object.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_HOST, inputDevice);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.PAN, pan);

        BluetoothService connected = new BluetoothService(context);
        // The fields are already set when the constructor returns, with no idle in between.
        assertSame(headset, connected.mHeadsetProxy);
        assertSame(inputDevice, connected.mInputDevice);
        assertSame(pan, connected.mPan);

        // Closing one proxy clears only that profile's field.
        adapter.closeProfileProxy(BluetoothProfile.HID_HOST, inputDevice);
        assertNull(connected.mInputDevice);
        assertSame(headset, connected.mHeadsetProxy);
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        adapter.closeProfileProxy(BluetoothProfile.PAN, pan);
        assertNull(connected.mHeadsetProxy);
        assertNull(connected.mPan);
    }

    @Test
    public void anotherProfileChangesNothing() {
        // The service's profile listener, built directly so the test can call it.
        BluetoothService$3 listener = new BluetoothService$3(service);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        listener.onServiceConnected(BluetoothProfile.HEADSET, headset);
        // A2DP gets a null proxy; connecting and disconnecting it leave the headset field as it
        // was.
        listener.onServiceConnected(BluetoothProfile.A2DP, null);
        listener.onServiceDisconnected(BluetoothProfile.A2DP);
        assertSame(headset, service.mHeadsetProxy);
    }

    @Test
    public void tetheringWaitsUntilTheAdapterIsOn() {
        BluetoothPanProfileHandler pan = service.mBluetoothPanProfileHandler;
        // Airplane mode turns the adapter off before tethering is asked for.
        setAirplaneMode(1);
        service.setBluetoothTethering(true);
        // Asked again, it still waits once.
        service.setBluetoothTethering(true);
        // Still off, with the handler's tethering receiver registered to wait for the adapter.
        assertFalse(service.isTetheringOn());
        assertTrue(isRegistered(pan.mTetheringReceiver));

        // Another state leaves it waiting.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        idle();
        assertFalse(service.isTetheringOn());

        // Turning the adapter on lets the waiting request through: tethering comes on and the
        // receiver is unregistered.
        setAirplaneMode(0);
        assertTrue(service.isTetheringOn());
        assertFalse(isRegistered(pan.mTetheringReceiver));

        // Turned off while it waits, it stays off.
        setAirplaneMode(1);
        service.setBluetoothTethering(true);
        // This call cancels the waiting request while the adapter is still off.
        service.setBluetoothTethering(false);
        setAirplaneMode(0);
        assertFalse(service.isTetheringOn());
    }

    @Test
    public void tetheringComesOnAtOnceWhileTheAdapterIsOn() {
        // With the adapter on, tethering starts at once and no receiver is registered.
        service.setBluetoothTethering(true);
        assertTrue(service.isTetheringOn());
        assertFalse(isRegistered(service.mBluetoothPanProfileHandler.mTetheringReceiver));
    }

    @Test
    public void healthApplicationsRegisterOpenChannelsAndUnregister() {
        BluetoothHealthProfileHandler health = service.mBluetoothHealthProfileHandler;
        RecordingCallback callback = new RecordingCallback();
        // The source asks for a streaming channel; the sink passes 0 as its channel type.
        BluetoothHealthAppConfiguration sink = new BluetoothHealthAppConfiguration("sink", 0x1007, BluetoothHealth.SINK_ROLE, 0);
        BluetoothHealthAppConfiguration source = new BluetoothHealthAppConfiguration(
                "source", 0x1007, BluetoothHealth.SOURCE_ROLE, BluetoothHealth.CHANNEL_TYPE_STREAMING);
        // Each registration reports status 0 through the callback after idle, in the order
        // registered.
        service.registerAppConfiguration(sink, callback);
        service.registerAppConfiguration(source, callback);
        idle();
        assertEquals(List.of("sink status 0", "source status 0"), callback.events);

        // The channel to setUp's device opens and the handler keeps one entry for it.
        service.connectChannel(device(), source, BluetoothHealth.CHANNEL_TYPE_STREAMING);
        idle();
        assertEquals(1, health.mHealthChannels.size());

        service.unregisterAppConfiguration(source);
        idle();
        // Unregistering the source first reports its channel going from 1 to 0, then status 2; the
        // sink's registration stays.
        assertEquals(List.of("sink status 0", "source status 0", "source channel 1>0", "source status 2"), callback.events);
        assertFalse(health.mHealthAppConfigs.containsKey(source));
        assertTrue(health.mHealthAppConfigs.containsKey(sink));
    }

    @Test
    public void healthRefusalsReportFailureAndDropWhatWasRefused() {
        BluetoothHealthProfileHandler health = service.mBluetoothHealthProfileHandler;
        RecordingCallback callback = new RecordingCallback();
        // A role of 0, which the handler refuses with status 1 and for which it keeps no callback.
        BluetoothHealthAppConfiguration unknownRole = new BluetoothHealthAppConfiguration("other", 0x1007, 0, 0);
        service.registerAppConfiguration(unknownRole, callback);
        idle();
        assertEquals(List.of("other status 1"), callback.events);
        assertFalse(health.mCallbacks.containsKey(unknownRole));

        // A channel to a device out of range is refused: reported disconnected and dropped.
        BluetoothHealthAppConfiguration sink = new BluetoothHealthAppConfiguration("sink", 0x1007, BluetoothHealth.SINK_ROLE, 0);
        service.registerAppConfiguration(sink, callback);
        idle();
        // This address was never added to the daemon.
        service.connectChannel(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11"), sink, 0);
        idle();
        assertEquals(List.of("other status 1", "sink status 0", "sink channel 1>0"), callback.events);
        assertTrue(health.mHealthChannels.isEmpty());

        // Unregistering what the daemon does not hold fails and keeps the callback.
        BluetoothHealthAppConfiguration never = new BluetoothHealthAppConfiguration("never", 0x1007, BluetoothHealth.SINK_ROLE, 0);
        // The callback is put into the handler's map by hand, so the handler holds it although the
        // daemon never registered the application.
        health.mCallbacks.put(never, callback);
        service.unregisterAppConfiguration(never);
        idle();
        // Only the newest event is checked; status 3 reports the failed unregistration.
        assertEquals("never status 3", callback.events.get(callback.events.size() - 1));
        assertTrue(health.mCallbacks.containsKey(never));
    }

    /**
     * Records each callback as a string of the config's name with the status or the state change,
     * so one list equality checks both order and values.
     */
    private static class RecordingCallback extends BluetoothHealthCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onHealthAppConfigurationStatusChange(BluetoothHealthAppConfiguration config, int status) {
            events.add(config.getName() + " status " + status);
        }

        @Override
        public void onHealthChannelStateChange(BluetoothHealthAppConfiguration config, BluetoothDevice device,
                int prevState, int newState, ParcelFileDescriptor fd, int channelId) {
            // prev>new, e.g. "sink channel 1>0".
            events.add(config.getName() + " channel " + prevState + ">" + newState);
        }
    }

    /** A binder whose death the test decides. */
    private static class DyingBinder extends Binder {
        /**
         * Set when the service links to this binder; null until then.
         */
        IBinder.DeathRecipient recipient;

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            // Only keeps the recipient; a local binder never dies by itself, so the test calls
            // binderDied.
            this.recipient = recipient;
        }
    }

    /**
     * setUp's device, as a BluetoothDevice.
     */
    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /**
     * Sends a raw message to the service's handler, then runs it and whatever it posts before
     * returning.
     */
    private void send(int what, Object obj) {
        service.mHandler.sendMessage(service.mHandler.obtainMessage(what, obj));
        idle();
    }

    /**
     * The broadcast carries no value, so the setting is written first; idle delivers the
     * broadcast.
     */
    private void setAirplaneMode(int on) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
        context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        idle();
    }

    /**
     * Compares by identity against every receiver registered on the application's shadow.
     */
    private boolean isRegistered(Object receiver) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == receiver) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every intent sent through the application, oldest first.
     */
    private List<Intent> broadcasts() {
        return shadowOf(context).getBroadcastIntents();
    }

    /**
     * The newest broadcast; throws an index error when none was sent.
     */
    private Intent lastBroadcast() {
        return broadcasts().get(broadcasts().size() - 1);
    }

    /**
     * Runs every task due on the main looper, where the handler messages and broadcasts these
     * tests send are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
