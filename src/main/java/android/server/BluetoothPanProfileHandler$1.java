/*
 * Reacts to broadcast intents for a Bluetooth PAN profile owner: when an intent reports the
 * adapter state as on, it sets the owner's tethering flag and unregisters the owner's tethering
 * receiver. The public constructor and onReceive hold no logic; each goes through a cached
 * CallSite, built by a Robolectric bootstrap method, to a private $$robo$$ body. The static
 * BootstrapCache keeps one linked handle or link error per slot, so each slot is filled once and
 * then reused.
 */
package android.server;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BluetoothPanProfileHandler$1 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Gives access to the context, the tethering flag and the tethering receiver field; set only
     * by the private constructor body.
     */
    BluetoothPanProfileHandler owner;
    
    private void $$robo$$android_server_BluetoothPanProfileHandler_1$__constructor__(BluetoothPanProfileHandler profileHandler)
    {
        owner = profileHandler;
    }
    
    
    /**
     * A missing EXTRA_STATE defaults to STATE_OFF, so only an intent that reports STATE_ON changes
     * anything, and every other state is ignored. The flag is set before the unregister call.
     */
    private final void $$robo$$android_server_BluetoothPanProfileHandler_1$onReceive(Context context, Intent intent){
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                == BluetoothAdapter.STATE_ON) {
            owner.mTetheringOn = true;
            owner.mContext.unregisterReceiver(owner.mTetheringReceiver);
        }
    }


    /**
     * super() runs first, then per-instance data is attached, then the linked body sets owner.
     */
    public BluetoothPanProfileHandler$1(BluetoothPanProfileHandler profileHandler)
    {
        super();
        $$robo$init();
        invokeConstructor(this, profileHandler);
    }

    
    private void __constructor__(BluetoothPanProfileHandler profileHandler)
    {
        $$robo$$android_server_BluetoothPanProfileHandler_1$__constructor__(profileHandler);
    }
    
    /**
     * owner stays null here, so a STATE_ON intent would throw a NullPointerException on such an
     * instance; other states return before owner is read.
     */
    public BluetoothPanProfileHandler$1 () { super(); $$robo$init(); }
    
    /**
     * Every broadcast goes through the cached onReceive call site to the private body.
     */
    @Override
    public void onReceive(Context context,Intent intent) {
        invokeOnReceive(this, context, intent);
    }
    
    /**
     * Per-instance data from the initializing call site; null until $$robo$init() runs.
     */
    public Object __robo_data__;

    /**
     * Runs the initializing site only while the field is null, so repeated calls keep the first
     * data.
     */
    protected void $$robo$init(){
        if (__robo_data__ == null)
            __robo_data__ = invokeInitializing(this);
    }

    @Override
    public Object $$robo$getData(){
        return __robo_data__;
    }

    /**
     * Cell 0 is built once from the bootstrap handle, the name, the (self, owner) type and the
     * body handle. A LinkageError is cached, so later constructions fail the same way.
     */
    private static void invokeConstructor(BluetoothPanProfileHandler$1 self, BluetoothPanProfileHandler profileHandler){
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(0);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(0,
                        BootstrapCache.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
                        null);
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(0, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self,profileHandler);
        } catch (Throwable t) { throw BootstrapCache.pass(t); }
    }
    
    /**
     * Fixes the bootstrap's final int parameter to 0 at position 4, so site() supplies only
     * lookup, name, type and target handle.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(1);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap", bootstrapType()), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linkage = BootstrapCache.keep(1, null, BootstrapCache.failure(e));
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class});
    }
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[]{BluetoothPanProfileHandler$1.class,BluetoothPanProfileHandler.class});
    }
    /**
     * findSpecial binds to this class's private body exactly and adds the receiver as the first
     * parameter, matching the constructor site's type.
     */
    private static MethodHandle constructorHandle() {
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(2);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(2,
                        MethodHandles.lookup().findSpecial(BluetoothPanProfileHandler$1.class,"$$robo$$android_server_BluetoothPanProfileHandler_1$__constructor__", roboConstructorType(), BluetoothPanProfileHandler$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = BootstrapCache.keep(2, null, BootstrapCache.failure(e));
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(2, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }
    private static MethodType roboConstructorType() {
        return MethodType.methodType(void.class, new Class[]{BluetoothPanProfileHandler.class});
    }
    /**
     * Cells 3 and 4 hold the onReceive site and body handle. The site's type (self, context,
     * intent) must equal the body handle's type, or site() rejects it.
     */
    private static void invokeOnReceive(BluetoothPanProfileHandler$1 self, Context context, Intent intent){
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(3);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(3,
                        BootstrapCache.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveSiteType(), onReceiveHandle()),
                        null);
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(3, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self,context,intent);
        } catch (Throwable t) { throw BootstrapCache.pass(t); }
    }
    private static MethodType onReceiveSiteType() {
        return MethodType.methodType(void.class, new Class[]{BluetoothPanProfileHandler$1.class,Context.class,Intent.class});
    }
    private static MethodHandle onReceiveHandle() {
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(4);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(4,
                        MethodHandles.lookup().findSpecial(BluetoothPanProfileHandler$1.class,"$$robo$$android_server_BluetoothPanProfileHandler_1$onReceive", roboOnReceiveType(), BluetoothPanProfileHandler$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = BootstrapCache.keep(4, null, BootstrapCache.failure(e));
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(4, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }
    private static MethodType roboOnReceiveType() {
        return MethodType.methodType(void.class, new Class[]{Context.class,Intent.class});
    }

    /**
     * Cell 5 holds a site from bootstrapInit, which takes no target handle; its result becomes
     * __robo_data__.
     */
    private static Object invokeInitializing(BluetoothPanProfileHandler$1 self){
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(5);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(5,
                        BootstrapCache.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(5, null, e);
            }
        }
        try {
            return ((CallSite)linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) { throw BootstrapCache.pass(t); }
    }
    /**
     * Cell 6 caches InvokeDynamicSupport.bootstrapInit as found, with no inserted arguments.
     */
    private static MethodHandle bootstrapInitHandle() {
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(6);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = BootstrapCache.keep(6, null, BootstrapCache.failure(e));
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(6, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class});
    }
    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{BluetoothPanProfileHandler$1.class});
    }

    /* Lazily linked call sites and handles; a failed link is kept and rethrown on every use. */
    private static final class BootstrapCache {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 onReceive site, 4
         * onReceive body, 5 initializing site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        /**
         * Only an empty slot is filled; under a race the first stored Linkage is returned to every
         * caller.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Non-Error failures, including a wrong result class or target type, are wrapped in
         * BootstrapMethodError so the callers' LinkageError handlers cache them.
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
         * A LinkageError cause is returned unchanged. Otherwise access, method and field lookup
         * failures map to their Error counterparts, and anything else maps to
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

        /* Rethrows any throwable unchecked. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Callers write throw pass(t); T is inferred unchecked, so checked exceptions escape
            // without being wrapped.
            throw (T) thrown;
        }

        /**
         * Either the linked object or its link error; get() throws the error on every call once it
         * is stored.
         */
        static final class Linkage {
            final Object value;
            final LinkageError error;

            Linkage(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }
        }
    }
}
