/*
 * Drives a NorreZaConsole by firing ActionEvents with its menu command strings at actionPerformed,
 * then checks the transcript in its text area and the bindings in its interpreter. A modal dialog
 * blocks the thread that opened it, so a test calls answerNextDialog first: a daemon thread waits
 * for the dialog and answers it on the event thread. Each test gets a fresh console in setUp, and
 * tearDown disposes every window. The helpers write, out and compileHello come from
 * NorreZaInterpreterTest. Close is tested in a separate JVM, where quit must end the whole process
 * with exit code 0.
 */
package NorreZa;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static NorreZa.NorreZaInterpreterTest.out;
import static NorreZa.NorreZaInterpreterTest.write;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console under the display; Close runs in a child process, dialogs are answered by answerNextDialog. */
public class NorreZaConsoleTest {

    /**
     * Gives each test its own folder for logs, Lisp files and the compiled Hello class.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NorreZaConsole console;

    /** The message of the last JOptionPane that answerNextDialog answered. */
    private static volatile Object dialogMessage;

    @Before
    public void setUp() {
        // A new console per test, so the transcript and the bindings start empty;
        // nameBindsTheLastResultAndUnnameRemovesIt relies on that when it expects "".
        console = new NorreZaConsole("NorreZa test");
    }

    @After
    public void tearDown() {
        // Disposes every window, including keyboards, class trees and leftover dialogs, so a later
        // answerNextDialog or typeIntoKeyboard cannot pick up a window from an earlier test.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    private String text() {
        return console.textArea.getText();
    }

    private void act(Object source, String command) {
        // The source matters: "Line" reads its expression from an RButton source, while the other
        // commands are sent with the console as source.
        console.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
    }

    /**
     * Depth-first search that returns the first component of the type, checking each child before
     * its descendants; returns null when there is none.
     */
    private static Component find(Container c, Class type) {
        for (Component child : c.getComponents()) {
            Component found = type.isInstance(child) ? child
                : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * From another thread, answers the next modal dialog: its JFileChooser gets the file answer,
     * else its JOptionPane gets the input answer (none for a message) and OK.
     */
    private static void answerNextDialog(final Object answer) {
        Thread t = new Thread(() -> {
            JDialog showing = null;
            // Polls every 50 ms until a JDialog is showing; if several are showing, the last one
            // in getWindows order is taken. An interrupt ends the thread without answering.
            while (showing == null) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        showing = (JDialog) w;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            final Container c = showing.getContentPane();
            // The components are touched only on the event dispatch thread; approving the chooser
            // or setting the pane's value closes the modal dialog, and the act call blocked on it
            // then returns.
            SwingUtilities.invokeLater(() -> {
                JFileChooser chooser = (JFileChooser) find(c, JFileChooser.class);
                if (chooser != null) {
                    // With a chooser, the answer has to be a File, or the cast fails.
                    chooser.setSelectedFile((File) answer);
                    chooser.approveSelection();
                } else {
                    JOptionPane pane = (JOptionPane) find(c, JOptionPane.class);
                    // Kept so a test can check what a message dialog said; the field is volatile
                    // because it is written on the event thread and read on the test thread.
                    dialogMessage = pane.getMessage();
                    // A null answer is used for plain message dialogs, which take only OK.
                    if (answer != null) {
                        pane.setInputValue(answer);
                    }
                    pane.setValue(JOptionPane.OK_OPTION);
                }
            });
        });
        // Daemon, so a thread still polling for a dialog that never appears cannot keep the JVM
        // alive.
        t.setDaemon(true);
        t.start();
    }

    /** A class tree of the .class files of a folder holding Hello.class, Hello's constructor selected. */
    private RClassTree helloTree(ActionListener al) throws Exception {
        File dir = tmp.newFolder("classes");
        NorreZaInterpreterTest.compileHello(dir);
        String userDir = System.getProperty("user.dir");
        // The tree is built while user.dir names the folder that holds Hello.class; the finally
        // block restores the old value even if construction throws.
        System.setProperty("user.dir", dir.getPath());
        RClassTree tree;
        try {
            tree = new RClassTree(al, false, new RClassLoader(new URL[0]));
        } finally {
            System.setProperty("user.dir", userDir);
        }
        JTree jtree = (JTree) find(tree.getContentPane(), JTree.class);
        // Walks the tree depth first and stops at the first node whose user object is a
        // Constructor; if no node has one, nextElement throws.
        Enumeration e = ((DefaultMutableTreeNode) jtree.getModel().getRoot()).depthFirstEnumeration();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
        while (!(node.getUserObject() instanceof Constructor)) {
            node = (DefaultMutableTreeNode) e.nextElement();
        }
        // With the constructor selected, the tree's default button acts on Hello().
        jtree.setSelectionPath(new TreePath(node.getPath()));
        return tree;
    }

    /** Types text, then Enter, into the showing keyboard. */
    private static void typeIntoKeyboard(String text) {
        JTextArea ta = null;
        for (Window w : Window.getWindows()) {
            // The keyboard window is recognised by its title; if none is showing, ta stays null
            // and setText throws.
            if (w.isShowing() && w instanceof JFrame && "Lisp from Keyboard".equals(((JFrame) w).getTitle())) {
                ta = (JTextArea) find((JFrame) w, JTextArea.class);
            }
        }
        ta.setText(text + "\n");
        ta.setCaretPosition(ta.getText().length());
        // The caret is moved to the end first, then a typed newline is dispatched straight to the
        // text area in place of a real keystroke.
        ta.dispatchEvent(new KeyEvent(ta, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
    }

    @Test
    public void initLispBindsTrueAndFalse() {
        String url = getClass().getClassLoader().getResource("NorreZa/NorreZa.lisp").toString();
        // The test is skipped, not failed, unless tokenizing the resource URL gives back the same
        // string.
        assumeTrue("the reader splits " + url, url.equals(RPair.tokenize(url)));
        console.initLisp();
        assertEquals("y", console.lisp.eval("(cond ((eq? a b) x) (t y))"));
        // The false result of eq? must equal the value of nil.
        assertEquals(console.lisp.eval("nil"), console.lisp.eval("(eq? a b)"));
    }

    @Test
    public void loadReplaysTheLog() throws Exception {
        // Replay format: "<>" lines are notes and "<<" lines are expressions; the assertion
        // expects each replayed result to be written back as a "><" line, unlike the ">>" of live
        // evaluation.
        File log = write(tmp.newFile("replay.log"), "<> a log\n<< (def l '(a b c))\n<< (cdr l)\n");
        console.setLogFile(log.getPath());
        act(console, "Load");
        assertTrue(text(), text().contains("<> a log\n<< (def l '(a b c))\n>< (a b c)\n<< (cdr l)\n>< (b c)\n"));
        // @ holds the last result, here that of (cdr l).
        assertEquals("(b c)", console.lisp.ENV.lookup("@").toString());
    }

    @Test
    public void lineEvaluatesTheExpressionOfItsButton() {
        act(new RButton("Line", "(car '(a b))"), "Line");
        assertTrue(text(), text().endsWith("<< (car '(a b))\n>> a\n"));
        assertEquals("a", console.lisp.ENV.lookup("@"));
    }

    @Test
    public void listWritesTheNames() {
        console.lisp.eval("(def l '(a b))");
        act(console, "List");
        assertTrue(text(), text().contains("<< names in ({l=(a b)})\n>> >> NorreZa.RPair l = (a b)\n"));
    }

    @Test
    public void copyPutsTheSelectionOnTheClipboard() throws Exception {
        // writeln appends a newline, so the clipboard text ends with "\n".
        console.writeln("(a b)");
        console.textArea.selectAll();
        act(console, "Copy");
        assertEquals("(a b)\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void sessionReadsStandardInputUntilQuitOrItsEnd() {
        InputStream in = System.in;
        // One input ends with quit and the other simply runs out; both must end the session with
        // the same line and leave the console frame visible.
        for (String input : new String[] {"(car '(a b))\nquit\n", "(car '(a b))\n"}) {
            console.textArea.setText("");
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            try {
                act(console, "Session");
            } finally {
                // System.in is restored even if the session throws, so later tests read the real
                // input.
                System.setIn(in);
            }
            assertTrue(text(), text().contains("<< (car '(a b))\n>> a\n<> Session finished"));
            assertTrue(console.frame.isVisible());
        }
    }

    @Test
    public void manualIsStartedFromBesideTheConsole() throws Exception {
        act(console, "Manual");
        // Captures the path quoted after /MAX; the file is then opened with a slash put in front
        // of that path, and it must start with the PDF signature.
        Matcher m = Pattern.compile("<> Start \"/MAX\" \"(.*/NorreZa/NorreZaManE\\.pdf)\"\n").matcher(text());
        assertTrue(text(), m.find());
        assertTrue(new String(Files.readAllBytes(new File("/" + m.group(1)).toPath())).startsWith("%PDF"));
    }

    @Test
    public void keyboardSendsTheExpressionBeforeEnter() {
        act(console, "Keyboard");
        typeIntoKeyboard("(cdr '(a b))");
        assertTrue(text(), text().endsWith("<< (cdr '(a b))\n>> (b)\n"));
    }

    @Test
    public void keyboardFindsExpressionsAtTheCaret() {
        RKeyboard keyboard = new RKeyboard(console, "");
        String line = "(car '(a b))";
        // In "(car '(a b))", index 8 is the space after the inner a, so it sits two parentheses
        // deep; the smallest expression there is "'(a b)" with its quote, and the largest is the
        // whole line.
        assertEquals(2, RKeyboard.nesting(line, 8));
        assertEquals("'(a b)", RKeyboard.minExpression(line, 8));
        assertEquals(line, keyboard.maxExpression(line, 8));
        // oneLine drops the comment up to the line end and joins the two lines with a single
        // space.
        assertEquals("(car x)", RKeyboard.oneLine("(car ; the first\n x)"));
    }

    @Test
    public void treeOkRunsTheSelectedConstructor() throws Exception {
        RClassTree tree = helloTree(console);
        tree.getRootPane().getDefaultButton().doClick();
        assertTrue(text(), text().endsWith("<< (new 'Hello)\n>> Hello world\n"));

        // Passing a Field to executeObject must leave the transcript unchanged.
        console.executeObject(Point.class.getField("x"));
        assertTrue(text(), text().endsWith("<< (new 'Hello)\n>> Hello world\n"));
    }

    @Test
    public void saveToWritesTheLogOfWhatFollows() throws Exception {
        // The first Save to is answered with a folder instead of a file; the test only needs the
        // console to go on afterwards.
        answerNextDialog(tmp.getRoot());
        act(console, "Save to");
        File log = new File(tmp.getRoot(), "saved.log");
        answerNextDialog(log);
        act(console, "Save to");
        act(new RButton("Line", "(car '(a b))"), "Line");
        // Switching to a third file before saved.log is read; the test expects the Line's exchange
        // to be in saved.log by then.
        answerNextDialog(new File(tmp.getRoot(), "next.log"));
        act(console, "Save to");
        String saved = new String(Files.readAllBytes(log.toPath()));
        assertTrue(saved, saved.contains("<> Date: ") && saved.contains("<< (car '(a b))\n>> a\n"));
    }

    @Test
    public void loadFromReplaysTheChosenLog() throws Exception {
        File log = write(tmp.newFile("chosen.log"), "<< (cons a '(b))\n");
        answerNextDialog(log);
        act(console, "Load from");
        // After replaying the log, Load from also writes the absolute path it loaded.
        assertTrue(text(), text().contains(">< (a b)\n<> Loaded " + log.getAbsolutePath() + "\n"));
    }

    @Test
    public void quitInAReplayedLogClosesTheConsole() throws Exception {
        File log = write(tmp.newFile("quit.log"), "<< (car '(a b))\n<< quit\n");
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "NorreZa.NorreZaConsole", log.getPath())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        boolean ended = child.waitFor(60, TimeUnit.SECONDS);
        // Runs whether or not the child ended, so a console that hangs does not outlive the test.
        child.destroyForcibly();
        assertTrue("the console did not close", ended);
        assertEquals(0, child.exitValue());
    }

    @Test
    public void pathAddsTheChosenFolderToTheClassPath() throws Exception {
        File dir = tmp.newFolder("path");
        NorreZaInterpreterTest.compileHello(dir);
        answerNextDialog(dir);
        act(console, "Path");
        // Path writes a path command with a file: URL, and afterwards Hello can be created from
        // the new folder.
        assertTrue(text(), text().contains("<< (path file:"));
        assertEquals("Hello world", String.valueOf(console.lisp.eval("(new Hello)")));
    }

    @Test
    public void lispCodeLoadsTheChosenFile() throws Exception {
        File code = write(new File(tmp.newFolder("code"), "code.lisp"), "(def coded (car '(a b)))\n");
        // Same skip as in initLispBindsTrueAndFalse, here for the URI of the Lisp file.
        assumeTrue("the reader splits " + code, code.toURI().toString().equals(RPair.tokenize(code.toURI().toString())));
        answerNextDialog(code);
        act(console, "Lisp code");
        assertTrue(text(), text().contains("<< (load file:"));
        assertEquals("a", console.lisp.ENV.lookup("coded"));
    }

    @Test
    public void nameBindsTheLastResultAndUnnameRemovesIt() {
        answerNextDialog(null);
        act(console, "Name");
        // With no result yet, Name only shows a message and writes nothing to the transcript.
        assertEquals("null can not be named!", dialogMessage);
        assertEquals("", text());
        act(new RButton("Line", "(cons a b)"), "Line");
        answerNextDialog("pair");
        act(console, "Name");
        // Name binds the chosen name to @, and Unname writes (set! pair), after which the name
        // looks up as null.
        assertTrue(text(), text().endsWith("<< (def pair @)\n>> (a , b)\n"));
        assertEquals("(a , b)", console.lisp.ENV.lookup("pair").toString());
        answerNextDialog("pair");
        act(console, "Unname");
        assertTrue(text(), text().contains("<< (set! pair)\n"));
        assertNull(console.lisp.ENV.lookup("pair"));
    }

    @Test
    public void aboutWritesTheVersion() {
        answerNextDialog(null);
        act(console, "About NorreZa");
        // null dismisses the About message; the line also shows the interpreter's own toString.
        assertTrue(text(), text().endsWith("<> NorreZa 20040115 (" + console.lisp + ")\n"));
    }

    @Test
    public void classTreeAlonePrintsTheSelectedMember() throws Exception {
        RClassTree tree = helloTree(null);
        // Without a listener, the tree's default button prints the selected member to standard
        // output.
        assertEquals("public Hello()", out(() -> tree.getRootPane().getDefaultButton().doClick()).trim());
    }

    @Test
    public void keyboardAlonePrintsTheExpressionBeforeEnter() {
        new RKeyboard(null, "");
        // Without a console, the keyboard prints the expression to standard output instead of
        // evaluating it.
        assertEquals("(car '(a b))", out(() -> typeIntoKeyboard("(car '(a b))")).trim());
    }
}
