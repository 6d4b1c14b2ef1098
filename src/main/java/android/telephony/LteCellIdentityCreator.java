/*
 * Rebuilds LteCellIdentity objects from a Parcel and allocates arrays of them, serving as that
 * class's CREATOR. Its constructor and both methods forward to a static helper. That helper
 * resolves a call site once through InvokeDynamicSupport, handing it the private $$robo$$ method
 * that holds the real body, then invokes the site's target. Resolved sites, handles and resolution
 * errors live in the nine cells of its own nested Linkage class, separate from LteCellIdentity's
 * cells.
 */
package android.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow"
    + " for it."
)
public class LteCellIdentityCreator implements Parcelable.Creator<android.telephony.LteCellIdentity>, ShadowedObject {

	private void __constructor__() {
		$$robo$$android_telephony_LteCellIdentityCreator$__constructor__();
	}
	/**
	 * $$robo$init sets up __robo_data__ before the constructor body, which is empty, is dispatched
	 * through cell 0.
	 */
	public LteCellIdentityCreator() {
		$$robo$init();
		invokeConstructor(this);
	}
	@Override
	public LteCellIdentity createFromParcel(final Parcel in) {
		// Returns whatever the resolved site yields; with the $$robo$$ body as target, that is a
		// new instance read from in.
		return invokeCreateFromParcel(this, in);
	}
	@Override
	public LteCellIdentity[] newArray(final int size) {
		return invokeNewArray(this, size);
	}

	/**
	 * __robo_data__ is filled once through the bootstrapInit site; later $$robo$init calls see it
	 * non-null and do nothing.
	 */
	public Object __robo_data__; protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = invokeInitializing(this); } } public Object $$robo$getData() { return __robo_data__; }

	private void $$robo$$android_telephony_LteCellIdentityCreator$__constructor__() {
	}
	/**
	 * Uses the (Parcel, LteCellIdentityCreator) constructor with a null creator. That constructor
	 * reads everything through the plain Parcel constructor, and its own body is empty, so the
	 * null is never dereferenced in the shown code.
	 */
	private final LteCellIdentity $$robo$$android_telephony_LteCellIdentityCreator$createFromParcel(final Parcel in) {
		return new LteCellIdentity(in, null);
	}
	/**
	 * Every element starts as null; a negative size makes array creation throw
	 * NegativeArraySizeException.
	 */
	private final LteCellIdentity[] $$robo$$android_telephony_LteCellIdentityCreator$newArray(final int size) {
		return new LteCellIdentity[size];
	}

	/**
	 * Cell use here: 0 site and 2 handle for the constructor, 1 the shared bootstrap, 3 and 4 for
	 * createFromParcel, 5 and 6 for newArray, 7 the init site, 8 bootstrapInit.
	 */
	private static void invokeConstructor(LteCellIdentityCreator instance) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, new Class[] { LteCellIdentityCreator.class }), roboConstructorHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Binds bootstrap's int parameter to 0, as in LteCellIdentity, but is cached in this class's
	 * own cell 1.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class })), 4, 0), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	/**
	 * findSpecial gives a handle of type (LteCellIdentityCreator)void, which matches the site type
	 * checked by Linkage.site.
	 */
	private static MethodHandle roboConstructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(LteCellIdentityCreator.class, "$$robo$$android_telephony_LteCellIdentityCreator$__constructor__", MethodType.methodType(void.class, new Class[] {  }), LteCellIdentityCreator.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	private static LteCellIdentity invokeCreateFromParcel(LteCellIdentityCreator instance, Parcel in) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", MethodType.methodType(LteCellIdentity.class, new Class[] { LteCellIdentityCreator.class, Parcel.class }), roboCreateFromParcelHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}
		try {
			// The cast fixes the return type to LteCellIdentity so invokeExact matches the site
			// type exactly.
			return (LteCellIdentity) ((CallSite) linkage.get()).getTarget().invokeExact(instance, in);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboCreateFromParcelHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(LteCellIdentityCreator.class, "$$robo$$android_telephony_LteCellIdentityCreator$createFromParcel", MethodType.methodType(LteCellIdentity.class, new Class[] { Parcel.class }), LteCellIdentityCreator.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	private static LteCellIdentity[] invokeNewArray(LteCellIdentityCreator instance, int size) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", MethodType.methodType(LteCellIdentity[].class, new Class[] { LteCellIdentityCreator.class, int.class }), roboNewArrayHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		}
		try {
			// Same exact-type requirement, here for the array return type.
			return (LteCellIdentity[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboNewArrayHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(LteCellIdentityCreator.class, "$$robo$$android_telephony_LteCellIdentityCreator$newArray", MethodType.methodType(LteCellIdentity[].class, new Class[] { int.class }), LteCellIdentityCreator.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	/**
	 * Uses bootstrapInit with no body handle; the site type is (LteCellIdentityCreator)Object and
	 * the result is stored as __robo_data__.
	 */
	private static Object invokeInitializing(final LteCellIdentityCreator instance) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, new Class[] { LteCellIdentityCreator.class })), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(7, null, error);
			}
		}
		try {
			return ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle bootstrapInitHandle() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class })), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(8, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(8, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	// Caches each resolved call site or handle, or the linkage error raised while resolving it.
	private static final class Linkage {
		/**
		 * Nine slots, indices 0 to 8, each written once from null and then fixed.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) { this.value = value; this.error = error; }
		/**
		 * Only an empty slot is filled, and the re-read returns the winner, so concurrent
		 * resolvers share one result.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		/**
		 * A cached resolution error is rethrown on every use.
		 */
		Object get() { if (error != null) throw error; return value; }
		/**
		 * Rejects a bootstrap result that is not a CallSite or whose target type differs from
		 * args[2]; non-Error throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) { throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * Rethrows any Throwable without wrapping it, since T is inferred as unchecked at the call
		 * site.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
		/**
		 * Maps a reflective exception to the matching LinkageError subtype, returning a
		 * LinkageError cause directly and otherwise attaching the cause or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException x) {
			LinkageError err;
			if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause();
			err = new IncompatibleClassChangeError(x.getMessage());
			if (x instanceof IllegalAccessException) err = new IllegalAccessError(x.getMessage());
			if (x instanceof NoSuchMethodException) err = new NoSuchMethodError(x.getMessage());
			if (x instanceof NoSuchFieldException) err = new NoSuchFieldError(x.getMessage());
			err.initCause(x.getCause() != null ? x.getCause() : x);
			return err;
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) { throw new BootstrapMethodError(thrown);
			}
		}
	}
}
