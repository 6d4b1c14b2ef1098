/*
 * Decides whether a Locale lays out right-to-left or left-to-right. ICU's likely script picks RTL
 * for the Arab and Hebr subtags; when no script is found, the directionality of the first
 * character of the locale's display name in its own language decides. Callers never reach that
 * logic directly: the public methods and the constructor each go through a call site built by an
 * InvokeDynamicSupport bootstrap, and that site targets the matching private $$robo$$ body. Each
 * call site and handle is linked once and cached in one of the ten slots of Linkage.cells, whether
 * linking succeeded or threw a LinkageError.
 */
package android.util;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import libcore.icu.ICU;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LocaleUtil implements ShadowedObject {
  /**
   * Per-instance data from the init call site; filled by $$robo$init and returned unchanged by
   * $$robo$getData.
   */
  public Object __robo_data__;
  /**
   * Assigned only in __staticInitializer__ and null until then; equalsIgnoreCase treats a null
   * argument as no match.
   */
  private static String ARAB_SCRIPT_SUBTAG;
  private static String HEBR_SCRIPT_SUBTAG;

  static {
    RobolectricInternals.classInitializing(LocaleUtil.class);
  }

  private void $$robo$$android_util_LocaleUtil$__constructor__() {
  }

  private static final int $$robo$$android_util_LocaleUtil$getLayoutDirectionFromLocale(Locale locale) {
    // A null locale or Locale.ROOT skips every lookup and falls through to LTR.
    if (locale != null && !locale.equals(Locale.ROOT)) {
      String script = ICU.getScript(ICU.addLikelySubtags(locale.toString()));
      // With no script to compare, the first-character rule decides, reached through its own call
      // site.
      if (script == null) {
        return getLayoutDirectionFromFirstChar(locale);
      }

      // The match ignores case, so "arab" or "HEBR" also gives RTL; any other script, such as
      // "Latn", falls to LTR.
      if (script.equalsIgnoreCase(ARAB_SCRIPT_SUBTAG) || script.equalsIgnoreCase(HEBR_SCRIPT_SUBTAG)) {
        return View.LAYOUT_DIRECTION_RTL;
      }
    }
    return View.LAYOUT_DIRECTION_LTR;
  }

  /**
   * Picks the layout direction from the directionality of the first character
   * of the locale's display name in that locale.
   * LEFT_TO_RIGHT: L
   * RIGHT_TO_LEFT: R, AL
   */
  private static final int $$robo$$android_util_LocaleUtil$getLayoutDirectionFromFirstChar(Locale locale) {
    // An empty display name makes charAt(0) throw StringIndexOutOfBoundsException, which reaches
    // the caller through the call site.
    switch(Character.getDirectionality(locale.getDisplayName(locale).charAt(0))) {
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
            return View.LAYOUT_DIRECTION_RTL;
        case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
        default:
            return View.LAYOUT_DIRECTION_LTR;
    }
  }

  /**
   * Sets the script subtags that the layout-direction check compares against.
   */
  static void __staticInitializer__() {
    ARAB_SCRIPT_SUBTAG = "Arab";
    HEBR_SCRIPT_SUBTAG = "Hebr";
  }

  private void __constructor__() {
    $$robo$$android_util_LocaleUtil$__constructor__();
  }

  public LocaleUtil() {
    // Fills __robo_data__ first, then runs the empty constructor body through the call site in
    // cell 0.
    $$robo$init();
    constructorSite(this);
  }

  /**
   * Delegates to the call site in cell 3, whose target is the private $$robo$$ body above.
   */
  public static int getLayoutDirectionFromLocale(Locale locale) {
    return layoutDirectionFromLocaleSite(locale);
  }

  private static int getLayoutDirectionFromFirstChar(Locale locale) {
    return firstCharSite(locale);
  }

  protected void $$robo$init() {
    // The init site runs once per instance, unless it returned null, in which case the next call
    // tries again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(LocaleUtil instance) {
    // An empty slot means nothing is linked yet; racing threads may both link, but keep stores
    // only the first result.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                constructorHandle()),
            null);
      } catch (LinkageError error) {
        // The failure is cached too, so each later construction rethrows the same LinkageError
        // from get() instead of relinking.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the static type (LocaleUtil)void to match the target exactly, which site()
    // checked at link time.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // pass rethrows whatever the target threw, checked or not, unchanged.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Binding 0 at index 4 leaves a four-parameter handle taking lookup, name, type and target
        // handle, the order site() passes.
        linked = Linkage.keep(1,
            MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0), null);
      } catch (ReflectiveOperationException error) {
        // failure() turns the reflective exception into the matching LinkageError before it is
        // cached.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The bootstrap takes the lookup, name, type, target handle and native flag (bound to 0 where
    // the handle is found); the init bootstrap type has no target handle.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {LocaleUtil.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with LocaleUtil as caller binds the private method without virtual dispatch,
        // giving type (LocaleUtil)void.
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(LocaleUtil.class, "$$robo$$android_util_LocaleUtil$__constructor__", voidType(),
                    LocaleUtil.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType voidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static int layoutDirectionFromLocaleSite(Locale locale) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "getLayoutDirectionFromLocale",
                localeToIntType(), layoutDirectionFromLocaleHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The int cast keeps the call's static type (Locale)int equal to localeToIntType, as
      // invokeExact requires.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(locale);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapStaticHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // Slot 4 serves both static call sites, cells 3 and 6.
        linked = Linkage.keep(4,
            MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), 4, 0),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType localeToIntType() {
    Class<?>[] parameters = {Locale.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle layoutDirectionFromLocaleHandle() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            MethodHandles.lookup()
                .findStatic(LocaleUtil.class, "$$robo$$android_util_LocaleUtil$getLayoutDirectionFromLocale",
                    localeToIntType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(5, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static int firstCharSite(Locale locale) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "getLayoutDirectionFromFirstChar",
                localeToIntType(), firstCharHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      // Same pattern as layoutDirectionFromLocaleSite, using slots 6 and 7 and the shared static
      // bootstrap.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(locale);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle firstCharHandle() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            MethodHandles.lookup()
                .findStatic(LocaleUtil.class, "$$robo$$android_util_LocaleUtil$getLayoutDirectionFromFirstChar",
                    localeToIntType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(7, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static Object initSite(LocaleUtil instance) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        // The init bootstrap takes no target handle, so only lookup, name and type are passed;
        // arguments[2] is still the MethodType.
        linked = Linkage.keep(8,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        // Nothing is bound here, because bootstrapInitType has only the three standard parameters.
        linked = Linkage.keep(9,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(9, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {LocaleUtil.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Links each call site once and caches either the linked value or the linkage error.
   */
  private static final class Linkage {
    /**
     * One slot per cached link, indexed 0 to 9 by the methods above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot, so when threads race, every caller re-reads
      // and gets the first stored Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the linked value or rethrows the cached error, the same object on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        // A ClassCastException here, like any other non-Error, is wrapped in BootstrapMethodError
        // below.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected type; a target of (Locale)long for a site built with
        // localeToIntType fails with WrongMethodTypeException.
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
        // Rejects bootstraps that take fewer than two parameters or whose first parameter is not a
        // Lookup.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the class in arguments[2] converts the bootstrap's result to
        // that type, so an incompatible result throws and is wrapped.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError already carried as the cause is returned as is.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the fallback; later checks replace it, so
      // NoSuchMethodException becomes NoSuchMethodError with the same message.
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
      // The cause is the exception's own cause when present, else the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so the throwable leaves unchanged while the compiler sees it as
      // unchecked; the RuntimeException return type lets callers write throw pass(...).
      throw (T) thrown;
    }
  }
}
