/*
 * Reacts to broadcast intents for a BluetoothService. An airplane-mode change sends
 * AIRPLANE_MODE_ON or AIRPLANE_MODE_OFF to the adapter state machine, and a dock event either
 * clears the dock address and pin or rereads the dock and records its address in private shared
 * preferences. Intents with any other action are ignored. The constructor and onReceive reach
 * their private bodies through call sites built by InvokeDynamicSupport's bootstrap methods; these
 * are linked lazily and cached, along with any link failure, in the static Linkage slots shared by
 * every instance. $$robo$init creates the instance data before the constructor body sets service.
 */
package android.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BluetoothService$2 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Null until $$robo$init stores what call site slot 5 returns.
     */
    public Object __robo_data__;
    /**
     * Set only through call site slot 0. The no-argument constructor leaves it null, and both
     * handled actions then fail once they reach service.
     */
    BluetoothService service;

    private void $$robo$$android_server_BluetoothService_2$__constructor__(BluetoothService service) {
        this.service = service;
    }

    private final void $$robo$$android_server_BluetoothService_2$onReceive(Context context, Intent intent) {
        // A null intent is ignored before getAction is called.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            // The airplane-mode check alone decides whether AIRPLANE_MODE_ON or AIRPLANE_MODE_OFF
            // goes to the state machine.
            if (service.isAirplaneModeOn()) {
                service.mBluetoothState.sendMessage(BluetoothAdapterStateMachine.AIRPLANE_MODE_ON);
            } else {
                service.mBluetoothState.sendMessage(BluetoothAdapterStateMachine.AIRPLANE_MODE_OFF);
            }
        } else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
            // A missing dock-state extra reads as undocked, which takes the undock branch and
            // clears both the dock address and the pin.
            int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
            Log.v("BluetoothService", "Received ACTION_DOCK_EVENT with State:" + state);
            // Only the undocked value takes this branch; any other state, whichever dock type it
            // names, rereads the dock.
            if (state == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                // mDockAddress is reached through the class, so it is static and cleared for every
                // BluetoothService, while mDockPin belongs to this service alone.
                BluetoothService.mDockAddress = null;
                service.mDockPin = null;
            } else {
                // The dock's address and pin are read again, since an undock clears them.
                service.readDock();
                // apply() writes to disk asynchronously and reports no failure.
                SharedPreferences.Editor editor = service.mContext.getSharedPreferences("bluetooth_service_settings", Context.MODE_PRIVATE).edit();
                // The key is the prefix followed by the address through string concatenation, so a
                // null address gives a key ending in null; the value stored is always true.
                editor.putBoolean("dock_bluetooth_address" + BluetoothService.mDockAddress, true);
                editor.apply();
            }
        }
    }

    private void __constructor__(BluetoothService service) {
        $$robo$$android_server_BluetoothService_2$__constructor__(service);
    }

    public BluetoothService$2(BluetoothService service) {
        // $$robo$init runs before the call site, so instance data exists before service is
        // assigned.
        $$robo$init();
        callConstructor(this, service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive only forwards; the intent handling runs in the private body targeted by call
        // site slot 3.
        callOnReceive(this, context, intent);
    }

    /**
     * This constructor initializes only the instance data and leaves service unset.
     */
    public BluetoothService$2() {
        $$robo$init();
    }

    /**
     * Because of the null check, a second call keeps the instance data made by the first.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 is linked once, from the bootstrap handle in slot 1 and the body handle in slot 2; a
     * LinkageError from either is cached in slot 0 as well.
     */
    private static void callConstructor(BluetoothService$2 receiver, BluetoothService service) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, service);
        } catch (Throwable thrown) {
            // Exceptions from the constructor body pass through unchanged, checked ones included.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Binds the bootstrap method's trailing int parameter (index 4) to 0, so the handle takes
     * exactly the four values Linkage.site passes: lookup, name, site type and body handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflection exception into a LinkageError so this slot can
                // cache it like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * findStatic matches the whole signature, so this type, CallSite return included, must equal
     * the bootstrap method's declaration.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The site type leads with the receiver, while constructorBodyType does not, because
        // findSpecial supplies the receiver parameter itself.
        Class<?>[] parameters = {BluetoothService$2.class, BluetoothService.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as special caller gives a non-virtual handle to the private
     * body, typed (BluetoothService$2, BluetoothService)void to match constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(BluetoothService$2.class,
                        "$$robo$$android_server_BluetoothService_2$__constructor__", constructorBodyType(), BluetoothService$2.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorBodyType() {
        Class<?>[] parameters = {BluetoothService.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * invokeExact requires the static types here to match onReceiveType exactly: receiver, Context,
     * Intent.
     */
    private static void callOnReceive(BluetoothService$2 receiver, Context context, Intent intent) {
        // Slots 3 and 4 hold the onReceive site and body handle; after the first broadcast the
        // linked site is reused without lookups.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, context, intent);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onReceiveType() {
        Class<?>[] parameters = {BluetoothService$2.class, Context.class, Intent.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The resulting handle type prepends the receiver to onReceiveBodyType, giving
     * (BluetoothService$2, Context, Intent)void, which Linkage.site compares with onReceiveType.
     */
    private static MethodHandle onReceiveHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(BluetoothService$2.class, "$$robo$$android_server_BluetoothService_2$onReceive",
                        onReceiveBodyType(), BluetoothService$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onReceiveBodyType() {
        Class<?>[] parameters = {Context.class, Intent.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 5 holds the initializer site, linked with the three-parameter bootstrapInit handle in
     * slot 6 and no body handle.
     */
    private static Object callInitializing(BluetoothService$2 receiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // invokeExact needs the Object return of initializingType to be returned as Object
            // here, with no cast.
            return ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {BluetoothService$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error from linking it, once per slot.
    private static final class Linkage {
        /**
         * Seven slots: sites in 0, 3 and 5, handles in 1, 2, 4 and 6; once set, a slot is never
         * replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Whichever thread stores first wins. A thread that loses the compareAndSet returns the
         * winner's Linkage, so all callers see one value or one error per slot.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A Linkage carries either a value or an error, since every keep call passes null for the
         * other.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the site's MethodType, as arguments run lookup, name, type, then
         * extra bootstrap arguments; a non-CallSite result or a mismatched target type is refused.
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
                // Errors, including LinkageErrors rethrown by nested get() calls, keep their type;
                // any other throwable becomes a BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
         * Maps by type, keeping the message: IllegalAccessException to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError. A cause that is already a
         * LinkageError is returned instead.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause is the exception's own cause when present, else the exception itself; a
            // fresh error has no cause yet, so initCause succeeds.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast checks nothing, so a checked exception escapes undeclared; returning
            // RuntimeException lets call sites write throw Linkage.pass(...).
            throw (T) thrown;
        }
    }
}
