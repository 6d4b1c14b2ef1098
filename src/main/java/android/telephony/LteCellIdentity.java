/*
 * Holds five int identifiers (mcc, mnc, ci, pci, tac) on top of CellIdentity's state and moves
 * them through a Parcel. Every public constructor and method forwards to a static invoke helper.
 * That helper resolves a CallSite once through Robolectric's InvokeDynamicSupport, handing it a
 * handle to the private $$robo$$ method that holds the real body, then calls the site's target.
 * Resolved sites and handles, or the LinkageError raised while resolving them, sit in the numbered
 * cells of the nested Linkage class and are shared by all instances. writeToParcel and the Parcel
 * constructor must agree on order: superclass data first, then mcc, mnc, ci, pci, tac.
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
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow"
    + " for it."
)
public class LteCellIdentity extends android.telephony.CellIdentity implements android.os.Parcelable, ShadowedObject {

	/**
	 * Stays null until __staticInitializer__ runs; the static block below only reports class
	 * initialization to RobolectricInternals and does not assign it here.
	 */
	public static Parcelable.Creator<android.telephony.LteCellIdentity> CREATOR;

	/**
	 * The five identifiers are written only by the private constructor bodies and read by the
	 * $$robo$$ getters and writeToParcel; public callers reach them only through the dispatch
	 * helpers.
	 */
	private int mCi;

	private int mMcc;

	private int mMnc;

	private int mPci;

	private int mTac;

	static { RobolectricInternals.classInitializing(LteCellIdentity.class); }

	static void __staticInitializer__() {
		// Parcel readers use this creator, which rebuilds instances through the (Parcel,
		// LteCellIdentityCreator) constructor.
		CREATOR = new LteCellIdentityCreator();
	}

	/**
	 * Each private __constructor__ overload just calls the $$robo$$ body of the same signature;
	 * the dispatch helpers look up the $$robo$$ bodies directly, not these.
	 */
	private void __constructor__(final int mcc, final int mnc, final int ci, final int pci, final int tac, final String alphal) {
		$$robo$$android_telephony_LteCellIdentity$__constructor__(mcc, mnc, ci, pci, tac, alphal);
	}
	private void __constructor__(final Parcel in) {
		$$robo$$android_telephony_LteCellIdentity$__constructor__(in);
	}
	private void __constructor__(final android.telephony.LteCellIdentity cid) {
		$$robo$$android_telephony_LteCellIdentity$__constructor__(cid);
	}
	/**
	 * $$robo$init runs after super(...) and before the body is dispatched, so __robo_data__
	 * already exists when invokeConstructor calls the site target.
	 */
	public LteCellIdentity(final int mcc, final int mnc, final int ci, final int pci, final int tac, final String alphal) {
		super(2, alphal);
		$$robo$init();
		invokeConstructor(this, mcc, mnc, ci, pci, tac, alphal);
	}
	/**
	 * CellIdentity consumes its part of the Parcel first, then the dispatched body reads five
	 * ints; this only lines up because writeToParcel writes the superclass part before the same
	 * five ints.
	 */
	public LteCellIdentity(final Parcel in) {
		super(in);
		$$robo$init();
		invokeParcelConstructor(this, in);
	}
	/**
	 * The dispatched body reads cid's private fields directly, so the copy ends up with the same
	 * five values as cid.
	 */
	public LteCellIdentity(final android.telephony.LteCellIdentity cid) {
		super(cid);
		$$robo$init();
		invokeCopyConstructor(this, cid);
	}
	/**
	 * Each getter returns whatever the resolved site's target yields; when that target is the
	 * $$robo$$ body, the result is just the stored field.
	 */
	public int getMcc() {
		return invokeGetMcc(this);
	}
	public int getMnc() {
		return invokeGetMnc(this);
	}
	public int getCi() {
		return invokeGetCi(this);
	}
	public int getPci() {
		return invokeGetPci(this);
	}
	public int getTac() {
		return invokeGetTac(this);
	}
	@Override
	public int describeContents() {
		return invokeDescribeContents(this);
	}
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		invokeWriteToParcel(this, dest, flags);
	}
	private void __constructor__(final Parcel in, final LteCellIdentityCreator creator) {
		$$robo$$android_telephony_LteCellIdentity$__constructor__(in, creator);
	}
	/**
	 * Chains to the Parcel constructor, so the Parcel is fully read before this body continues.
	 * The second $$robo$init does nothing because __robo_data__ is already set, and the body
	 * dispatched for this signature is empty.
	 */
	public LteCellIdentity(final Parcel in, final LteCellIdentityCreator creator) {
		this(in);
		$$robo$init();
		invokeParcelCreatorConstructor(this, in, creator);
	}
	/**
	 * Only sets up __robo_data__; CellIdentity's no-argument constructor runs implicitly and the
	 * five fields keep their default 0.
	 */
	public LteCellIdentity() {
		$$robo$init();
	}

	/**
	 * __robo_data__ is filled at most once per instance: the null check turns repeated $$robo$init
	 * calls into no-ops. Its value comes from the site built by bootstrapInit; a null result would
	 * make the next $$robo$init ask again.
	 */
	public Object __robo_data__; @Override protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = invokeInitializing(this); } } @Override public Object $$robo$getData() { return __robo_data__; }

	private void $$robo$$android_telephony_LteCellIdentity$__constructor__(final int mcc, final int mnc, final int ci, final int pci, final int tac, final String alphal) {
		mMcc = mcc;
		mMnc = mnc;
		mCi = ci;
		mPci = pci;
		mTac = tac;
	}
	/**
	 * Reads in exactly the order writeToParcel writes: mcc, mnc, ci, pci, tac; any reordering on
	 * one side swaps values between fields.
	 */
	private void $$robo$$android_telephony_LteCellIdentity$__constructor__(final Parcel in) {
		mMcc = in.readInt();
		mMnc = in.readInt();
		mCi = in.readInt();
		mPci = in.readInt();
		mTac = in.readInt();
	}
	private void $$robo$$android_telephony_LteCellIdentity$__constructor__(final android.telephony.LteCellIdentity cid) {
		mMcc = cid.mMcc;
		mMnc = cid.mMnc;
		mCi = cid.mCi;
		mPci = cid.mPci;
		mTac = cid.mTac;
	}
	private final int $$robo$$android_telephony_LteCellIdentity$getMcc() {
		return mMcc;
	}
	private final int $$robo$$android_telephony_LteCellIdentity$getMnc() {
		return mMnc;
	}
	private final int $$robo$$android_telephony_LteCellIdentity$getCi() {
		return mCi;
	}
	private final int $$robo$$android_telephony_LteCellIdentity$getPci() {
		return mPci;
	}
	private final int $$robo$$android_telephony_LteCellIdentity$getTac() {
		return mTac;
	}
	/**
	 * Returns 0, which under the Parcelable contract means the parcel carries no special objects
	 * such as file descriptors.
	 */
	private final int $$robo$$android_telephony_LteCellIdentity$describeContents() {
		return 0;
	}
	/**
	 * Superclass data goes first, then the five ints. For mcc 1, mnc 2, ci 3, pci 4 and tac 5, the
	 * Parcel holds 1,2,3,4,5 after CellIdentity's part, and the Parcel constructor reads them back
	 * into the same fields.
	 */
	private final void $$robo$$android_telephony_LteCellIdentity$writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mMcc);
		dest.writeInt(mMnc);
		dest.writeInt(mCi);
		dest.writeInt(mPci);
		dest.writeInt(mTac);
	}
	/**
	 * Empty body: by the time it is dispatched, the chained Parcel constructor has already read
	 * every field.
	 */
	private void $$robo$$android_telephony_LteCellIdentity$__constructor__(final Parcel in, final LteCellIdentityCreator creator) {}

	/**
	 * Cell 0 holds the site for the six-argument constructor. The first caller builds it from this
	 * class's lookup, the name __constructor__, the type (LteCellIdentity, five ints, String)void
	 * and the private body handle. keep stores only the first result, so racing threads share one
	 * site. A LinkageError raised while resolving is cached too and rethrown by get on every later
	 * call, with no retry.
	 */
	private static void invokeConstructor(LteCellIdentity instance, int mcc, int mnc, int ci, int pci, int tac, String alphal) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, new Class[] { LteCellIdentity.class, int.class, int.class, int.class, int.class, int.class, String.class }), roboConstructorHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}
		// invokeExact needs the argument and return types to match the site type exactly; pass
		// rethrows whatever the target throws unchanged, checked exceptions included.
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(instance, mcc, mnc, ci, pci, tac, alphal);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Looks up InvokeDynamicSupport.bootstrap and binds its fifth, int parameter to 0, so callers
	 * pass only lookup, name, type and body handle. Cell 1 caches it for every invoke helper, and
	 * failure turns a reflective exception into a cached LinkageError.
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
	 * findSpecial with this class as caller yields a handle that calls the private body without
	 * virtual dispatch. Its receiver becomes the first parameter, so its type (LteCellIdentity,
	 * five ints, String)void equals the site type that Linkage.site checks.
	 */
	private static MethodHandle roboConstructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$__constructor__", MethodType.methodType(void.class, new Class[] { int.class, int.class, int.class, int.class, int.class, String.class }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	/**
	 * Same pattern as invokeConstructor for the Parcel constructor, with the site in cell 3 and
	 * the body handle in cell 4.
	 */
	private static void invokeParcelConstructor(LteCellIdentity instance, Parcel in) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, new Class[] { LteCellIdentity.class, Parcel.class }), roboParcelConstructorHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(instance, in);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboParcelConstructorHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$__constructor__", MethodType.methodType(void.class, new Class[] { Parcel.class }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	/**
	 * Copy-constructor dispatch: site in cell 5, body handle in cell 6.
	 */
	private static void invokeCopyConstructor(LteCellIdentity instance, LteCellIdentity cid) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, new Class[] { LteCellIdentity.class, LteCellIdentity.class }), roboCopyConstructorHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(instance, cid);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboCopyConstructorHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$__constructor__", MethodType.methodType(void.class, new Class[] { LteCellIdentity.class }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	/**
	 * Getter helpers each take a pair of cells: the site in the odd one and the body handle in the
	 * next. getMcc uses 7 and 8, and getTac uses 15 and 16.
	 */
	private static int invokeGetMcc(LteCellIdentity instance) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMcc", MethodType.methodType(int.class, new Class[] { LteCellIdentity.class }), roboGetMccHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(7, null, error);
			}
		}
		try {
			// The (int) cast is required so the call's return type matches the site type exactly;
			// a mismatch would throw WrongMethodTypeException.
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboGetMccHandle() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$getMcc", MethodType.methodType(int.class, new Class[] {  }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(8, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(8, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	private static int invokeGetMnc(LteCellIdentity instance) {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMnc", MethodType.methodType(int.class, new Class[] { LteCellIdentity.class }), roboGetMncHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(9, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboGetMncHandle() {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$getMnc", MethodType.methodType(int.class, new Class[] {  }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(10, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(10, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	private static int invokeGetCi(LteCellIdentity instance) {
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getCi", MethodType.methodType(int.class, new Class[] { LteCellIdentity.class }), roboGetCiHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(11, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboGetCiHandle() {
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(12, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$getCi", MethodType.methodType(int.class, new Class[] {  }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(12, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(12, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	private static int invokeGetPci(LteCellIdentity instance) {
		Linkage linkage = Linkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getPci", MethodType.methodType(int.class, new Class[] { LteCellIdentity.class }), roboGetPciHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(13, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboGetPciHandle() {
		Linkage linkage = Linkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(14, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$getPci", MethodType.methodType(int.class, new Class[] {  }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(14, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(14, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	private static int invokeGetTac(LteCellIdentity instance) {
		Linkage linkage = Linkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getTac", MethodType.methodType(int.class, new Class[] { LteCellIdentity.class }), roboGetTacHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(15, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboGetTacHandle() {
		Linkage linkage = Linkage.cells.get(16);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(16, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$getTac", MethodType.methodType(int.class, new Class[] {  }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(16, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(16, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	/**
	 * describeContents uses cells 17 and 18, and writeToParcel below uses 19 and 20.
	 */
	private static int invokeDescribeContents(LteCellIdentity instance) {
		Linkage linkage = Linkage.cells.get(17);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "describeContents", MethodType.methodType(int.class, new Class[] { LteCellIdentity.class }), roboDescribeContentsHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(17, null, error);
			}
		}
		try {
			return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboDescribeContentsHandle() {
		Linkage linkage = Linkage.cells.get(18);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(18, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$describeContents", MethodType.methodType(int.class, new Class[] {  }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(18, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(18, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	private static void invokeWriteToParcel(LteCellIdentity instance, Parcel dest, int flags) {
		Linkage linkage = Linkage.cells.get(19);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel", MethodType.methodType(void.class, new Class[] { LteCellIdentity.class, Parcel.class, int.class }), roboWriteToParcelHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(19, null, error);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(instance, dest, flags);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboWriteToParcelHandle() {
		Linkage linkage = Linkage.cells.get(20);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(20, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$writeToParcel", MethodType.methodType(void.class, new Class[] { Parcel.class, int.class }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(20, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(20, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	/**
	 * Cells 21 and 22 serve the constructor taking a creator.
	 */
	private static void invokeParcelCreatorConstructor(LteCellIdentity instance, Parcel in, LteCellIdentityCreator creator) {
		Linkage linkage = Linkage.cells.get(21);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, new Class[] { LteCellIdentity.class, Parcel.class, LteCellIdentityCreator.class }), roboParcelCreatorConstructorHandle()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(21, null, error);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(instance, in, creator);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private static MethodHandle roboParcelCreatorConstructorHandle() {
		Linkage linkage = Linkage.cells.get(22);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(22, MethodHandles.lookup().findSpecial(LteCellIdentity.class, "$$robo$$android_telephony_LteCellIdentity$__constructor__", MethodType.methodType(void.class, new Class[] { Parcel.class, LteCellIdentityCreator.class }), LteCellIdentity.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(22, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(22, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	/**
	 * Unlike the other helpers, it uses bootstrapInit and passes no body handle. The site type is
	 * (LteCellIdentity)Object, and its result becomes the instance's __robo_data__.
	 */
	private static Object invokeInitializing(final LteCellIdentity instance) {
		Linkage linkage = Linkage.cells.get(23);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(23, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, new Class[] { LteCellIdentity.class })), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(23, null, error);
			}
		}
		try {
			return ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * bootstrapInit takes only lookup, name and type, so unlike bootstrapHandle no argument is
	 * bound. It is cached in cell 24, the last of the 25.
	 */
	private static MethodHandle bootstrapInitHandle() {
		Linkage linkage = Linkage.cells.get(24);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(24, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class })), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(24, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(24, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	// Caches each resolved call site or handle, or the linkage error raised while resolving it.
	private static final class Linkage {
		/**
		 * One slot per helper, indices 0 to 24. A slot stays null until first resolved and never
		 * changes after that.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(25);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) { this.value = value; this.error = error; }
		/**
		 * compareAndSet installs a value only into an empty slot, and the re-read returns
		 * whichever value won. Two threads resolving at once therefore both get the same Linkage.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		/**
		 * A cached failure is thrown again on each use instead of resolution being retried.
		 */
		Object get() { if (error != null) throw error; return value; }
		/**
		 * args must be lookup, name, MethodType and then any extra bootstrap arguments. The result
		 * must be a CallSite whose target type equals args[2]. Errors propagate as they are, and
		 * any other throwable is wrapped in BootstrapMethodError.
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
		 * T is inferred as an unchecked type at each call site, which lets any Throwable, checked
		 * ones included, leave without being declared or wrapped; the RuntimeException return type
		 * only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
		/**
		 * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, and anything else to IncompatibleClassChangeError, with the original
		 * cause, or the exception itself, attached.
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
