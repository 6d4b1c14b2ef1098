/*
 * Gives each AT command handler method a default result, but sends every public call, and
 * construction, through a lazily linked CallSite from Robolectric's InvokeDynamicSupport instead
 * of running that default body directly. Each public method passes its receiver and arguments to a
 * static call helper. On first use, that helper bootstraps a call site named after the method,
 * handing it a special-invoke handle to the matching private $$robo$$ method, and then invokes the
 * site's current target with invokeExact. Call sites, handles and linkage errors share the
 * fifteen-slot Linkage.LINKS table, so each is stored once per class and a stored failure is
 * rethrown on every later use.
 */
package android.bluetooth;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class AtCommandHandler implements ShadowedObject {

  /**
   * $$robo$init runs before callConstructor, so __robo_data__ is already set when the constructor
   * call site runs.
   */
  public AtCommandHandler() {
    $$robo$init();
    callConstructor(this);
  }

  private void $$robo$$android_bluetooth_AtCommandHandler$__constructor__() {}

  /**
   * The result comes from whatever target the slot-3 call site holds, which is not necessarily the
   * default body below.
   */
  public AtCommandResult handleBasicCommand(String command) {
    return callBasicCommand(this, command);
  }

  private final AtCommandResult $$robo$$android_bluetooth_AtCommandHandler$handleBasicCommand(
      String fullCommand) {
    // The default body ignores fullCommand and always builds a result from 1.
    return new AtCommandResult(1);
  }

  public AtCommandResult handleActionCommand() {
    return callActionCommand(this);
  }

  private final AtCommandResult $$robo$$android_bluetooth_AtCommandHandler$handleActionCommand() {
    return new AtCommandResult(1);
  }

  public AtCommandResult handleReadCommand() {
    return callReadCommand(this);
  }

  private final AtCommandResult $$robo$$android_bluetooth_AtCommandHandler$handleReadCommand() {
    return new AtCommandResult(1);
  }

  /**
   * The args array is passed on as the same reference, without being copied or checked.
   */
  public AtCommandResult handleSetCommand(Object[] args) {
    return callSetCommand(this, args);
  }

  private final AtCommandResult $$robo$$android_bluetooth_AtCommandHandler$handleSetCommand(
      Object[] args) {
    return new AtCommandResult(1);
  }

  public AtCommandResult handleTestCommand() {
    return callTestCommand(this);
  }

  /**
   * Unlike the other four defaults, which build from 1, the test command's default builds its
   * result from 0.
   */
  private final AtCommandResult $$robo$$android_bluetooth_AtCommandHandler$handleTestCommand() {
    return new AtCommandResult(0);
  }

  /**
   * Forwards to the empty $$robo$$ constructor body without going through a call site.
   */
  private void __constructor__() {
    $$robo$$android_bluetooth_AtCommandHandler$__constructor__();
  }

  /**
   * The null check means a second call, such as one reached from a subclass, keeps the data
   * already stored rather than asking the initializing call site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  /**
   * Returns the per-instance data held in __robo_data__ as an untyped Object; it is null until
   * $$robo$init has run.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Filled by the call site in slot 13 and read back through $$robo$getData.
   */
  public Object __robo_data__;

  /**
   * Slot 0 holds the constructor call site; its type (AtCommandHandler)void matches the single
   * receiver passed to invokeExact.
   */
  private static void callConstructor(AtCommandHandler caller) {
    Linkage linked = Linkage.LINKS.get(0);
    // A null slot means nothing, neither a site nor a failure, has been stored yet, so linking is
    // attempted.
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle()),
                null);
      } catch (LinkageError e) {
        // Caching the error makes every later construction fail in the same way without retrying
        // the bootstrap; the error is thrown by linked.get() just below.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(caller);
    } catch (Throwable t) {
      // Rethrows any throwable from the target unchanged, checked ones included, without declaring
      // them.
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 caches the shared bootstrap handle that every handler call site uses.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.LINKS.get(1);
    if (linked == null) {
      try {
        // insertArguments binds the fifth bootstrap parameter, the int, to 0. That leaves (Lookup,
        // String, MethodType, MethodHandle), which is exactly the four arguments that Linkage.site
        // receives after the bootstrap handle.
        linked =
            Linkage.keep(
                1,
                MethodHandles.insertArguments(MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 4, 0),
                null);
      } catch (ReflectiveOperationException e) {
        // A reflective failure is turned into a LinkageError so that the caller's catch of
        // LinkageError can record it in its own slot as well.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, AtCommandHandler.class);
  }

  /**
   * findSpecial with AtCommandHandler as special caller reaches the private method and adds the
   * receiver as the first parameter, so the handle's type becomes (AtCommandHandler)void, equal to
   * constructorType().
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.LINKS.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        AtCommandHandler.class,
                        "$$robo$$android_bluetooth_AtCommandHandler$__constructor__",
                        noArgsVoidType(),
                        AtCommandHandler.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsVoidType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Slots 3 and 4 serve this method. The call site must have type (AtCommandHandler,
   * String)AtCommandResult, and the default handle gets that type from findSpecial adding the
   * receiver to (String)AtCommandResult.
   */
  private static AtCommandResult callBasicCommand(AtCommandHandler caller, String command) {
    Linkage linked = Linkage.LINKS.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "handleBasicCommand",
                    basicCommandType(),
                    basicCommandHandle()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // invokeExact needs the call's symbolic type to match the target exactly; the cast to
      // AtCommandResult supplies the return type, and caller and command supply the parameter
      // types.
      return (AtCommandResult) ((CallSite) linked.get()).getTarget().invokeExact(caller, command);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType basicCommandType() {
    return MethodType.methodType(AtCommandResult.class, AtCommandHandler.class, String.class);
  }

  /**
   * Each handle getter follows the same pattern: look up the slot, resolve it only if empty, store
   * either the handle or a LinkageError, then return the handle or throw the stored error.
   */
  private static MethodHandle basicCommandHandle() {
    Linkage linked = Linkage.LINKS.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        AtCommandHandler.class,
                        "$$robo$$android_bluetooth_AtCommandHandler$handleBasicCommand",
                        basicCommandImplType(),
                        AtCommandHandler.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType basicCommandImplType() {
    return MethodType.methodType(AtCommandResult.class, String.class);
  }

  /**
   * Slots 5 and 6 serve the action command. It shares handlerResultType with the read and test
   * commands, because all three take only the receiver.
   */
  private static AtCommandResult callActionCommand(AtCommandHandler caller) {
    Linkage linked = Linkage.LINKS.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "handleActionCommand",
                    handlerResultType(),
                    actionCommandHandle()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (AtCommandResult) ((CallSite) linked.get()).getTarget().invokeExact(caller);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * This is the call site type for the three no-argument handlers: receiver in, AtCommandResult
   * out.
   */
  private static MethodType handlerResultType() {
    return MethodType.methodType(AtCommandResult.class, AtCommandHandler.class);
  }

  private static MethodHandle actionCommandHandle() {
    Linkage linked = Linkage.LINKS.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        AtCommandHandler.class,
                        "$$robo$$android_bluetooth_AtCommandHandler$handleActionCommand",
                        noArgResultType(),
                        AtCommandHandler.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * This is the type looked up on the private no-argument methods; findSpecial adds the receiver,
   * which turns it into handlerResultType.
   */
  private static MethodType noArgResultType() {
    return MethodType.methodType(AtCommandResult.class);
  }

  /**
   * Slots 7 and 8 serve the read command, following the same linking path as the action command.
   */
  private static AtCommandResult callReadCommand(AtCommandHandler caller) {
    Linkage linked = Linkage.LINKS.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "handleReadCommand",
                    handlerResultType(),
                    readCommandHandle()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (AtCommandResult) ((CallSite) linked.get()).getTarget().invokeExact(caller);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle readCommandHandle() {
    Linkage linked = Linkage.LINKS.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findSpecial(
                        AtCommandHandler.class,
                        "$$robo$$android_bluetooth_AtCommandHandler$handleReadCommand",
                        noArgResultType(),
                        AtCommandHandler.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Slots 9 and 10 serve the set command. Its call site type (AtCommandHandler,
   * Object[])AtCommandResult matches the default handle built from setCommandImplType.
   */
  private static AtCommandResult callSetCommand(AtCommandHandler caller, Object[] args) {
    Linkage linked = Linkage.LINKS.get(9);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                9,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "handleSetCommand",
                    setCommandType(),
                    setCommandHandle()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(9, null, e);
      }
    }
    try {
      return (AtCommandResult) ((CallSite) linked.get()).getTarget().invokeExact(caller, args);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType setCommandType() {
    return MethodType.methodType(AtCommandResult.class, AtCommandHandler.class, Object[].class);
  }

  private static MethodHandle setCommandHandle() {
    Linkage linked = Linkage.LINKS.get(10);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                10,
                MethodHandles.lookup()
                    .findSpecial(
                        AtCommandHandler.class,
                        "$$robo$$android_bluetooth_AtCommandHandler$handleSetCommand",
                        setCommandImplType(),
                        AtCommandHandler.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(10, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(10, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType setCommandImplType() {
    return MethodType.methodType(AtCommandResult.class, Object[].class);
  }

  /**
   * Slots 11 and 12 serve the test command.
   */
  private static AtCommandResult callTestCommand(AtCommandHandler caller) {
    Linkage linked = Linkage.LINKS.get(11);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                11,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "handleTestCommand",
                    handlerResultType(),
                    testCommandHandle()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(11, null, e);
      }
    }
    try {
      return (AtCommandResult) ((CallSite) linked.get()).getTarget().invokeExact(caller);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle testCommandHandle() {
    Linkage linked = Linkage.LINKS.get(12);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                12,
                MethodHandles.lookup()
                    .findSpecial(
                        AtCommandHandler.class,
                        "$$robo$$android_bluetooth_AtCommandHandler$handleTestCommand",
                        noArgResultType(),
                        AtCommandHandler.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(12, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(12, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Slot 13 holds the initializing call site. Unlike the handler sites, it gets no default method
   * handle, only lookup, name and type, because its bootstrap takes three parameters.
   */
  private static Object callInitializing(AtCommandHandler caller) {
    Linkage linked = Linkage.LINKS.get(13);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                13,
                Linkage.site(
                    initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(13, null, e);
      }
    }
    try {
      // The target type is (AtCommandHandler)Object, so the call passes no cast and the result
      // goes straight to __robo_data__.
      return ((CallSite) linked.get()).getTarget().invokeExact(caller);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 14 caches the three-parameter bootstrapInit handle, with no bound arguments.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.LINKS.get(14);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                14,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(14, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(14, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, AtCommandHandler.class);
  }

  /** Lazily resolved call sites and method handles, cached per slot together with any linkage failure. */
  private static final class Linkage {
    /**
     * The fifteen slots are indexed 0 to 14 by the helpers above; each slot is written at most
     * once.
     */
    static final AtomicReferenceArray<Linkage> LINKS = new AtomicReferenceArray<>(15);

    /**
     * The value is a CallSite or a MethodHandle, depending on the slot; it is null whenever error
     * is set.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only stores into an empty cell. If two threads link the same slot at once, the
     * first store wins, and both threads return that stored Linkage, so every caller shares one
     * result.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      LINKS.compareAndSet(cell, null, new Linkage(value, error));
      return LINKS.get(cell);
    }

    /**
     * A stored failure is rethrown each time, so a slot that failed to link never yields a value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args holds the lookup, the name, the expected MethodType and optionally a default handle;
     * args[2] is the type that the returned site's target must equal.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // A target whose type differs from args[2] would make the later invokeExact fail, so the
        // mismatch is reported here at link time instead.
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Validates that the bootstrap takes at least two parameters with a Lookup first, invokes it,
     * and passes the result through an identity handle for the class in args[2], which casts or
     * unboxes it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective lookup failure to the matching LinkageError. A LinkageError cause is
     * returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the fallback. It is replaced only for access,
      // missing-method and missing-field failures, so any other ReflectiveOperationException keeps
      // it.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the underlying cause where one exists, and the reflective exception itself
      // otherwise.
      error.initCause(e.getCause() != null ? e.getCause() : e);
      return error;
    }

    /**
     * T is inferred as RuntimeException at each throw site, so callers need no throws clause. The
     * unchecked cast is erased, so the original throwable is thrown unchanged and the declared
     * return value is never produced.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
