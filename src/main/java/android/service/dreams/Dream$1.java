/*
 * Dream$1 is a Runnable that adds a Dream's window decor view to the dream's WindowManager when
 * run. Its constructor, run() and per-instance data setup do not call their bodies directly. Each
 * goes through a CallSite built by Robolectric's InvokeDynamicSupport bootstrap methods, and the
 * private method holding the real body is passed to the bootstrap as a handle. The nested Linkage
 * class caches every built call site and method handle, or the linkage error raised while building
 * it, in seven slots shared by all instances.
 */
package android.service.dreams;

import android.util.Slog;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Dream$1 implements Runnable, ShadowedObject {
  /**
   * Per-instance value returned by InvokeDynamicSupport's init call site; it stays null until
   * $$robo$init runs.
   */
  public Object __robo_data__;
  Dream dream;

  /**
   * Initializes the instance data first, so it is already set when the constructor body assigns
   * the dream field.
   */
  public Dream$1(Dream dream) {
    $$robo$init();
    invokeConstructor(this, dream);
  }

  /**
   * Constructor body reached through call-site slot 0; it stores the dream whose window run()
   * adds.
   */
  private void $$robo$$android_service_dreams_Dream_1$__constructor__(Dream dream) {
    this.dream = dream;
  }

  private void __constructor__(Dream dream) {
    $$robo$$android_service_dreams_Dream_1$__constructor__(dream);
  }

  @Override
  public void run() {
    invokeRun(this);
  }

  /**
   * Body of run(), reached through call-site slot 3: it logs the current thread id under tag
   * "Dream", then adds the dream window's decor view with that window's own layout attributes.
   */
  private final void $$robo$$android_service_dreams_Dream_1$run() {
    Slog.v("Dream", "Dream window added on thread " + Thread.currentThread().getId());
    dream.getWindowManager().addView(dream.mWindow.getDecorView(), dream.mWindow.getAttributes());
  }

  /**
   * Sets up only the instance data and leaves the dream field null.
   */
  public Dream$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check makes init run at most once per instance, even when several constructors call
    // it.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Slot 0 holds the constructor call site. Once a build fails, the cached error is rethrown on
   * every later construction instead of linking again.
   */
  private static void invokeConstructor(Dream$1 instance, Dream dream) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            constructorSiteType(),
            constructorHandle()), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(0, null, err);
      }
    }

    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, dream);
    } catch (Throwable t) {throw Linkage.pass(t);}
  }

  /**
   * Binds 0 into the bootstrap's fifth, int parameter. The handle then takes (Lookup, String,
   * MethodType, MethodHandle), which is the order Linkage.site passes its arguments.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().
            findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0), null);
      } catch (ReflectiveOperationException e) {linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError err) {linkage = Linkage.keep(1, null, err);}
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,
        new Class<?>[]{MethodHandles.Lookup.class, String.class,
            MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class,
        new Class<?>[]{Dream$1.class, Dream.class});
  }

  /**
   * findSpecial prepends the receiver to constructorImplType (Dream)void, giving (Dream$1,
   * Dream)void. This matches constructorSiteType, which both the site check and invokeExact
   * require.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            Dream$1.class,
            "$$robo$$android_service_dreams_Dream_1$__constructor__",
            constructorImplType(), Dream$1.class), null);
      } catch (ReflectiveOperationException e) {linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError err) {linkage = Linkage.keep(2, null, err);}
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class,
        new Class<?>[]{Dream.class});
  }

  /**
   * Same scheme as invokeConstructor, using slots 3 and 4: runHandle has type (Dream$1)void,
   * matching runSiteType.
   */
  private static void invokeRun(Dream$1 instance) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "run",
            runSiteType(),
            runHandle()), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(3, null, err);
      }
    }

    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {throw Linkage.pass(t);}
  }

  private static MethodType runSiteType() {
    return MethodType.methodType(void.class,
        new Class<?>[]{Dream$1.class});
  }

  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(
            Dream$1.class,
            "$$robo$$android_service_dreams_Dream_1$run",
            runImplType(), Dream$1.class), null);
      } catch (ReflectiveOperationException e) {linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError err) {linkage = Linkage.keep(4, null, err);}
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType runImplType() {
    return MethodType.methodType(void.class, new Class<?>[]{});
  }

  /**
   * The init call site takes no implementation handle and returns Object, which becomes
   * __robo_data__.
   */
  private static Object invokeInit(Dream$1 instance) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(
            bootstrapInitHandle(),
            MethodHandles.lookup(),
            "initializing",
            initSiteType()), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(5, null, err);
      }
    }

    try {
      return ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {throw Linkage.pass(t);}
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().
            findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError err) {linkage = Linkage.keep(6, null, err);}
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class,
        new Class<?>[]{MethodHandles.Lookup.class, String.class,
            MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class,
        new Class<?>[]{Dream$1.class});
  }

  // Caches each linked call site or method handle, or the error raised while linking it.
  private static final class Linkage {static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
  /**
   * The linked CallSite or MethodHandle; it is unused when error is set.
   */
  final Object value;

  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet lets the first thread to store a slot win. A racing thread drops its own result
   * and returns the stored one, so every caller of a slot uses the same object.
   */
  static Linkage keep(int pos, Object value, LinkageError error) {
    cells.compareAndSet(pos, null, new Linkage(value, error));
    return cells.get(pos);
  }

  /**
   * Rethrows the cached linkage error, so a slot that failed once fails the same way on every
   * later use.
   */
  Object get() {if (error != null) throw error; return value;}

  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object site = bootstrap.invokeWithArguments(arguments);
      if(!(site instanceof CallSite)) {throw new ClassCastException();}
      // arguments[2] is the site type the caller passed. invokeExact later needs the target to match
      // it exactly, so a mismatch fails here at link time.
      if (!((CallSite) site).getTarget().type().equals(arguments[2])) {throw new WrongMethodTypeException();}
      return site;
    } catch (Error e) {throw e;
    } catch (Throwable t) {throw new BootstrapMethodError(t);}
  }

  /**
   * Checks that the bootstrap takes at least two parameters with a Lookup first. It then passes
   * the result through identity on the Class in arguments[2], which casts it to that type or
   * throws ClassCastException, wrapped as BootstrapMethodError.
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}

      Object value = bootstrap.invokeWithArguments(arguments);
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
    } catch (Error e) {throw e;
    } catch (Throwable t) {throw new BootstrapMethodError(t);}
  }

  /**
   * Turns a reflective lookup failure into the matching LinkageError. For example,
   * NoSuchMethodException becomes NoSuchMethodError, with the exception as its cause. If the cause
   * is already a LinkageError, that cause is returned as is.
   */
  static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) {return (LinkageError) e.getCause();}
    LinkageError err = new IncompatibleClassChangeError(e.getMessage());

    if (e instanceof IllegalAccessException) {err = new IllegalAccessError(e.getMessage());}
    if (e instanceof NoSuchMethodException) {err = new NoSuchMethodError(e.getMessage());}
    if (e instanceof NoSuchFieldException) {err = new NoSuchFieldError(e.getMessage());}
    err.initCause(e.getCause() == null ? e : e.getCause());
    return err;
  }

  /**
   * Rethrows any Throwable without wrapping it, checked ones included, because the unchecked cast
   * to T is erased. The RuntimeException return type only lets callers write throw
   * Linkage.pass(t).
   */
  static <T extends Throwable> RuntimeException pass (Throwable t) throws T {throw (T) t;}
  }
}
