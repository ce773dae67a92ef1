/*
 * Evaluates Lisp source strings with NorreZaInterpreter.Eval and compares String.valueOf of the
 * value of the last expression, which prints true as "true", false as "()" and a dotted pair as
 * "(a , b)". Each test gets a fresh interpreter from setUp. Some tests also call REnvironment and
 * the RPair reader directly. The static helpers write, out and compileHello are shared with
 * NorreZaConsoleTest.
 */
package NorreZa;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NorreZaInterpreterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NorreZaInterpreter lisp;

    @Before
    public void setUp() throws Exception {
        // The class loader starts with the working directory as its only URL; path adds more.
        URL[] urls = { new File(System.getProperty("user.dir")).toURI().toURL() };
        lisp = new NorreZaInterpreter(new NorreZaJava(new RClassLoader(urls)));
    }

    private String eval(String expressions) {
        // String.valueOf turns a null result into "null", which some assertions expect.
        return String.valueOf(lisp.Eval(expressions));
    }

    static File write(File file, String text) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
        return file;
    }

    /** What standard output shows while r runs. */
    static String out(Runnable r) {
        // Standard output is swapped for an auto-flushing buffer and restored in finally, even
        // when r throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /** Compiles public class Hello (toString "Hello world") into dir. */
    static void compileHello(File dir) throws Exception {
        File source = write(new File(dir, "Hello.java"),
            "public class Hello { public String toString() { return \"Hello world\"; } }");
        // Exit code 0 means the compile succeeded; with no -d option, Hello.class lands next to
        // its source in dir. getSystemJavaCompiler gives null when no compiler is available.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
    }

    @Test
    public void mainPrintsTheValueOfItsArguments() {
        // Split over three arguments, the text is still read as one expression.
        assertEquals("a", out(() -> NorreZaInterpreter.main(new String[] { "(car", "'(a", "b))" })).trim());
    }

    @Test
    public void coreForms() {
        assertEquals("a", eval("(car '(a b))"));
        assertEquals("(b)", eval("(cdr '(a b))"));
        assertEquals("(a b c)", eval("(cons a '(b c))"));
        assertEquals("(a , b)", eval("(cons a b)"));
        assertEquals("true", eval("(atom? a)"));
        assertEquals("()", eval("(atom? '(a))"));
        assertEquals("true", eval("(eq? a a)"));
        assertEquals("()", eval("(eq? a b)"));
        assertEquals("(a b)", eval("(def l '(a b)) l"));
        assertEquals("b", eval("(eval '(car (cdr l)))"));
        assertEquals("null", eval("(undefined a)"));
    }

    @Test
    public void setFromALambdaChangesTheOuterBindingUnlessAParameterShadowsIt() {
        assertEquals("5", eval("(def n 1) ((lambda (y) (set! n y)) 5) n"));
        // The parameter n shadows the outer n, so set! changes only the parameter, and the outer n
        // keeps the 5 from the line before, in the same interpreter.
        assertEquals("5", eval("((lambda (n) (set! n 7)) 3) n"));
    }

    @Test
    public void condTakesTheFirstTrueClause() {
        assertEquals("y", eval("(cond ((eq? a b) x) ((eq? a a) y) ((eq? b b) z))"));
        assertEquals("null", eval("(cond ((eq? a b) x))"));
        // n is (a), so mark ran exactly once: the true clause's test is not evaluated a second
        // time for its result.
        assertEquals("(a)", eval("(def n ()) (def mark (lambda () (set! n (cons a n)) (eq? a a))) (cond ((mark) n))"));
    }

    @Test
    public void lambdaKeepsItsClosureAndRhoEvaluatesWhatItBuilds() {
        eval("(def adder (lambda (x) (lambda (y) (cons x y)))) (def add1 (adder 1))");
        // add1 keeps the x of 1 from when it was created, even after x is defined as 9 at the top.
        assertEquals("(1 , 2)", eval("(def x 9) (add1 2)"));
        // rho gets the unevaluated form (first '(a b)) and builds (car '(a b)) from its cdr, and
        // that result is then evaluated to a.
        assertEquals("a", eval("(def first (rho m (lambda (f) (cons 'car (cdr f))))) (first '(a b))"));
    }

    @Test
    public void javaForms() {
        assertEquals("", eval("(new java.lang.StringBuffer)"));
        assertEquals("abc", eval("(new java.lang.StringBuffer abc)"));
        assertEquals("null", eval("(new no.such.Class)"));
        // The argument is given as a pair of its type and its value.
        assertEquals("ff", eval("(method java.lang.Integer toHexString (cons int 255))"));
        assertEquals("ABC", eval("(method abc toUpperCase)"));
        assertEquals("13", eval("(def p (new java.awt.Point)) (field p x 13) (field p x)"));
        assertEquals("[1, 2, 3]", Arrays.toString((int[]) lisp.Eval("(array int 1 2 3)")));
        assertEquals("hello world", eval("(string hello world)"));
    }

    @Test
    public void pathReachesCompiledClassesAndLoadEvaluatesAFile() throws Exception {
        File dir = tmp.newFolder("classes");
        compileHello(dir);
        eval("(path " + dir.toURI().toURL() + ")");
        assertEquals("Hello world", eval("(new Hello)"));
        File code = write(new File(dir, "code.lisp"), "(def loaded (car '(a b)))\n; the end\n");
        // The file's trailing comment adds no value, so load returns the result of its def.
        assertEquals("a", eval("(load " + code.toURI().toURL() + ")"));
        assertEquals("a", eval("loaded"));
    }

    @Test
    public void environmentLooksUpThroughExtendAndSetsUnboundNamesInTheFirstFrame() {
        REnvironment top = new REnvironment(new RFrame());
        top.define("x", "1");
        REnvironment inner = top.extend(new RFrame("y", "2"));
        assertEquals("1", inner.lookup("x"));
        assertEquals("2", inner.lookup("y"));
        assertNull(top.lookup("y"));
        assertEquals("({y=2} {x=1})", inner.toString());
        // z is unbound anywhere, so set binds it in inner's first frame only, and top never sees
        // it.
        inner.set("z", "3");
        assertEquals("3", inner.lookup("z"));
        assertNull(top.lookup("z"));
        inner.define("x", "4");
        assertEquals("1", top.lookup("x"));
        // Three distinct names, y, z and x; x is counted once although both frames bind it.
        assertEquals(3, inner.keys().length);
        top.define("p", new java.awt.Point());
        // A Point is an instance of Point2D, but its exact class is not, so only the inexact
        // search finds p.
        assertArrayEquals(new Object[] { "p" }, top.keys(java.awt.geom.Point2D.class, false));
        assertEquals(0, top.keys(java.awt.geom.Point2D.class, true).length);
    }

    @Test
    public void readerTakesQuotesCommentsAndDottedPairs() {
        Object[] exps = RPair.Tokenize("'a ; a comment\n(a , b) ");
        assertEquals(2, exps.length);
        assertEquals("(quote a)", exps[0].toString());
        assertEquals("(a , b)", exps[1].toString());
        // isList gives -1 for a dotted pair, the element count for a proper list, and 0 for the
        // empty list.
        assertEquals(-1, RPair.isList(exps[1]));
        assertEquals(2, RPair.isList(RPair.tokenize("(a b)")));
        assertEquals(0, RPair.isList(RPair.tokenize("()")));
    }
}
