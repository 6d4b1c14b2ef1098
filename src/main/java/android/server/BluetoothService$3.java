/*
 * Tracks Bluetooth profile proxies for a BluetoothService. A connection stores the proxy for the
 * headset, HID host or PAN profile in the matching service field, and a disconnection sets that
 * field back to null. The constructor and each listener callback go through a lazily linked call
 * site built by InvokeDynamicSupport's bootstrap, which is given the matching private body located
 * with findSpecial. Linked sites, handles and any link errors are cached once per slot in a static
 * Linkage table shared by all instances, so a failed link is rethrown on every later call.
 * $$robo$init sets up the instance data before the constructor body assigns service.
 */
package android.server;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BluetoothService$3 implements BluetoothProfile.ServiceListener, ShadowedObject {
    /**
     * Null until $$robo$init stores the result of call site slot 7.
     */
    public Object __robo_data__;
    /**
     * Set through call site slot 0. With the no-argument constructor it stays null, and both
     * callbacks then fail on a known profile id.
     */
    BluetoothService service;

    private void $$robo$$android_server_BluetoothService_3$__constructor__(BluetoothService service) {
        this.service = service;
    }

    private final void $$robo$$android_server_BluetoothService_3$onServiceConnected(int profile, BluetoothProfile proxy) {
        // Each profile id pairs with the proxy type it is cast to; HID_HOST is the input device
        // profile. Any other id is ignored.
        if (profile == BluetoothProfile.HEADSET) {
            // A proxy whose class does not match the id fails the cast with ClassCastException,
            // and the field keeps its previous value.
            service.mHeadsetProxy = (BluetoothHeadset) proxy;
        } else if (profile == BluetoothProfile.HID_HOST) {
            service.mInputDevice = (BluetoothInputDevice) proxy;
        } else if (profile == BluetoothProfile.PAN) {
            service.mPan = (BluetoothPan) proxy;
        }
    }

    /**
     * Clears only the field for the given id, so disconnecting one profile keeps the other two
     * proxies; an unknown id changes nothing.
     */
    private final void $$robo$$android_server_BluetoothService_3$onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            service.mHeadsetProxy = null;
        } else if (profile == BluetoothProfile.HID_HOST) {
            service.mInputDevice = null;
        } else if (profile == BluetoothProfile.PAN) {
            service.mPan = null;
        }
    }

    private void __constructor__(BluetoothService service) {
        $$robo$$android_server_BluetoothService_3$__constructor__(service);
    }

    public BluetoothService$3(BluetoothService service) {
        // Instance data is created before the call site runs the constructor body that assigns
        // service.
        $$robo$init();
        callConstructor(this, service);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Forwards to the private body through call site slot 3, which is linked on the first
        // connection.
        callOnServiceConnected(this, profile, proxy);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Forwards to the private body through call site slot 5, which is linked independently of
        // slot 3, so a disconnect can link first.
        callOnServiceDisconnected(this, profile);
    }

    /**
     * This constructor leaves service unset and only initializes the instance data.
     */
    public BluetoothService$3() {
        $$robo$init();
    }

    /**
     * The null check makes repeat calls keep the first instance data.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links slot 0 once from the bootstrap handle in slot 1 and the constructor body handle in
     * slot 2; a cached error in either is cached again in slot 0.
     */
    private static void callConstructor(BluetoothService$3 listener, BluetoothService service) {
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
            ((CallSite) linked.get()).getTarget().invokeExact(listener, service);
        } catch (Throwable thrown) {
            // pass lets the body's own exceptions through without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * insertArguments fixes the bootstrap method's int parameter at index 4 to 0, so the handle
     * accepts the four values given by Linkage.site: lookup, name, type and body handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures become LinkageErrors through failure, so they are cached and
                // rethrown like other link errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        // Must equal the bootstrap method's declared signature exactly, since findStatic matches
        // the return type too.
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The site type includes the receiver first, while constructorBodyType leaves it out
        // because findSpecial prepends it.
        Class<?>[] parameters = {BluetoothService$3.class, BluetoothService.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as special caller gives a non-virtual handle to the private
     * constructor body, typed (BluetoothService$3, BluetoothService)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(BluetoothService$3.class,
                        "$$robo$$android_server_BluetoothService_3$__constructor__", constructorBodyType(), BluetoothService$3.class),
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
     * Uses slot 3 for the site and slot 4 for the body handle; bootstrapHandle is shared with the
     * other sites through slot 1.
     */
    private static void callOnServiceConnected(BluetoothService$3 listener, int profile, BluetoothProfile proxy) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceConnected", serviceConnectedType(), serviceConnectedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        // invokeExact needs the static types to match serviceConnectedType. profile must stay a
        // primitive int, because a boxed Integer would not match.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, profile, proxy);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType serviceConnectedType() {
        Class<?>[] parameters = {BluetoothService$3.class, int.class, BluetoothProfile.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The handle's type prepends the receiver to serviceConnectedBodyType, giving
     * (BluetoothService$3, int, BluetoothProfile)void, which must equal serviceConnectedType.
     */
    private static MethodHandle serviceConnectedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(BluetoothService$3.class,
                        "$$robo$$android_server_BluetoothService_3$onServiceConnected", serviceConnectedBodyType(),
                        BluetoothService$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType serviceConnectedBodyType() {
        Class<?>[] parameters = {int.class, BluetoothProfile.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses slot 5 for the site and slot 6 for the body handle; the same invokeExact rule holds, so
     * profile is passed as an int.
     */
    private static void callOnServiceDisconnected(BluetoothService$3 listener, int profile) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceDisconnected", serviceDisconnectedType(), serviceDisconnectedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, profile);
        } catch (Throwable thrown) {
            // Exceptions from the disconnect body, such as a NullPointerException when service is
            // null, reach the caller unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType serviceDisconnectedType() {
        // The primitive int here must agree with the int parameter of serviceDisconnectedBodyType
        // that the body handle exposes.
        Class<?>[] parameters = {BluetoothService$3.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle serviceDisconnectedHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(BluetoothService$3.class,
                        "$$robo$$android_server_BluetoothService_3$onServiceDisconnected", serviceDisconnectedBodyType(),
                        BluetoothService$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType serviceDisconnectedBodyType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object callInitializing(BluetoothService$3 listener) {
        // Slot 7 links the instance-data initializer. bootstrapInit takes no target handle, which
        // matches the shorter bootstrapInitType.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // invokeExact needs the Object return type of initializingType; the returned object
            // becomes __robo_data__.
            return ((CallSite) linked.get()).getTarget().invokeExact(listener);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8 caches the bootstrapInit handle. Nothing is bound, because bootstrapInitType has only
     * the three standard bootstrap parameters.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {BluetoothService$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error from linking it, once per slot.
    private static final class Linkage {
        /**
         * Nine slots: a site and a body handle for the constructor and for each callback (0 to 6),
         * then the initializer site in 7 and the bootstrapInit handle in 8.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet from null succeeds, so racing threads all return the same
         * stored Linkage and later results for that slot are dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error if there is one, else returns the value; keep always supplies
         * null for one of the two.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the site's MethodType, the third of lookup, name, type and any extra
         * bootstrap arguments; a non-CallSite result or a target of another type is rejected.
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
                // Errors keep their type. Any other throwable, including the ClassCastException
                // and WrongMethodTypeException above, is wrapped in BootstrapMethodError so the
                // callers' LinkageError catch caches it.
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
         * Example: an IllegalAccessException with no cause becomes an IllegalAccessError with the
         * same message and the exception as cause; an exception whose cause is a LinkageError
         * returns that cause as is.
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
            // The fresh error has no cause yet, so initCause succeeds; it gets the underlying
            // cause if there is one, else the exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast is erased and checks nothing, so any throwable, checked or not,
            // leaves as is; the RuntimeException return only serves throw Linkage.pass(...).
            throw (T) thrown;
        }
    }
}
