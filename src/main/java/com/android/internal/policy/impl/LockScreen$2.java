/*
 * Reacts to SIM state changes for a LockScreen by making it update its targets, whatever the new
 * state is. onSimStateChanged and the one-argument constructor forward to call sites from
 * InvokeDynamicSupport.bootstrap, each given a findSpecial handle to a private $$robo$$ body.
 * $$robo$init first fills __robo_data__ through a separate initializing site, and then the
 * constructor site stores the outer LockScreen. The nested Linkage keeps each handle, site or
 * linking error in one of seven cells, so the first stored outcome is reused by every later call.
 */
package com.android.internal.policy.impl;

import com.android.internal.telephony.IccCard;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockScreen$2 implements KeyguardUpdateMonitor.SimStateCallback, ShadowedObject {
    /**
     * Per-instance data from the initializing site, exposed by $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Lock screen whose updateTargets the SIM callback body calls.
     */
    LockScreen outer;
    private void $$robo$$com_android_internal_policy_impl_LockScreen_2$__constructor__(LockScreen lockScreen) {
        this.outer = lockScreen;
    }

    private final void $$robo$$com_android_internal_policy_impl_LockScreen_2$onSimStateChanged(IccCard.State simState) {
        // simState is not read; every reported change triggers the same update.
        this.outer.updateTargets();
    }


    private void __constructor__(LockScreen lockScreen) {
        $$robo$$com_android_internal_policy_impl_LockScreen_2$__constructor__(lockScreen);
    }

    public LockScreen$2(LockScreen lockScreen) {
        // Sets __robo_data__ before the constructor site runs the body that stores outer.
        $$robo$init();
        constructSite(this, lockScreen);
    }

    @Override
    public void onSimStateChanged(IccCard.State simState) {
        // The linked target, not this method, decides what runs for the callback.
        simStateSite(this, simState);
    }

    public LockScreen$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Keeps the data from the first call if init runs again on the same instance.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use, then invokes its target exactly as (LockScreen$2,
     * LockScreen)void, which must equal constructorSiteType.
     */
    private static void constructSite(LockScreen$2 instance, LockScreen lockScreen) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Any failure inside Linkage.site reaches here as a LinkageError and is cached, so
                // later constructions rethrow it instead of linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // Exceptions from the target go through pass, which rethrows them unwrapped.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, lockScreen);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Binding 0 at index 4 fixes the bootstrap's int parameter, so Linkage.site passes
                // only lookup, name, site type and implementation handle.
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // Throws the cached LinkageError for a failed cell and otherwise returns the handle.
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first. Linkage.site requires the target's type to equal this.
     */
    private static java.lang.invoke.MethodType constructorSiteType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen$2.class, LockScreen.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial prepends the LockScreen$2 receiver to constructorImplType, giving
                // (LockScreen$2, LockScreen)void, the same as the site type.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockScreen$2.class, "$$robo$$com_android_internal_policy_impl_LockScreen_2$__constructor__", constructorImplType(), LockScreen$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType constructorImplType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3 holds this site and cell 4 its body handle. The IccCard.State argument keeps its
     * declared type for the exact invocation.
     */
    private static void simStateSite(LockScreen$2 instance, IccCard.State simState) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSimStateChanged", simStateSiteType(), simStateHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, simState);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodType simStateSiteType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen$2.class, IccCard.State.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle simStateHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Binds the private SIM body non-virtually; with the receiver added, its type
                // becomes (LockScreen$2, IccCard.State)void.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockScreen$2.class, "$$robo$$com_android_internal_policy_impl_LockScreen_2$onSimStateChanged", simStateImplType(), LockScreen$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType simStateImplType() {
        Class<?>[] parameters = new Class<?>[]{IccCard.State.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Linked with bootstrapInit and no implementation handle, under the name initializing. Its
     * Object result is what $$robo$init stores.
     */
    private static Object initSite(LockScreen$2 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The Object return here is required to match initSiteType under invokeExact.
            return ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // No argument is bound, because bootstrapInitType ends at the site type.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {

        /**
         * Cells: 0 constructor site, 1 bootstrap, 2 constructor body, 3 and 4 SIM site and body, 5
         * init site, 6 init bootstrap. Any added site needs a free index and a longer array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell succeeds. Racing threads all read back that
            // one Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on each call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] has to be the site type, because the target-type check compares against that
         * element.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // Both the ClassCastException here and the WrongMethodTypeException below are
                // caught further down and wrapped as BootstrapMethodError.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors pass through unwrapped; any other Throwable becomes a
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and has at least two parameters, then
         * converts its result through an identity handle typed by args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the error is chosen by exception
         * kind, for example IllegalAccessException to IllegalAccessError, with
         * IncompatibleClassChangeError for the rest, and its cause set to the original cause or to
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Erasure makes the cast a no-op, so checked exceptions are rethrown undeclared. The
         * return type is only for writing throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }
}
