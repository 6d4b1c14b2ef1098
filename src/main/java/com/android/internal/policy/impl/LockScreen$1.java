/*
 * Receives keyguard update callbacks for a LockScreen. A ringer mode change recomputes its silent
 * flag and refreshes the unlock widget's resources when the flag flips, and a device policy change
 * makes it update its targets. Each public entry point does no work itself: it passes its
 * arguments to a lazily linked CallSite from InvokeDynamicSupport.bootstrap, which is handed a
 * findSpecial handle to the matching private $$robo$$ body. The nested Linkage class caches each
 * handle, call site or linking error in a numbered cell, so every later call reuses the first
 * stored outcome. Constructors first fill __robo_data__ through a separate initializing site, then
 * run the constructor site that records the outer LockScreen.
 */
package com.android.internal.policy.impl;

import android.media.AudioManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockScreen$1 extends KeyguardUpdateMonitor.InfoCallbackImpl implements ShadowedObject {
    /**
     * Per-instance data returned by $$robo$getData, set from the initializing call site and kept
     * once it is non-null.
     */
    public Object __robo_data__;

    /**
     * Lock screen whose mSilentMode, mUnlockWidgetMethods and updateTargets the callback bodies
     * read and change.
     */
    LockScreen outer;
    private void $$robo$$com_android_internal_policy_impl_LockScreen_1$__constructor__(LockScreen lockScreen) {
        this.outer = lockScreen;
    }

    private final void $$robo$$com_android_internal_policy_impl_LockScreen_1$onRingerModeChanged(int state) {
        // Any mode other than RINGER_MODE_NORMAL counts as silent, so both vibrate and silent give
        // true and only normal gives false.
        boolean silent = AudioManager.RINGER_MODE_NORMAL != state;
        // Resources are refreshed only when the flag actually flips, so a repeated report of the
        // same mode does nothing; the flag is stored before updateResources runs, so the new value
        // is already in place during that call.
        if (silent != this.outer.mSilentMode) {
            this.outer.mSilentMode = silent;
            this.outer.mUnlockWidgetMethods.updateResources();
        }
    }

    private final void $$robo$$com_android_internal_policy_impl_LockScreen_1$onDevicePolicyManagerStateChanged() {
        this.outer.updateTargets();
    }


    /**
     * The call sites link straight to the $$robo$$ body through findSpecial, not through this
     * method.
     */
    private void __constructor__(LockScreen lockScreen) {
        $$robo$$com_android_internal_policy_impl_LockScreen_1$__constructor__(lockScreen);
    }

    public LockScreen$1(LockScreen lockScreen) {
        // Runs before the constructor site, so __robo_data__ is set before the body that stores
        // outer; the implicit super() call still comes first.
        $$robo$init();
        constructSite(this, lockScreen);
    }

    /**
     * Each callback forwards to its call site, and the target linked there decides what runs.
     */
    @Override
    public void onRingerModeChanged(int state) {
        ringerModeSite(this, state);
    }

    @Override
    public void onDevicePolicyManagerStateChanged() {
        policyStateSite(this);
    }

    public LockScreen$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeat calls keep the data from the first one.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use, then invokes its target. invokeExact needs the static types here,
     * (LockScreen$1, LockScreen)void, to equal constructorSiteType exactly.
     */
    private static void constructSite(LockScreen$1 instance, LockScreen lockScreen) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site turns every non-Error failure into a BootstrapMethodError, which is
                // a LinkageError. This catch stores it, so later calls rethrow it from get()
                // without trying to link again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, lockScreen);
        } catch (Throwable e) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // insertArguments binds the fifth bootstrap parameter to 0, leaving a
                // four-parameter handle that Linkage.site invokes with lookup, name, site type and
                // implementation handle.
                linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0), null);
            } catch (ReflectiveOperationException e) {
                // failure maps the reflective exception to a LinkageError, so a missing or
                // inaccessible bootstrap is cached like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // get() throws the cached error if linking failed, so this never returns a null handle for
        // a failed cell.
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The order is lookup, name, site type, implementation handle, matching the arguments
        // handed to Linkage.site, where the site type sits at index 2, then the native flag,
        // which bootstrapHandle binds to 0.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver is the first parameter. Linkage.site compares the target's type to this
     * exactly.
     */
    private static java.lang.invoke.MethodType constructorSiteType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen$1.class, LockScreen.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // With LockScreen$1 as the special caller, findSpecial gives a non-virtual handle
                // to the private body and prepends the receiver. So constructorImplType lists only
                // LockScreen, and the result is (LockScreen$1, LockScreen)void, matching the site
                // type.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockScreen$1.class, "$$robo$$com_android_internal_policy_impl_LockScreen_1$__constructor__", constructorImplType(), LockScreen$1.class), null);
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
     * Same linking pattern as constructSite, using cell 3 for the site and cell 4 for the body.
     * state stays a primitive int so the exact invocation matches ringerModeSiteType.
     */
    private static void ringerModeSite(LockScreen$1 instance, int state) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onRingerModeChanged", ringerModeSiteType(), ringerModeHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, state);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodType ringerModeSiteType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen$1.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle ringerModeHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockScreen$1.class, "$$robo$$com_android_internal_policy_impl_LockScreen_1$onRingerModeChanged", ringerModeImplType(), LockScreen$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType ringerModeImplType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links cell 5 with the body handle from cell 6 and invokes it with the receiver alone.
     */
    private static void policyStateSite(LockScreen$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDevicePolicyManagerStateChanged", policyStateSiteType(), policyStateHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodType policyStateSiteType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle policyStateHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(LockScreen$1.class, "$$robo$$com_android_internal_policy_impl_LockScreen_1$onDevicePolicyManagerStateChanged", policyStateImplType(), LockScreen$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType policyStateImplType() {
        // An empty array gives ()void, and findSpecial adds the receiver to make
        // (LockScreen$1)void, which equals policyStateSiteType.
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses a different bootstrap, bootstrapInit, with no implementation handle. The site is named
     * initializing, and what it returns becomes __robo_data__.
     */
    private static Object initSite(LockScreen$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            // The Object result of the invocation matches the Object return of initSiteType, as
            // invokeExact requires.
            return ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                // Unlike bootstrapHandle, no argument is bound here, because bootstrapInitType has
                // just lookup, name and site type.
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] parameters = new Class<?>[]{LockScreen$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {

        /**
         * Cell layout: 0 constructor site, 1 bootstrap, 2 constructor body, 3 and 4 ringer mode
         * site and body, 5 and 6 policy site and body, 7 init site, 8 init bootstrap. A new site
         * needs an unused index within the array length.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

        /**
         * Holds the handle or call site when linking succeeded. get() returns it only when error
         * is null.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first store win. A thread that loses a race
            // gets the winner's Linkage back, so all threads share one outcome.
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
         * args[2] must be the expected site type, because the target-type check reads it from that
         * position.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // A wrong result kind or target type is thrown here, and the catch below then
                // wraps it as a BootstrapMethodError.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors, including LinkageErrors raised by the bootstrap, pass through unwrapped.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Resolves a constant instead of a call site. It requires a bootstrap whose first
         * parameter is Lookup and that takes at least two parameters, invokes it, then passes the
         * result through an identity handle for the class in args[2], which converts it to that
         * type or fails.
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
         * Returns a LinkageError cause as it is. Otherwise it picks the error that matches the
         * kind of exception, defaulting to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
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
         * The cast to T is erased, so any Throwable, checked ones included, leaves unchanged. The
         * RuntimeException return type only lets callers write throw Linkage.pass(e); the method
         * never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }
}
