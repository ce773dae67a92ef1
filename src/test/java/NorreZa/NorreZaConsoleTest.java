package NorreZa;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console under the display; no test reaches Close, quit or a dialog. */
public class NorreZaConsoleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NorreZaConsole console;

    @Before
    public void setUp() {
        console = new NorreZaConsole("NorreZa test");
    }

    @After
    public void tearDown() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    private String text() {
        return console.textArea.getText();
    }

    private void act(Object source, String command) {
        console.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
    }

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

    @Test
    public void initLispBindsTrueAndFalse() {
        String url = getClass().getClassLoader().getResource("NorreZa/NorreZa.lisp").toString();
        assumeTrue("the reader splits " + url, url.equals(RPair.tokenize(url)));
        console.initLisp();
        assertEquals("y", console.lisp.eval("(cond ((eq? a b) x) (t y))"));
        assertEquals(console.lisp.eval("nil"), console.lisp.eval("(eq? a b)"));
    }

    @Test
    public void loadReplaysTheLog() throws Exception {
        File log = tmp.newFile("replay.log");
        FileWriter w = new FileWriter(log);
        w.write("<> a log\n<< (def l '(a b c))\n<< (cdr l)\n");
        w.close();
        console.setLogFile(log.getPath());
        act(console, "Load");
        assertTrue(text(), text().contains("<> a log\n<< (def l '(a b c))\n>< (a b c)\n<< (cdr l)\n>< (b c)\n"));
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
        console.writeln("(a b)");
        console.textArea.selectAll();
        act(console, "Copy");
        assertEquals("(a b)\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void sessionReadsStandardInputUntilQuit() {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("(car '(a b))\nquit\n".getBytes()));
        try {
            act(console, "Session");
        } finally {
            System.setIn(in);
        }
        assertTrue(text(), text().contains("<< (car '(a b))\n>> a\n<> Session finished"));
    }

    @Test
    public void manualIsStartedFromBesideTheConsole() throws Exception {
        act(console, "Manual");
        Matcher m = Pattern.compile("<> Start \"/MAX\" \"(.*/NorreZa/NorreZaManE\\.pdf)\"\n").matcher(text());
        assertTrue(text(), m.find());
        assertTrue(new String(Files.readAllBytes(new File("/" + m.group(1)).toPath())).startsWith("%PDF"));
    }

    @Test
    public void keyboardSendsTheExpressionBeforeEnter() {
        act(console, "Keyboard");
        JTextArea ta = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof JFrame && "Lisp from Keyboard".equals(((JFrame) w).getTitle())) {
                ta = (JTextArea) find((JFrame) w, JTextArea.class);
            }
        }
        ta.setText("(cdr '(a b))\n");
        ta.setCaretPosition(ta.getText().length());
        ta.dispatchEvent(new KeyEvent(ta, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
        assertTrue(text(), text().endsWith("<< (cdr '(a b))\n>> (b)\n"));
    }

    @Test
    public void keyboardFindsExpressionsAtTheCaret() {
        RKeyboard keyboard = new RKeyboard(console, "");
        String line = "(car '(a b))";
        assertEquals(2, RKeyboard.nesting(line, 8));
        assertEquals("'(a b)", RKeyboard.minExpression(line, 8));
        assertEquals(line, keyboard.maxExpression(line, 8));
        assertEquals("(car x)", RKeyboard.oneLine("(car ; the first\n x)"));
    }

    @Test
    public void treeOkRunsTheSelectedConstructor() throws Exception {
        File dir = tmp.newFolder("classes");
        NorreZaInterpreterTest.compileHello(dir);
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.getPath());
        RClassTree tree;
        try {
            tree = new RClassTree(console, false, new RClassLoader(new URL[0]));
        } finally {
            System.setProperty("user.dir", userDir);
        }
        JTree jtree = (JTree) find(tree.getContentPane(), JTree.class);
        Enumeration e = ((DefaultMutableTreeNode) jtree.getModel().getRoot()).depthFirstEnumeration();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
        while (!(node.getUserObject() instanceof Constructor)) {
            node = (DefaultMutableTreeNode) e.nextElement();
        }
        jtree.setSelectionPath(new TreePath(node.getPath()));
        tree.getRootPane().getDefaultButton().doClick();
        assertTrue(text(), text().endsWith("<< (new 'Hello)\n>> Hello world\n"));
    }
}
