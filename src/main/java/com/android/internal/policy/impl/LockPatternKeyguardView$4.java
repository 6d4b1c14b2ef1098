/*
 * Reacts to keyguard update events (battery, clock visibility, phone state, user change) by
 * changing fields and the system UI flags of one LockPatternKeyguardView. Each public entry point
 * hands its arguments to a static call helper, which links an invokedynamic call site through
 * Robolectric's InvokeDynamicSupport and invokes its target. That target is the matching private
 * body method. Each linked site, handle or linking error is cached in one cell of Linkage.cells,
 * so each is built once and a failure is rethrown on later calls. The bodies share only the
 * keyguardView reference.
 */
package com.android.internal.policy.impl;

import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternKeyguardView$4 extends KeyguardUpdateMonitor.InfoCallbackImpl implements ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; assigned once by $$robo$init and
     * handed out by $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Set by the constructor body; the no-argument constructor leaves it null.
     */
    LockPatternKeyguardView keyguardView;

    // Original bodies; reached by name through the invokedynamic call sites below.
    private void $$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$__constructor__(LockPatternKeyguardView view) {
        keyguardView = view;
    }

    /**
     * Acts only when a biometric unlock exists, the plugged-in state differs from the last stored
     * one, and the unlock is not running. Example: mPluggedIn false and pluggedIn true with the
     * unlock idle stops it, hides it and sets the suppress flag. showBatteryInfo and batteryLevel
     * are not read.
     */
    private final void $$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$onRefreshBatteryInfo(boolean showBatteryInfo,
            boolean pluggedIn, int batteryLevel) {
        if (keyguardView.mBiometricUnlock != null && keyguardView.mPluggedIn != pluggedIn
                && !keyguardView.mBiometricUnlock.isRunning()) {
            keyguardView.mBiometricUnlock.stop();
            keyguardView.mBiometricUnlock.hide();
            keyguardView.mSuppressBiometricUnlock = true;
        }

        // Stored on every call, including when nothing above ran, so the next comparison is
        // against the latest report and a repeated report of the same state does nothing.
        keyguardView.mPluggedIn = pluggedIn;
    }

    private final void $$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$onClockVisibilityChanged() {
        // & binds tighter than |, so STATUS_BAR_DISABLE_CLOCK is cleared and then set again only
        // while the clock is visible. All other bits are kept.
        int visFlags = keyguardView.getSystemUiVisibility() & ~View.STATUS_BAR_DISABLE_CLOCK
                | (keyguardView.mUpdateMonitor.isClockVisible() ? View.STATUS_BAR_DISABLE_CLOCK : 0);
        Log.v("LockPatternKeyguardView", "Set visibility on " + this + " to " + visFlags);
        keyguardView.setSystemUiVisibility(visFlags);
    }

    private final void $$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$onPhoneStateChanged(int phoneState) {
        // Only CALL_STATE_RINGING has an effect; any other state leaves the biometric unlock
        // untouched.
        if (keyguardView.mBiometricUnlock != null && phoneState == TelephonyManager.CALL_STATE_RINGING) {
            keyguardView.mSuppressBiometricUnlock = true;
            keyguardView.mBiometricUnlock.stop();
            keyguardView.mBiometricUnlock.hide();
        }
    }

    /**
     * Stops the biometric unlock without hiding it. Then it switches LockPatternUtils to the new
     * user before getInitialMode is evaluated for updateScreen, which is passed true as its second
     * argument.
     */
    private final void $$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$onUserChanged(int userId) {
        if (keyguardView.mBiometricUnlock != null) {
            keyguardView.mBiometricUnlock.stop();
        }

        keyguardView.mLockPatternUtils.setCurrentUser(userId);
        keyguardView.updateScreen(keyguardView.getInitialMode(), true);
    }

    private void __constructor__(LockPatternKeyguardView view) {
        $$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$__constructor__(view);
    }

    /**
     * $$robo$init runs first, so __robo_data__ is set before the constructor body stores the view
     * through call site cell 0.
     */
    public LockPatternKeyguardView$4(LockPatternKeyguardView view) {
        $$robo$init();
        callConstructor(this, view);
    }

    /**
     * Each overridden callback only forwards this and its arguments to a static helper; the
     * behaviour lives in the private body that the helper's call site targets.
     */
    @Override
    public void onRefreshBatteryInfo(boolean showBatteryInfo, boolean pluggedIn, int batteryLevel) {
        callOnRefreshBatteryInfo(this, showBatteryInfo, pluggedIn, batteryLevel);
    }

    @Override
    public void onClockVisibilityChanged() {
        callOnClockVisibilityChanged(this);
    }

    @Override
    public void onPhoneStateChanged(int phoneState) {
        callOnPhoneStateChanged(this, phoneState);
    }

    @Override
    public void onUserChanged(int userId) {
        callOnUserChanged(this, userId);
    }

    /**
     * Sets only __robo_data__; keyguardView stays null.
     */
    public LockPatternKeyguardView$4() {
        $$robo$init();
    }

    /**
     * The null check keeps the first data object if this runs more than once.
     */
    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Reads cell 0 and, if it is empty, builds the call site from the shared bootstrap handle, a
     * lookup, the name, the site type and the body handle. A LinkageError is cached instead, so
     * later calls rethrow it without relinking. invokeExact needs the exact
     * (LockPatternKeyguardView$4, LockPatternKeyguardView)void shape that constructorType
     * declares.
     */
    private static void callConstructor(LockPatternKeyguardView$4 callback, LockPatternKeyguardView view) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // get() throws the cached linking error here, if there is one.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(callback, view);
        } catch (Throwable thrown) {
            // Passes any throwable on unchanged, with no wrapping.
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap with five parameters. It binds the trailing int to
     * 0, leaving (Lookup, String, MethodType, MethodHandle), which Linkage.site supplies. It is
     * cached in cell 1 and shared by all five forwarding sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted so the cell always stores a LinkageError.
                linked = Linkage.keep(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type puts the receiver first. The body type in constructorBodyType omits it,
     * because findSpecial adds the receiver as the leading parameter.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {LockPatternKeyguardView$4.class, LockPatternKeyguardView.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as special caller gives a direct, non-virtual handle to the
     * private body. Its type (LockPatternKeyguardView$4, LockPatternKeyguardView)void equals
     * constructorType, so the type check in Linkage.site passes.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(LockPatternKeyguardView$4.class,
                        "$$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$__constructor__",
                        constructorBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType constructorBodyType() {
        Class<?>[] parameters = {LockPatternKeyguardView.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking scheme, with the call site in cell 3 and the body handle in cell 4. The site
     * type has the receiver plus the three callback arguments.
     */
    private static void callOnRefreshBatteryInfo(LockPatternKeyguardView$4 callback, boolean showBatteryInfo,
            boolean pluggedIn, int batteryLevel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onRefreshBatteryInfo",
                        refreshBatteryInfoType(), refreshBatteryInfoHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(callback, showBatteryInfo, pluggedIn, batteryLevel);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType refreshBatteryInfoType() {
        Class<?>[] parameters = {LockPatternKeyguardView$4.class, boolean.class, boolean.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Its type, the receiver followed by (boolean, boolean, int), must equal
     * refreshBatteryInfoType or linking fails with WrongMethodTypeException.
     */
    private static MethodHandle refreshBatteryInfoHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(LockPatternKeyguardView$4.class,
                        "$$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$onRefreshBatteryInfo",
                        refreshBatteryInfoBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType refreshBatteryInfoBodyType() {
        Class<?>[] parameters = {boolean.class, boolean.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Call site in cell 5, body handle in cell 6. The site type holds only the receiver.
     */
    private static void callOnClockVisibilityChanged(LockPatternKeyguardView$4 callback) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClockVisibilityChanged",
                        noArgVoidType(), clockVisibilityHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(callback);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType noArgVoidType() {
        Class<?>[] parameters = {LockPatternKeyguardView$4.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle clockVisibilityHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(LockPatternKeyguardView$4.class,
                        "$$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$onClockVisibilityChanged",
                        clockVisibilityBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType clockVisibilityBodyType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Call site in cell 7, body handle in cell 8. intVoidType and intBodyType are also reused for
     * the user-change site, because both bodies take one int.
     */
    private static void callOnPhoneStateChanged(LockPatternKeyguardView$4 callback, int phoneState) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPhoneStateChanged", intVoidType(),
                        phoneStateHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(callback, phoneState);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType intVoidType() {
        Class<?>[] parameters = {LockPatternKeyguardView$4.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle phoneStateHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(LockPatternKeyguardView$4.class,
                        "$$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$onPhoneStateChanged",
                        intBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType intBodyType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Call site in cell 9, body handle in cell 10. It shares its site and body types with the
     * phone-state path.
     */
    private static void callOnUserChanged(LockPatternKeyguardView$4 callback, int userId) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onUserChanged", intVoidType(),
                        userChangedHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(callback, userId);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodHandle userChangedHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(LockPatternKeyguardView$4.class,
                        "$$robo$$com_android_internal_policy_impl_LockPatternKeyguardView_4$onUserChanged",
                        intBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Cell 11 holds a site built by bootstrapInit, with no target handle argument. Its target
     * returns the Object that becomes __robo_data__.
     */
    private static Object callInitializing(LockPatternKeyguardView$4 callback) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }

        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(callback);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Cached in cell 12; bootstrapInit takes only (Lookup, String, MethodType).
     */
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {LockPatternKeyguardView$4.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it, in one cell.
    private static final class Linkage {
        /**
         * Thirteen cells, indices 0 to 12, one per call site or handle used above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell. If two threads link at once, both get back
         * whichever Linkage was stored first, error or value, and the other one is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose
         * target type differs, is refused. Errors pass through as they are. Any other throwable,
         * including that ClassCastException, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. It treats
         * arguments[2] as a Class and converts the bootstrap result to it through an identity
         * handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the matching error
         * type is picked, falling back to IncompatibleClassChangeError. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the throwable leaves unchanged; the
            // RuntimeException return type only lets callers write throw Linkage.rethrow(...).
            throw (T) thrown;
        }
    }
}
