/*
 * Defines a Runnable that, when run, asks the outer LockScreen's mCallback to go to the unlock
 * screen. run and the one-argument constructor do no work themselves: each invokes a call site
 * that InvokeDynamicSupport.bootstrap builds from a findSpecial handle to a private $$robo$$ body.
 * Constructors call $$robo$init first, which fills __robo_data__ through a separate initializing
 * site. Linkage caches each handle, site or linking error in seven cells, and every later call
 * reuses whichever outcome was stored first.
 */
package com.android.internal.policy.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockScreen$3 implements Runnable, ShadowedObject {
    /**
     * Per-instance data set from the initializing site and returned by $$robo$getData.
     */
    public Object __robo_data__;

    LockScreen outer;
    private void $$robo$$com_android_internal_policy_impl_LockScreen_3$__constructor__(LockScreen lockScreen) {
        this.outer = lockScreen;
    }

    private final void $$robo$$com_android_internal_policy_impl_LockScreen_3$run() {
        // Reads mCallback at run time, so the callback in place when the Runnable executes is the
        // one used.
        this.outer.mCallback.goToUnlockScreen();
    }


    private void __constructor__(LockScreen lockScreen) {
        $$robo$$com_android_internal_policy_impl_LockScreen_3$__constructor__(lockScreen);
    }

    public LockScreen$3(LockScreen lockScreen) {
        // Data is initialized before the constructor site stores outer.
        $$robo$init();
        constructSite(this, lockScreen);
    }

    @Override
    public void run() {
        // Forwards to the run call site; the linked target decides what executes.
        runSite(this);
    }

    public LockScreen$3() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Leaves existing data alone, so repeat calls keep the first value.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 once and invokes it with exact types (LockScreen$3, LockScreen)void, which must
     * match constructorSiteType.
     */
    private static void constructSite(LockScreen$3 instance, LockScreen lockScreen) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Failures arrive as LinkageError from Linkage.site and are cached, so every later
                // construction rethrows the same error.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // pass rethrows the target's exception without wrapping it.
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
                // Binding 0 at index 4 removes the int parameter, so the handle takes the four
                // arguments Linkage.site supplies.
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // Rethrows a cached failure; otherwise returns the bootstrap handle.
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorSiteType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen$3.class, LockScreen.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // With the receiver prepended by findSpecial, the body's type becomes
                // (LockScreen$3, LockScreen)void, equal to the constructor site type.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockScreen$3.class, "$$robo$$com_android_internal_policy_impl_LockScreen_3$__constructor__", constructorImplType(), LockScreen$3.class), null);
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
     * Uses cell 3 for the site and cell 4 for the body, and invokes with just the receiver.
     */
    private static void runSite(LockScreen$3 instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Receiver-only void type; the linked target must have exactly this type.
     */
    private static java.lang.invoke.MethodType runSiteType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen$3.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Non-virtual handle to the private run body, typed (LockScreen$3)void once the
                // receiver is added.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockScreen$3.class, "$$robo$$com_android_internal_policy_impl_LockScreen_3$run", runImplType(), LockScreen$3.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType runImplType() {
        // No parameters, because findSpecial supplies the receiver.
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Linked with bootstrapInit under the name initializing and with no implementation handle. Its
     * result becomes __robo_data__.
     */
    private static Object initSite(LockScreen$3 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The Object return matches initSiteType, as invokeExact needs.
            return ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Nothing is bound, because bootstrapInitType has only lookup, name and site type.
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
        Class<?>[] parameters = new Class<?>[]{LockScreen$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {

        /**
         * Cells: 0 constructor site, 1 bootstrap, 2 constructor body, 3 and 4 run site and body, 5
         * init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first store wins, and losers of a race read back and use the stored Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the value, or throws the cached error for a failed cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap, then requires a CallSite whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A mismatched target type is caught below and rethrown as BootstrapMethodError.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors propagate as they are, so callers catching LinkageError also see
                // bootstrap LinkageErrors unchanged.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap starts with a Lookup and takes at least two parameters, then
         * converts its result to the class in args[2] through an identity handle.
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
         * Maps reflective failures to matching LinkageErrors; for example, IllegalAccessException
         * becomes IllegalAccessError. A LinkageError cause is returned as it is, and anything else
         * becomes IncompatibleClassChangeError.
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
         * Rethrows any Throwable unchecked via an erased cast. It never returns, and the return
         * type only allows throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }
}
