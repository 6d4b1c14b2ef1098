/*
 * Dispatches Bluetooth service messages by their what value: 1 sends the UUID intent and service
 * channel callbacks for an address, 2 retries or resets bonding for an address, and 3 asks the
 * service to check and remove a record named by a pair of ints. The public constructor and
 * handleMessage do not run their logic themselves. Each one invokes a call site built by
 * Robolectric's InvokeDynamicSupport bootstrap, which is given the matching private body handle
 * found with findSpecial. Sites, handles and link errors are linked on first use and cached per
 * slot in the static Linkage table shared by all instances, so a failed link is rethrown on every
 * later call. $$robo$init creates the ShadowedObject instance data before the constructor body
 * assigns service.
 */
package android.server;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BluetoothService$1 extends Handler implements ShadowedObject {
    /**
     * Holds the object that callInitializing returns. It stays null until $$robo$init runs, and
     * $$robo$getData hands it out unchanged.
     */
    public Object __robo_data__;
    /**
     * Assigned only by the private constructor body reached through call site slot 0. It stays
     * null for an instance made with the no-argument constructor, and any message case that then
     * reaches service throws NullPointerException.
     */
    BluetoothService service;

    private void $$robo$$android_server_BluetoothService_1$__constructor__(BluetoothService service) {
        this.service = service;
    }

    /**
     * Casts msg.obj to whatever each case expects, so what values 1 and 2 need a String or null
     * and 3 needs a Pair; any other what value does nothing.
     */
    private final void $$robo$$android_server_BluetoothService_1$handleMessage(Message msg) {
        String address;
        switch (msg.what) {
            case 1:
                address = (String) msg.obj;
                // A null address skips both calls; otherwise the UUID intent goes out before the
                // service channel callbacks for the same address.
                if (address != null) {
                    service.sendUuidIntent(address);
                    service.makeServiceChannelCallbacks(address);
                }
                break;
            case 2:
                {
                    address = (String) msg.obj;
                    if (address == null) {
                        return;
                    }
                    // Retry bonding for the first two attempts, then reset the counter.
                    int attempt = service.mBondState.getAttempt(address);
                    // Worked cases: an attempt of 1 or 2 records one more attempt, calls
                    // createBond again and returns; 3 or more falls through to clear the pin
                    // attempts; 0 or less leaves the bond state untouched.
                    if (attempt > 0 && attempt <= 2) {
                        service.mBondState.attempt(address);
                        service.createBond(address);
                        return;
                    }
                    if (attempt > 0) {
                        service.mBondState.clearPinAttempts(address);
                    }
                    break;
                }
            case 3:
                {
                    // Both Integers are unboxed, so a null pair or a null element throws
                    // NullPointerException before checkAndRemoveRecord runs.
                    Pair<Integer, Integer> pair = (Pair) msg.obj;
                    service.checkAndRemoveRecord(pair.first.intValue(), pair.second.intValue());
                    break;
                }
            default:
                break;
        }
    }

    private void __constructor__(BluetoothService service) {
        $$robo$$android_server_BluetoothService_1$__constructor__(service);
    }

    public BluetoothService$1(BluetoothService service) {
        // Instance data is set up before the call site runs the constructor body, so service is
        // assigned only after $$robo$init returns.
        $$robo$init();
        callConstructor(this, service);
    }

    @Override
    public void handleMessage(Message message) {
        // Only forwards; the dispatch runs in the private body that call site slot 3 targets,
        // which is linked when the first message arrives.
        callHandleMessage(this, message);
    }

    /**
     * This constructor initializes only the instance data and leaves service unset.
     */
    public BluetoothService$1() {
        $$robo$init();
    }

    /**
     * The null check makes a repeat call keep the first instance data instead of creating another.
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
     * On first use, slot 0 is linked by passing the lookup, the name __constructor__, the site
     * type and the body handle to the bootstrap handle, and Linkage.site then insists that the
     * returned site's target has exactly constructorType.
     */
    private static void callConstructor(BluetoothService$1 handler, BluetoothService service) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // The failure is cached, so every later construction rethrows the same
                // LinkageError from linked.get() without trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to match constructorType exactly, with this
        // class first and the service second.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(handler, service);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the five-parameter bootstrap method and binds its int parameter at index 4 to 0,
     * leaving a handle that takes lookup, name, type and target handle, as Linkage.site supplies
     * them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                // A cached error here also ends up cached in slot 0 or 3, because linked.get()
                // below throws it inside those callers' try blocks, which catch LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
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

    private static MethodType constructorType() {
        Class<?>[] parameters = {BluetoothService$1.class, BluetoothService.class};
        // The site type starts with the receiver, while constructorBodyType omits it because
        // findSpecial adds the receiver parameter itself.
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller gives a handle that invokes the private
     * body without virtual dispatch. Its type gains the receiver and becomes (BluetoothService$1,
     * BluetoothService)void, the same as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(BluetoothService$1.class,
                        "$$robo$$android_server_BluetoothService_1$__constructor__", constructorBodyType(), BluetoothService$1.class),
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
     * Links the same way as callConstructor, using slot 3 for the site and slot 4 for the body
     * handle, then reuses the linked site for every message.
     */
    private static void callHandleMessage(BluetoothService$1 handler, Message message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageType(), handleMessageHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(handler, message);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType handleMessageType() {
        Class<?>[] parameters = {BluetoothService$1.class, Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handleMessageHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(BluetoothService$1.class,
                        "$$robo$$android_server_BluetoothService_1$handleMessage", handleMessageBodyType(), BluetoothService$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType handleMessageBodyType() {
        Class<?>[] parameters = {Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object callInitializing(BluetoothService$1 handler) {
        // Slot 5 links the instance-data initializer through bootstrapInit, which takes no target
        // handle, hence the three-parameter bootstrapInitType.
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
            return ((CallSite) linked.get()).getTarget().invokeExact(handler);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * No argument is bound here, unlike in bootstrapHandle, because bootstrapInit is looked up
     * with the three-parameter bootstrapInitType.
     */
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
        Class<?>[] parameters = {BluetoothService$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error from linking it, once per slot.
    private static final class Linkage {
        /**
         * Seven slots, 0 to 6: call sites in 0, 3 and 5 and method handles in 1, 2, 4 and 6. keep
         * writes a slot at most once and nothing clears it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first result stick. If two threads link a slot at
         * the same time, both return the stored winner, value or error, and the loser's result is
         * dropped.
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
         * arguments[2] is the requested MethodType, since arguments are ordered lookup, name, type
         * and then any extra bootstrap arguments.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // A result that is not a CallSite, or whose target type differs, is rejected.
                // Those exceptions and any other non-Error throwable are wrapped in
                // BootstrapMethodError, a LinkageError that the callers cache.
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
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and the exception itself as cause. One whose cause is already a LinkageError
         * yields that cause unchanged, and any type not listed falls back to
         * IncompatibleClassChangeError.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so it checks nothing at runtime and the same throwable
            // leaves. The RuntimeException return type only lets callers write throw pass(...) so
            // the compiler treats the path as ended.
            throw (T) thrown;
        }
    }
}
