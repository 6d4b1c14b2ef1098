/*
 * Tests LockPatternKeyguardView inside a Robolectric activity window by sending broadcasts through
 * the application context. After each broadcast the main looper is idled, so receivers and any
 * runnables they post have run before the asserts. Lock settings are written into shared
 * preferences before a keyguard is built, which is why each test calls setting() first. JUnit
 * makes a new instance of the class for each test, so each test gets its own monitor and
 * LockPatternUtils. Several tests read package-private fields of the view, such as the suppression
 * flag and the current mode.
 */
package com.android.internal.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.TelephonyIntents;

import framework.FrameworkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(FrameworkTestRunner.class)
public class KeyguardTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Every keyguard built in a test uses this one monitor, so calling reportClockVisible on it
     * reaches the view under test.
     */
    private final KeyguardUpdateMonitor monitor = new KeyguardUpdateMonitor(context);

    private final LockPatternUtils lockPatternUtils = new LockPatternUtils(context);

    @Test
    public void aPlugChangeSuppressesABiometricUnlockThatIsNotRunning() {
        // Turning on the weak biometric setting for user 0 before the view is built is what gives
        // it a FaceUnlock, so the cast below depends on this order.
        setting("lockscreen.biometric_weak", 0);
        LockPatternKeyguardView keyguard = keyguard();
        FaceUnlock faceUnlock = (FaceUnlock) keyguard.mBiometricUnlock;

        // This first plug report, from unplugged to AC, counts as a change while no biometric
        // unlock is running. The flag then keeps goToUnlockScreen from starting face unlock, so
        // its view stays invisible.
        sendBattery(BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(keyguard.mSuppressBiometricUnlock);
        keyguard.goToUnlockScreen();
        assertFalse(faceUnlock.isRunning());
        assertEquals(View.INVISIBLE, faceUnlock.mFaceUnlockView.getVisibility());
    }

    @Test
    public void plugChangeRules() {
        setting("lockscreen.biometric_weak", 0);
        LockPatternKeyguardView keyguard = keyguard();
        // Sets the plugged state that the following reports are compared with.
        sendBattery(BatteryManager.BATTERY_PLUGGED_AC);

        // A repeated report changes nothing.
        keyguard.mSuppressBiometricUnlock = false;
        // The flag was reset just above so that a new set would show up here. AC to USB is still
        // plugged in, so there is no change and the flag stays false.
        sendBattery(BatteryManager.BATTERY_PLUGGED_USB);
        assertFalse(keyguard.mSuppressBiometricUnlock);

        // A running biometric unlock goes on.
        keyguard.goToUnlockScreen();
        // Unplugging, with 0, is a change, but it neither stops a biometric unlock that is already
        // running nor suppresses it.
        sendBattery(0);
        assertTrue(keyguard.mBiometricUnlock.isRunning());
        assertFalse(keyguard.mSuppressBiometricUnlock);

        // A keyguard made while plugged in sees no change in a report that it is still plugged in.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // The sticky broadcast was sent before this view was built, so the view starts out knowing
        // it is on AC, and the AC report below is no change.
        LockPatternKeyguardView plugged = keyguard();
        sendBattery(BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(plugged.mSuppressBiometricUnlock);
    }

    @Test
    public void clockVisibilitySetsOrClearsItsFlagAndKeepsTheOthers() {
        LockPatternKeyguardView keyguard = keyguard();
        // A fullscreen flag is set first so the asserts can show that the clock bit is ORed in and
        // cleared without touching other bits.
        keyguard.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        monitor.reportClockVisible(true);
        // true sets STATUS_BAR_DISABLE_CLOCK alongside the existing flag, and false clears only
        // that bit.
        assertEquals(View.STATUS_BAR_DISABLE_CLOCK | View.SYSTEM_UI_FLAG_FULLSCREEN, keyguard.getSystemUiVisibility());
        monitor.reportClockVisible(false);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, keyguard.getSystemUiVisibility());
    }

    @Test
    public void aRingingPhoneStopsAndHidesTheBiometricUnlock() {
        setting("lockscreen.biometric_weak", 0);
        LockPatternKeyguardView keyguard = keyguard();
        keyguard.goToUnlockScreen();
        FaceUnlock faceUnlock = (FaceUnlock) keyguard.mBiometricUnlock;

        // An off-hook call leaves face unlock running. Only the ringing state stops it, hides its
        // view and sets suppression.
        sendPhoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(faceUnlock.isRunning());
        assertFalse(keyguard.mSuppressBiometricUnlock);

        sendPhoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(faceUnlock.isRunning());
        assertEquals(View.INVISIBLE, faceUnlock.mFaceUnlockView.getVisibility());
        assertTrue(keyguard.mSuppressBiometricUnlock);
    }

    @Test
    public void aUserSwitchStopsTheBiometricUnlockAndRebuildsTheScreenForThatUser() {
        setting("lockscreen.biometric_weak", 0);
        // User 0 has the biometric setting and user 10 has the disabled lock screen setting. After
        // the switch, the asserts expect no biometric unlock, a new lock screen and the unlock
        // screen showing.
        setting("lockscreen.disabled", 10);
        LockPatternKeyguardView keyguard = keyguard();
        keyguard.goToUnlockScreen();
        // The old instances are kept so the test can check after the switch that they were stopped
        // and replaced.
        BiometricSensorUnlock faceUnlock = keyguard.mBiometricUnlock;
        LockScreen lockScreen = keyguard.mLockScreen;

        send(new Intent(Intent.ACTION_USER_SWITCHED).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        assertFalse(faceUnlock.isRunning());
        assertNull(keyguard.mBiometricUnlock);
        assertNotSame(lockScreen, keyguard.mLockScreen);
        assertEquals(LockPatternKeyguardView.Mode.UnlockScreen, keyguard.mMode);
        assertEquals(View.VISIBLE, keyguard.mUnlockScreen.getVisibility());
    }

    @Test
    public void theSwitchMapGivesTheUnlockModesOneToSix() {
        // For each mode, the map entry at the mode's ordinal must hold that ordinal plus one, so
        // the first mode maps to 1 and the second to 2. A reordered or shifted map fails here.
        int[] map = LockPatternKeyguardView$5.$SwitchMap$com$android$internal$policy$impl$LockPatternKeyguardView$UnlockMode;
        for (LockPatternKeyguardView.UnlockMode mode : LockPatternKeyguardView.UnlockMode.values()) {
            assertEquals(mode.ordinal() + 1, map[mode.ordinal()]);
        }
    }

    @Test
    public void aRingerChangeFlipsSilentModeAndRefreshesTheWidgetOnlyOnAChange() {
        LockScreen lockScreen = keyguard().mLockScreen;
        // In these tests, index 0 of the target row is the unlock button, 1 the camera and 2 the
        // sound toggle.
        ImageButton sound = target(lockScreen, 2);
        assertFalse(lockScreen.mSilentMode);

        sendRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(lockScreen.mSilentMode);
        Drawable silent = sound.getDrawable();
        // The shadow records the resource id a drawable was loaded from, which shows the
        // silent-mode icon was applied.
        assertEquals(android.R.drawable.ic_lock_silent_mode, shadowOf(silent).getCreatedFromResId());

        // Vibrate to silent keeps silent mode on, so the widget is not refreshed. The same
        // drawable instance is still in place.
        sendRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(lockScreen.mSilentMode);
        assertSame(silent, sound.getDrawable());
    }

    @Test
    public void devicePolicyAndSimChangesRefreshTheCameraTarget() {
        LockScreen lockScreen = keyguard().mLockScreen;
        ImageButton camera = target(lockScreen, 1);
        assertTrue(camera.isEnabled());
        DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, "admin");
        // Makes the admin active so the setCameraDisabled calls below are made by an active admin.
        shadowOf(policy).setActiveAdmin(admin);

        policy.setCameraDisabled(admin, true);
        // Changing the policy alone is not enough: the camera target is refreshed only when this
        // broadcast arrives.
        send(new Intent(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED));
        assertFalse(camera.isEnabled());

        policy.setCameraDisabled(admin, false);
        // The camera is enabled again by the policy, but the target picks that up only on a later
        // refresh, here one triggered by a SIM state broadcast.
        send(new Intent(TelephonyIntents.ACTION_SIM_STATE_CHANGED)
                .putExtra(IccCardConstants.INTENT_KEY_ICC_STATE, IccCardConstants.INTENT_VALUE_ICC_ABSENT));
        assertTrue(camera.isEnabled());
    }

    @Test
    public void unlockingTheWidgetGoesToTheUnlockScreen() {
        LockPatternKeyguardView keyguard = keyguard();
        assertEquals(LockPatternKeyguardView.Mode.LockScreen, keyguard.mMode);
        // The click's effect is posted, so idling is needed before the mode and visibility can be
        // checked.
        target(keyguard.mLockScreen, 0).performClick();
        idle();
        assertEquals(LockPatternKeyguardView.Mode.UnlockScreen, keyguard.mMode);
        assertEquals(View.GONE, keyguard.mLockScreen.getVisibility());
    }

    @Test
    public void showingTheLockScreenPingsTheWidget() {
        // This builds the view without the keyguard() helper, which would idle the looper and run
        // the ping before the first assert could see that none had happened.
        LockPatternKeyguardView keyguard = new LockPatternKeyguardView(context, monitor, lockPatternUtils);
        ImageButton unlock = target(keyguard.mLockScreen, 0);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(keyguard);
        assertTrue(shadowOf(unlock).getAnimations().isEmpty());
        idle();
        // Idling runs the runnable posted on attach, which starts exactly one animation on the
        // unlock target.
        assertEquals(1, shadowOf(unlock).getAnimations().size());
    }

    /** A keyguard view in an activity's window, where the lock screen's runnables run. */
    private LockPatternKeyguardView keyguard() {
        LockPatternKeyguardView keyguard = new LockPatternKeyguardView(context, monitor, lockPatternUtils);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(keyguard);
        // Runs the runnables posted while the view is attached, so every test starts after they
        // have finished.
        idle();
        return keyguard;
    }

    private static ImageButton target(LockScreen lockScreen, int index) {
        // The lock screen's first child is the group of target buttons. An index outside the group
        // or a child that is not an ImageButton fails here.
        return (ImageButton) ((ViewGroup) lockScreen.getChildAt(0)).getChildAt(index);
    }

    private void setting(String name, int userId) {
        // Stores true under the name plus "_" plus the user id, for example
        // lockscreen.biometric_weak_0. commit writes synchronously, so the value is in place
        // before the next line builds a view.
        context.getSharedPreferences("lock_settings", Context.MODE_PRIVATE).edit().putBoolean(name + "_" + userId, true).commit();
    }

    private void sendBattery(int plugged) {
        // The level stays at 50, so only the plug value differs between reports, and 0 means
        // unplugged.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50));
    }

    private void sendPhoneState(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private void sendRingerMode(int mode) {
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
    }

    private void send(Intent intent) {
        // The broadcast is only queued on the main looper until idle delivers it and runs whatever
        // the receivers post.
        context.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        // Runs every task that is due on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
