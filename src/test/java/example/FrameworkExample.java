/*
 * Exercises several framework classes in turn and prints what each returns: the AT command
 * handler's defaults, an LTE cell identity sent through a Parcel, layout direction by locale, a
 * kdom round trip through the XML pull parser and serializer, Bluetooth service channel lookup,
 * the keyguard's system UI flags, and adding a dream window. All blocks share the Robolectric
 * application context. Blocks that post work to the main looper (Bluetooth and the dream) idle it
 * before printing their results.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.AtCommandHandler;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.server.BluetoothService;
import android.service.dreams.Dream;
import android.telephony.LteCellIdentity;
import android.util.LocaleUtil;
import android.util.Xml;
import android.view.View;

import com.android.internal.policy.impl.KeyguardUpdateMonitor;
import com.android.internal.policy.impl.LockPatternKeyguardView;
import com.android.internal.policy.impl.LockPatternUtils;

import daemon.ShadowBluetoothService;
import framework.FrameworkTestRunner;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Node;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Uses the classes as their callers would, in the project's test runner, and prints what they
 * give. Not a test: run it with the README's example command.
 */
@RunWith(FrameworkTestRunner.class)
public class FrameworkExample {

    @Test
    public void run() throws Exception {
        // An anonymous subclass with no overrides, so the handler's default results for the test
        // command and ATD are printed.
        AtCommandHandler handler = new AtCommandHandler() {};
        System.out.println("AT+TEST=? answers " + handler.handleTestCommand().getResultCode()
                + ", ATD answers " + handler.handleBasicCommand("ATD").getResultCode());

        Parcel parcel = Parcel.obtain();
        new LteCellIdentity(310, 260, 1234567, 42, 7, "Carrier").writeToParcel(parcel, 0);
        // Rewinds the parcel to 0 after writing. Without this, the read would start at the end of
        // the written data.
        parcel.setDataPosition(0);
        LteCellIdentity cell = LteCellIdentity.CREATOR.createFromParcel(parcel);
        System.out.println("LTE cell read back: mcc " + cell.getMcc() + ", mnc " + cell.getMnc() + ", ci " + cell.getCi()
                + ", pci " + cell.getPci() + ", tac " + cell.getTac());

        // Two locales expected to be right-to-left and one left-to-right.
        for (Locale locale : new Locale[] {new Locale("ar"), new Locale("iw"), Locale.FRANCE}) {
            System.out.println("Layout direction of " + locale + ": "
                    + (LocaleUtil.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL ? "RTL" : "LTR"));
        }

        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is turned on so the a: prefix resolves to urn:a in the parsed tree.
        // Node.parse reads to the end of the input before write serializes it again.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<a:note xmlns:a=\"urn:a\" to=\"you\"><body>hi</body><end/></a:note>"));
        Node document = new Node();
        document.parse(parser);
        StringWriter xml = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(xml);
        document.write(serializer);
        System.out.println("XML written back: " + xml);

        Application context = RuntimeEnvironment.getApplication();
        // Grants the BLUETOOTH permission to the application before the service is created and
        // used.
        shadowOf(context).grantPermissions(android.Manifest.permission.BLUETOOTH);
        BluetoothService bluetooth = new BluetoothService(context);
        // Shadow.extract returns the ShadowBluetoothService tied to this service. addDevice puts
        // the address in range, offering the serial port UUID on RFCOMM channel 3.
        ShadowBluetoothService daemon = Shadow.extract(bluetooth);
        String serialPort = "00001101-0000-1000-8000-00805f9b34fb";
        daemon.addDevice("00:11:22:33:44:55", serialPort, 3);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("UUIDs of " + intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) + ": "
                        + Arrays.toString(intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)));
            }
        }, new IntentFilter(BluetoothDevice.ACTION_UUID));
        // The shadow's getDeviceServiceChannelNative answers from the table filled by addDevice,
        // which holds 3 for this address and UUID. A UUID the device does not offer would give -1.
        bluetooth.fetchRemoteServiceChannel("00:11:22:33:44:55", ParcelUuid.fromString(serialPort),
                channel -> System.out.println("Serial port of 00:11:22:33:44:55 is on RFCOMM channel " + channel));
        // Delivers the ACTION_UUID broadcast and the channel callback, both of which wait on the
        // main looper.
        idle();

        KeyguardUpdateMonitor monitor = new KeyguardUpdateMonitor(context);
        LockPatternKeyguardView keyguard = new LockPatternKeyguardView(context, monitor, new LockPatternUtils(context));
        // As in KeyguardTest, reporting the clock visible sets the view's STATUS_BAR_DISABLE_CLOCK
        // bit, which appears in the hex value printed.
        monitor.reportClockVisible(true);
        System.out.println("Keyguard system UI flags with the clock shown: 0x" + Integer.toHexString(keyguard.getSystemUiVisibility()));

        Dream dream = Robolectric.buildService(Dream.class).create().get();
        // Attaches the dream with a fresh Binder token. The idle after it runs the posted work
        // that adds its window, so the shadow window manager's list of views includes it.
        dream.attach(new Binder());
        idle();
        ShadowWindowManagerImpl windowManager = Shadow.extract(dream.getWindowManager());
        System.out.println("Dream window added: " + windowManager.getViews());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
