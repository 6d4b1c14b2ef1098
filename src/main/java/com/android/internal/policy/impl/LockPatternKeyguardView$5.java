/*
 * Holds a lookup table from LockPatternKeyguardView.UnlockMode ordinals to the case numbers 1 to
 * 6, filled by __staticInitializer__. The static block hands class setup to
 * RobolectricInternals.classInitializing. Each instance gets a __robo_data__ object from an
 * "initializing" call site, linked and cached the same way as in the other callbacks but with only
 * two cells.
 */
package com.android.internal.policy.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternKeyguardView$5 implements ShadowedObject {
    public Object __robo_data__;
    /**
     * Indexed by ordinal; an entry whose constant is not assigned below stays 0.
     */
    static int[] $SwitchMap$com$android$internal$policy$impl$LockPatternKeyguardView$UnlockMode;

    static {
        RobolectricInternals.classInitializing(LockPatternKeyguardView$5.class);
    }

    // Maps each UnlockMode ordinal to its switch case label.
    static void __staticInitializer__() {
        // Sized from values().length so every ordinal is a valid index.
        $SwitchMap$com$android$internal$policy$impl$LockPatternKeyguardView$UnlockMode = new int[LockPatternKeyguardView.UnlockMode.values().length];
        try {
            // Each assignment has its own try, so a missing constant (NoSuchFieldError) skips only
            // its own entry. Example: without SimPuk, the other five still get 1, 2, 4, 5 and 6.
            $SwitchMap$com$android$internal$policy$impl$LockPatternKeyguardView$UnlockMode[LockPatternKeyguardView.UnlockMode.Pattern.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$policy$impl$LockPatternKeyguardView$UnlockMode[LockPatternKeyguardView.UnlockMode.SimPin.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$policy$impl$LockPatternKeyguardView$UnlockMode[LockPatternKeyguardView.UnlockMode.SimPuk.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$policy$impl$LockPatternKeyguardView$UnlockMode[LockPatternKeyguardView.UnlockMode.Account.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$policy$impl$LockPatternKeyguardView$UnlockMode[LockPatternKeyguardView.UnlockMode.Password.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$policy$impl$LockPatternKeyguardView$UnlockMode[LockPatternKeyguardView.UnlockMode.Unknown.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {}
    }

    /**
     * Sets __robo_data__ through the linked initializing site.
     */
    public LockPatternKeyguardView$5() {
        this.$$robo$init();
    }

    /**
     * The null check keeps the first data object on repeated calls.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 caches the site, or its linking error, so a failure is rethrown without relinking.
     * The site's target returns the Object stored as __robo_data__.
     */
    private static Object callInitializing(LockPatternKeyguardView$5 switchMap) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(switchMap);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrapInit, which takes (Lookup, String,
     * MethodType).
     */
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become LinkageErrors so the cell holds one error type.
                linked = Linkage.keep(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {LockPatternKeyguardView$5.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it, in one cell.
    private static final class Linkage {
        /**
         * Two cells: index 0 for the site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored Linkage for a cell is kept; a racing thread gets that one back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached linking error is thrown on every call instead of a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The site must be a CallSite whose target type equals arguments[2]. Errors pass through,
         * and other throwables are wrapped in BootstrapMethodError.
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
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then
         * converts its result to the Class in arguments[2].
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
         * Maps each reflective exception to the matching LinkageError, or
         * IncompatibleClassChangeError if none matches. The cause is kept, or the exception itself
         * when it has none.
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
            // The erased cast rethrows checked throwables without a throws clause at the call
            // sites.
            throw (T) thrown;
        }
    }
}
