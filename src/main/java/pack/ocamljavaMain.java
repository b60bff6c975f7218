/*
 * Starts a program compiled to the JVM by building a native runner and initializing every linked
 * module in a fixed order. The static entry methods main, mainWithReturn and mainScripting each
 * build a runner from the bundled "ocamljava.parameters" resource, the arguments and a set of
 * streams. Each then registers the same twelve predefined exception names and starts the runner.
 * The runner's moduleMain hook calls each module's entry() in turn, keeping the latest return
 * value in the inherited result field and bumping a counter after each module. The copy
 * constructor and copy() let the runner base class duplicate an instance.
 */
package pack;

import java.io.InputStream;
import java.io.PrintStream;

import org.ocamljava.runtime.annotations.markers.EntryPoint;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.OCamlJavaException;
import org.ocamljava.runtime.parameters.NativeParameters;
import org.ocamljava.runtime.values.Value;

/**
 * The linkedClasses list names the same modules, in the same order, as the entry() calls in
 * moduleMain. A module added or removed must be changed in both places at the same position so
 * that the two stay in step.
 */
@SuppressWarnings("all")
@EntryPoint(standalone = true, linkedClasses = { "ocaml.stdlib.Pervasives", "ocaml.stdlib.Array", "ocaml.stdlib.List", "ocaml.stdlib.Char", "ocaml.stdlib.String", "ocaml.stdlib.Sys", "ocaml.stdlib.Sort", "ocaml.stdlib.Marshal", "ocaml.stdlib.Obj", "ocaml.stdlib.Int32", "ocaml.stdlib.Int64", "ocaml.stdlib.Nativeint", "ocaml.stdlib.Lexing", "ocaml.stdlib.Parsing", "ocaml.stdlib.Set", "ocaml.stdlib.Map", "ocaml.stdlib.Stack", "ocaml.stdlib.Queue", "ocaml.stdlib.CamlinternalLazy", "ocaml.stdlib.Lazy", "ocaml.stdlib.Stream", "ocaml.stdlib.Buffer", "ocaml.stdlib.Printf", "ocaml.stdlib.Arg", "ocaml.stdlib.Printexc", "ocaml.stdlib.Gc", "ocaml.stdlib.Digest", "ocaml.stdlib.Random", "ocaml.stdlib.Hashtbl", "ocaml.stdlib.Format", "ocaml.stdlib.Scanf", "ocaml.stdlib.Callback", "ocaml.stdlib.CamlinternalOO", "ocaml.stdlib.Oo", "ocaml.stdlib.CamlinternalMod", "ocaml.stdlib.Genlex", "ocaml.stdlib.Weak", "ocaml.stdlib.Filename", "ocaml.stdlib.Complex", "ocaml.stdlib.ArrayLabels", "ocaml.stdlib.ListLabels", "ocaml.stdlib.StringLabels", "ocaml.stdlib.MoreLabels", "ocaml.stdlib.StdLabels", "ocaml.otherlibs.unix.Unix", "ocaml.otherlibs.unix.UnixLabels", "ocaml.compilers.Misc", "ocaml.compilers.Config", "ocaml.compilers.Tbl", "ocaml.compilers.Clflags", "ocaml.compilers.Consistbl", "ocaml.compilers.Warnings", "ocaml.compilers.Location", "ocaml.compilers.Longident", "ocaml.compilers.Ident", "ocaml.compilers.Path", "ocaml.compilers.Types", "ocaml.compilers.Btype", "ocaml.compilers.Primitive", "ocaml.compilers.Typedtree", "ocaml.compilers.Subst", "ocaml.compilers.Predef", "ocaml.compilers.Datarepr", "ocaml.compilers.Cmi_format", "ocaml.compilers.Env", "ocaml.compilers.Oprint", "ocaml.compilers.Ctype", "ocaml.compilers.Printtyp", "ocaml.compilers.Mtype", "ocaml.compilers.Runtimedef", "ocaml.compilers.Bytesections", "ocaml.compilers.Dll", "ocaml.compilers.Meta", "ocaml.compilers.Symtable", "ocaml.compilers.Opcodes", "pack.Genprintval", "pack.Dynlink", "pack.Int64ops", "pack.Primitives", "pack.Unix_tools", "pack.Debugger_config", "pack.Envaux", "pack.Parameters", "pack.Lexer", "pack.Input_handling", "pack.Question", "pack.Debugcom", "pack.Exec", "pack.Source", "pack.Pos", "pack.Checkpoints", "pack.Events", "pack.Program_loading", "pack.Symbols", "pack.Breakpoints", "pack.Trap_barrier", "pack.History", "pack.Printval", "pack.Show_source", "pack.Time_travel", "pack.Program_management", "pack.Frames", "pack.Eval", "pack.Show_information", "pack.Loadprinter", "pack.Parser", "pack.Command_line", "pack.Main" })
public final class ocamljavaMain
    extends AbstractNativeRunner {

  // Private, so instances come only from the static entry methods and from copy(). The parameters
  // carry the arguments and streams that those methods chose.
  private ocamljavaMain(final NativeParameters parameters) {
    super(parameters);
  }

  // Hands the source runner to the base class, which decides what state the new instance takes
  // from it. This constructor is reached only through copy().
  private ocamljavaMain(final ocamljavaMain copy) {
    super(copy);
  }

  // Returns a new runner built from this one through the copy constructor, typed as the base
  // class.
  @Override
  public AbstractNativeRunner copy() {
    return new ocamljavaMain(this);
  }

  // Initializes every linked module in link order.
  @Override
  protected void moduleMain() {
    // Everything thrown by any entry() call, checked or not, goes through sneakyThrow unchanged,
    // so moduleMain needs no throws clause. Calls after the failing one do not run.
    try {
      // The order follows OCaml link order, with each module after those it depends on. The
      // standard library comes first, then the Unix library, then the compiler modules, then this
      // program's modules. Moving a call earlier than a module it depends on would let it
      // initialize against uninitialized globals.
      result =
          ocaml.stdlib.Pervasives.entry();
      // The counter goes up only after an entry() returns normally. If Sys.entry() throws, for
      // example, it has been incremented five times (Pervasives, Array, List, Char, String), and
      // Sys is not counted.
      incrGlobalsInited();
      result =
          ocaml.stdlib.Array.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.List.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Char.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.String.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Sys.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Sort.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Marshal.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Obj.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Int32.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Int64.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Nativeint.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Lexing.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Parsing.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Set.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Map.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Stack.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Queue.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.CamlinternalLazy.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Lazy.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Stream.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Buffer.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Printf.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Arg.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Printexc.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Gc.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Digest.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Random.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Hashtbl.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Format.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Scanf.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Callback.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.CamlinternalOO.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Oo.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.CamlinternalMod.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Genlex.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Weak.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Filename.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.Complex.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.ArrayLabels.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.ListLabels.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.StringLabels.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.MoreLabels.entry();
      incrGlobalsInited();
      result =
          ocaml.stdlib.StdLabels.entry();
      incrGlobalsInited();
      result =
          ocaml.otherlibs.unix.Unix.entry();
      incrGlobalsInited();
      result =
          ocaml.otherlibs.unix.UnixLabels.entry();
      incrGlobalsInited();
      // Compiler support modules start here; they depend on the standard library and Unix modules
      // above them.
      result =
          ocaml.compilers.Misc.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Config.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Tbl.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Clflags.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Consistbl.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Warnings.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Location.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Longident.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Ident.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Path.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Types.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Btype.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Primitive.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Typedtree.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Subst.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Predef.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Datarepr.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Cmi_format.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Env.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Oprint.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Ctype.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Printtyp.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Mtype.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Runtimedef.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Bytesections.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Dll.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Meta.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Symtable.entry();
      incrGlobalsInited();
      result =
          ocaml.compilers.Opcodes.entry();
      incrGlobalsInited();
      // This program's own modules start here, after every library and compiler module they may
      // use.
      result =
          pack.Genprintval.entry();
      incrGlobalsInited();
      result =
          pack.Dynlink.entry();
      incrGlobalsInited();
      result =
          pack.Int64ops.entry();
      incrGlobalsInited();
      result =
          pack.Primitives.entry();
      incrGlobalsInited();
      result =
          pack.Unix_tools.entry();
      incrGlobalsInited();
      result =
          pack.Debugger_config.entry();
      incrGlobalsInited();
      result =
          pack.Envaux.entry();
      incrGlobalsInited();
      result =
          pack.Parameters.entry();
      incrGlobalsInited();
      result =
          pack.Lexer.entry();
      incrGlobalsInited();
      result =
          pack.Input_handling.entry();
      incrGlobalsInited();
      result =
          pack.Question.entry();
      incrGlobalsInited();
      result =
          pack.Debugcom.entry();
      incrGlobalsInited();
      result =
          pack.Exec.entry();
      incrGlobalsInited();
      result =
          pack.Source.entry();
      incrGlobalsInited();
      result =
          pack.Pos.entry();
      incrGlobalsInited();
      result =
          pack.Checkpoints.entry();
      incrGlobalsInited();
      result =
          pack.Events.entry();
      incrGlobalsInited();
      result =
          pack.Program_loading.entry();
      incrGlobalsInited();
      result =
          pack.Symbols.entry();
      incrGlobalsInited();
      result =
          pack.Breakpoints.entry();
      incrGlobalsInited();
      result =
          pack.Trap_barrier.entry();
      incrGlobalsInited();
      result =
          pack.History.entry();
      incrGlobalsInited();
      result =
          pack.Printval.entry();
      incrGlobalsInited();
      result =
          pack.Show_source.entry();
      incrGlobalsInited();
      result =
          pack.Time_travel.entry();
      incrGlobalsInited();
      result =
          pack.Program_management.entry();
      incrGlobalsInited();
      result =
          pack.Frames.entry();
      incrGlobalsInited();
      result =
          pack.Eval.entry();
      incrGlobalsInited();
      result =
          pack.Show_information.entry();
      incrGlobalsInited();
      result =
          pack.Loadprinter.entry();
      incrGlobalsInited();
      result =
          pack.Parser.entry();
      incrGlobalsInited();
      result =
          pack.Command_line.entry();
      incrGlobalsInited();
      // Main runs last, so when every call succeeds, result is left holding the value returned by
      // Main.entry().
      result =
          pack.Main.entry();
      incrGlobalsInited();
    } catch (Throwable t) {
      // sneakyThrow never returns, because it throws its argument itself; its RuntimeException
      // return type only lets this line be written as a throw statement.
      throw sneakyThrow(t);
    }
  }

  // Uses the process's standard input, output and error streams. It returns the runner after
  // execute() finishes so that the caller can inspect it; main ignores that return value.
  public static ocamljavaMain mainWithReturn(final String[] args)
      throws OCamlJavaException {
    // getResourceAsStream resolves "ocamljava.parameters" relative to this class's package. The
    // false flag and the jar name are passed on to fromStream unchanged.
    final ocamljavaMain main =
        new ocamljavaMain(
            org.ocamljava.runtime.annotations.parameters.Parameters.fromStream(
                ocamljavaMain.class
                    .getResourceAsStream("ocamljava.parameters"), args, System.in,
                System.out, System.err, false, "ocamldebug.jar",
                ocamljavaMain.class));
    // Registration happens before execute() so that the names are known while modules initialize.
    // mainScripting registers the same twelve names in the same order, and the two lists must be
    // kept in step.
    main.registerPredefinedException("Out_of_memory");
    main.registerPredefinedException("Sys_error");
    main.registerPredefinedException("Failure");
    main.registerPredefinedException("Invalid_argument");
    main.registerPredefinedException("End_of_file");
    main.registerPredefinedException("Division_by_zero");
    main.registerPredefinedException("Not_found");
    main.registerPredefinedException("Match_failure");
    main.registerPredefinedException("Stack_overflow");
    main.registerPredefinedException("Sys_blocked_io");
    main.registerPredefinedException("Assert_failure");
    main.registerPredefinedException("Undefined_recursive_module");
    // Runs the program under the parameters built above. Failures surface as the
    // OCamlJavaException that this method declares.
    main.execute();
    return main;
  }

  // Embedding entry point: the caller supplies the input, output and error streams instead of
  // System.in, System.out and System.err. The raw Map of bindings is handed to the runner at
  // execution, and the runner's result is returned instead of the runner itself.
  public static Value mainScripting(final String[] args, final java.util.Map bindings,
      final InputStream input, final PrintStream output, final PrintStream error)
      throws OCamlJavaException {
    // Built the same way as in mainWithReturn, except for the caller-supplied streams.
    final AbstractNativeRunner runner =
        new ocamljavaMain(
            org.ocamljava.runtime.annotations.parameters.Parameters.fromStream(
                ocamljavaMain.class
                    .getResourceAsStream("ocamljava.parameters"), args, input, output,
                error, false, "ocamldebug.jar", ocamljavaMain.class));
    runner.registerPredefinedException("Out_of_memory");
    runner.registerPredefinedException("Sys_error");
    runner.registerPredefinedException("Failure");
    runner.registerPredefinedException("Invalid_argument");
    runner.registerPredefinedException("End_of_file");
    runner.registerPredefinedException("Division_by_zero");
    runner.registerPredefinedException("Not_found");
    runner.registerPredefinedException("Match_failure");
    runner.registerPredefinedException("Stack_overflow");
    runner.registerPredefinedException("Sys_blocked_io");
    runner.registerPredefinedException("Assert_failure");
    runner.registerPredefinedException("Undefined_recursive_module");
    // Uses executeWithBindings rather than execute so that the caller's bindings reach the run.
    // Like execute, it comes after exception registration.
    runner.executeWithBindings(bindings);
    // Returns the value the runner reports as its result once execution completes.
    return runner.getResult();
  }

  // Command-line entry; the runner returned by mainWithReturn is discarded.
  public static void main(final String[] args)
      throws OCamlJavaException {
    mainWithReturn(args);
  }

  // Rethrows any throwable without having to declare it.
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
      throws T {
    // The cast to T is erased, so no check happens at run time and the original throwable is
    // rethrown as it is. The caller lets T be inferred as an unchecked type, so checked exceptions
    // pass without being declared. The method never returns normally.
    throw (T)thrown;
  }

}
