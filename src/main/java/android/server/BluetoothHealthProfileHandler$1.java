/*
 * Handles three message kinds for a Bluetooth health profile owner on an Android Handler:
 * registering an application configuration, unregistering one, and opening a channel. Each case
 * calls native methods on the owner's Bluetooth service and reports the outcome through the
 * owner's callbacks. The public constructor and handleMessage hold no logic themselves; each
 * fetches a cached CallSite, built by a Robolectric bootstrap method, whose target is the matching
 * private $$robo$$ body. The static BootstrapCache keeps one slot per linked item, filled on first
 * use, so later calls reuse the same handle or rethrow the same link error. The owner field is set
 * only by the linked constructor body, and every message case reads it.
 */
package android.server;

import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.os.Handler;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BluetoothHealthProfileHandler$1 extends Handler implements ShadowedObject {
    /**
     * Supplies the service, the config-to-path map, the channel list and the callback helpers used
     * by the message cases; set once by the private constructor body.
     */
    BluetoothHealthProfileHandler owner;
    
    /**
     * Target of the constructor call site; the public constructor reaches it through
     * invokeConstructor after super() and $$robo$init() have run.
     */
    private void $$robo$$android_server_BluetoothHealthProfileHandler_1$__constructor__(BluetoothHealthProfileHandler profileHandler)
    {
        owner = profileHandler;
    }
    
    
    /**
     * Dispatches on msg.what: 0 registers the BluetoothHealthAppConfiguration in msg.obj, 1
     * unregisters it, and 2 opens the HealthChannel in msg.obj; any other value is ignored.
     * msg.obj must hold the type its case casts to, or a ClassCastException is thrown.
     */
    private final void $$robo$$android_server_BluetoothHealthProfileHandler_1$handleMessage(Message msg){
        switch (msg.what) {
        case 0: /* register application */
        {
            BluetoothHealthAppConfiguration config = (BluetoothHealthAppConfiguration)msg.obj;
            int role = config.getRole();
            String path = null;
            // A sink registration passes three arguments to the native call; every other role also
            // passes the channel type, converted to its string form by the owner.
            if (role == BluetoothHealth.SINK_ROLE) {
                path = owner.mBluetoothService.registerHealthApplicationNative(
                    config.getDataType(),
                    owner.getStringRole(role),
                    config.getName());
            } else {
                path = owner.mBluetoothService.registerHealthApplicationNative(
                    config.getDataType(),
                    owner.getStringRole(role),
                    config.getName(),
                    owner.getStringChannelType(config.getChannelType()));
            }
            // A null object path means the native registration failed, so the client is told of
            // the failure, its callback entry is dropped and no path is stored. On success the
            // returned path is stored under the config, and the unregister and connect cases later
            // look it up there.
            if (path == null) {
                owner.callHealthApplicationStatusCallback( config,
                    BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE);
                owner.mCallbacks.remove(config);
            } else {
                owner.mHealthAppConfigs.put(config, path);
                owner.callHealthApplicationStatusCallback( config,
                    BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS);
            }
            break;
        }
        case 1: /* unregister application */
        {
            /* Disconnect if there are any active connections */
            boolean result = false;
            BluetoothHealthAppConfiguration config = (BluetoothHealthAppConfiguration)msg.obj;
            // Matching uses equals on the config, so an equal but distinct config object also
            // matches; channels already in STATE_CHANNEL_DISCONNECTED are skipped, and all others
            // are disconnected before the app itself is unregistered.
            for (BluetoothHealthProfileHandler.HealthChannel chan : owner.mHealthChannels) {
                if (chan.mConfig.equals(config)) {
                    if (chan.mState != BluetoothHealth.STATE_CHANNEL_DISCONNECTED) {
                        owner.disconnectChannel(chan.mDevice, config, chan.mId );
                    }
                }
            }
            // The native call takes the object path stored at registration, not the config object.
            result = owner.mBluetoothService.unregisterHealthApplicationNative(
                owner.mHealthAppConfigs.get(config));
            // The callback entry and stored path are removed only on success; on failure both
            // stay, and the config remains mapped to its path.
            if (result) {
                owner.callHealthApplicationStatusCallback( config, BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS);
                owner.mCallbacks.remove(config);
                owner.mHealthAppConfigs.remove(config);
            } else {
                owner.callHealthApplicationStatusCallback( config, BluetoothHealth.APP_CONFIG_UNREGISTRATION_FAILURE);
            }
            break;
        }
        case 2: /* connect channel */
        {
            BluetoothHealthProfileHandler.HealthChannel chan = (BluetoothHealthProfileHandler.HealthChannel)msg.obj;
            // The device address and the stored config path become the object paths the native
            // call expects, and the channel type int becomes its string form.
            String devicePath = owner.mBluetoothService.getObjectPathFromAddress(chan.mDevice.getAddress());
            String configPath = owner.mHealthAppConfigs.get(chan.mConfig);
            String channelType = owner.getStringChannelType(chan.mChannelType);
            boolean result = owner.mBluetoothService.createChannelNative(devicePath,
                                                         configPath,
                                                         channelType,
                                                         chan.mId);
            // When the native call refuses the channel, the client sees a move from the channel's
            // current state to STATE_CHANNEL_DISCONNECTED with a null value, and the channel is
            // removed from the owner's list. On success nothing happens here and the channel stays
            // in the list.
            if (!result) {
                owner.callHealthChannelCallback(
                    chan.mConfig,
                    chan.mDevice,
                    chan.mState,
                    BluetoothHealth.STATE_CHANNEL_DISCONNECTED,
                    null,
                    chan.mId);
                owner.mHealthChannels.remove(chan);
            }
            break;
        }
        default:
            break;
        }
    }


    /**
     * Runs super() first, then $$robo$init() to attach per-instance data, and only then the linked
     * constructor body that sets owner.
     */
    public BluetoothHealthProfileHandler$1(BluetoothHealthProfileHandler profileHandler)
    {
        super();
        $$robo$init();
        invokeConstructor(this, profileHandler);
    }

    
    private void __constructor__(BluetoothHealthProfileHandler profileHandler)
    {
        $$robo$$android_server_BluetoothHealthProfileHandler_1$__constructor__(profileHandler);
    }
    
    /**
     * Leaves owner null, so message kinds 0 to 2 would throw a NullPointerException on an instance
     * made this way; only unknown kinds return safely.
     */
    public BluetoothHealthProfileHandler$1 () { super(); $$robo$init(); }
    
    /**
     * Forwards every message to the cached handleMessage call site, whose target runs the private
     * body above.
     */
    @Override
    public void handleMessage(Message msg) {
        invokeHandleMessage(this, msg);
    }
    
    /**
     * Per-instance data produced by the initializing call site; null until $$robo$init() runs.
     */
    public Object __robo_data__;

    /**
     * The initializing site runs only while the field is still null, so a second call keeps the
     * existing data.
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
     * Cell 0 holds the constructor CallSite. On first use it is built from the bootstrap handle,
     * the name __constructor__, the expected type and the private body's handle. A LinkageError
     * from any step is stored instead, so later calls fail the same way without linking again.
     */
    private static void invokeConstructor(BluetoothHealthProfileHandler$1 self, BluetoothHealthProfileHandler profileHandler){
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
        // linkage.get() rethrows a cached link error. invokeExact needs the exact static types
        // (self, profileHandler) of constructorType, and pass rethrows whatever the target throws
        // without wrapping.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self,profileHandler);
        } catch (Throwable t) { throw BootstrapCache.pass(t); }
    }
    
    /**
     * Cell 1 caches InvokeDynamicSupport.bootstrap with its trailing int parameter fixed to 0 by
     * insertArguments at position 4. That leaves the four-argument form (lookup, name, type,
     * handle) that site() passes in. Reflection failures become the matching LinkageError before
     * being stored.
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
    /**
     * site() compares the returned target's type against this (self, owner) type and rejects any
     * mismatch.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[]{BluetoothHealthProfileHandler$1.class,BluetoothHealthProfileHandler.class});
    }
    /**
     * Cell 2 caches a findSpecial handle to the private constructor body. With this class as
     * caller it binds to that exact method, and its receiver becomes the first parameter, giving
     * the (self, owner) shape the call site needs.
     */
    private static MethodHandle constructorHandle() {
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(2);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(2,
                        MethodHandles.lookup().findSpecial(BluetoothHealthProfileHandler$1.class,"$$robo$$android_server_BluetoothHealthProfileHandler_1$__constructor__", roboConstructorType(), BluetoothHealthProfileHandler$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = BootstrapCache.keep(2, null, BootstrapCache.failure(e));
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(2, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }
    /**
     * Parameter list of the private body only; findSpecial adds the receiver in front.
     */
    private static MethodType roboConstructorType() {
        return MethodType.methodType(void.class, new Class[]{BluetoothHealthProfileHandler.class});
    }
    /**
     * Same pattern as invokeConstructor, with cell 3 for the site and cell 4 for the body handle;
     * exceptions thrown by the message body pass through unwrapped.
     */
    private static void invokeHandleMessage(BluetoothHealthProfileHandler$1 self, Message msg){
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(3);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(3,
                        BootstrapCache.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageSiteType(), handleMessageHandle()),
                        null);
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(3, null, e);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self,msg);
        } catch (Throwable t) { throw BootstrapCache.pass(t); }
    }
    private static MethodType handleMessageSiteType() {
        return MethodType.methodType(void.class, new Class[]{BluetoothHealthProfileHandler$1.class,Message.class});
    }
    private static MethodHandle handleMessageHandle() {
        BootstrapCache.Linkage linkage = BootstrapCache.cells.get(4);
        if (linkage == null) {
            try {
                linkage = BootstrapCache.keep(4,
                        MethodHandles.lookup().findSpecial(BluetoothHealthProfileHandler$1.class,"$$robo$$android_server_BluetoothHealthProfileHandler_1$handleMessage", roboHandleMessageType(), BluetoothHealthProfileHandler$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = BootstrapCache.keep(4, null, BootstrapCache.failure(e));
            } catch (LinkageError e) {
                linkage = BootstrapCache.keep(4, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }
    private static MethodType roboHandleMessageType() {
        return MethodType.methodType(void.class, new Class[]{Message.class});
    }

    /**
     * Cell 5 holds a site from the separate bootstrapInit method, which takes no target handle;
     * its target maps the instance to the Object stored in __robo_data__.
     */
    private static Object invokeInitializing(BluetoothHealthProfileHandler$1 self){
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
        return MethodType.methodType(Object.class, new Class[]{BluetoothHealthProfileHandler$1.class});
    }

    /* Lazily linked call sites and handles; a failed link is kept and rethrown on every use. */
    private static final class BootstrapCache {
        /**
         * One slot per linked item: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3
         * handleMessage site, 4 handleMessage body, 5 initializing site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        /**
         * compareAndSet fills only an empty slot. If two threads link the same cell at once, the
         * first Linkage stored wins and both callers get that one back, and a later error never
         * overwrites a stored value.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * arguments[2] is the expected MethodType, and a bootstrap result that is not a CallSite,
         * or whose target has a different type, is rejected. Errors propagate unchanged. Any other
         * Throwable, including those two checks' exceptions, is wrapped in BootstrapMethodError,
         * which is a LinkageError, so the callers cache it.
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
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError. The new error's cause is the original cause if
         * present, else the exception itself.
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
            // T is inferred as RuntimeException at each call, so checked exceptions from
            // invokeExact escape without a throws clause; the declared return type lets callers
            // write throw pass(t).
            throw (T) thrown;
        }

        /**
         * Holds either the linked object or the LinkageError raised while linking it, and is never
         * changed once created.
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
