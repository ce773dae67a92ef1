/*
 * Window that collects class names, either from .class files in the working directory or from a
 * chosen jar or directory. It loads each name through the shared RClassLoader and builds a tree
 * with one node per class. Each class node has an Array branch plus Fields, Constructors and
 * Methods branches. Selecting a leaf stores its user object, and getSelectedObject returns it.
 * Button events go to the supplied listener, or to the window itself when there is none.
 */
package NorreZa;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * With no listener the window acts as a standalone program: closing it or finding no classes ends
 * the JVM.
 */
public class RClassTree extends JFrame implements ActionListener, TreeSelectionListener {

  private JTree tree;
  /**
   * Receives the OK and Name button events when non-null.
   */
  private ActionListener callingObject;
  /**
   * User object of the most recently selected leaf.
   */
  private Object ob;
  private RClassLoader loader;
  /**
   * Root of the scanned classes; set by getClasses before the tree root is labelled with it.
   */
  File cd;
  /**
   * Holds class names while a chosen directory or jar is scanned.
   */
  private Vector vector;

  public RClassTree(ActionListener al, boolean jarfile, RClassLoader rcl) {
    super("Class Tree");
    loader = rcl;
    Container c = getContentPane();
    c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
    callingObject = al;
    if (al == null) {
      setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    } else {
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Classes");
    tree = new JTree(root);
    tree.addTreeSelectionListener(this);
    JToolBar t = new JToolBar();
    // The OK button carries this frame as its object, so a listener that receives its event can
    // get back to getSelectedObject.
    RButton b = new RButton("OK", this);
    if (al == null) {
      b.addActionListener(this);
    } else {
      b.addActionListener(al);
    }
    t.add(b);
    getRootPane().setDefaultButton(b);
    JButton nameButton = new JButton("Name");
    if (al == null) {
      nameButton.addActionListener(this);
    } else {
      nameButton.addActionListener(al);
    }
    t.add(nameButton);
    c.add(t);
    JScrollPane s = new JScrollPane(tree);
    s.setPreferredSize(new Dimension(200, 200));

    // Must run before cd is read below, because this call sets it.
    String[] classes = getClasses(jarfile);
    // When classes are empty or null, a caller-owned window is disposed and construction returns
    // early.
    if (classes == null || classes.length == 0) {
      if (al != null) {
        dispose();
        return;
      } else {
        System.exit(0);
      }
    }
    try {
      root.setUserObject(cd.getAbsolutePath());
      DefaultMutableTreeNode node = null;
      DefaultMutableTreeNode node1 = null;
      DefaultMutableTreeNode node2 = null;
      for (int i = 0; i < classes.length; i++) {
        Class myType = null;
        try {
          // A NoClassDefFoundError skips only this class; any other failure reaches the outer
          // catch, which ends the loop, but the frame is still shown.
          myType = loader.loadClass(classes[i]);
        } catch (NoClassDefFoundError err) {

          System.err.println("Class " + err.getMessage() + " not loadable!");
          continue;
        }
        node = new DefaultMutableTreeNode(classes[i]);
        root.add(node);
        node1 = new DefaultMutableTreeNode("Array");
        node.add(node1);
        // The leaf is a one-element array of the loaded type, so for a class Foo it holds a Foo[1]
        // whose single slot is null.
        node1.add(new DefaultMutableTreeNode(Array.newInstance(myType, 1)));
        Field[] farray = myType.getFields();
        if (farray.length > 0) {
          node2 = new DefaultMutableTreeNode("Fields");
          node.add(node2);
          for (int j = 0; j < farray.length; j++) {
            node2.add(new DefaultMutableTreeNode(farray[j]));
          }
        }

        Constructor[] carray = myType.getConstructors();
        if (carray.length > 0) {
          node2 = new DefaultMutableTreeNode("Constructors");
          node.add(node2);
          for (int j = 0; j < carray.length; j++) {
            node2.add(new DefaultMutableTreeNode(carray[j]));

          }
        }

        Method[] marray = myType.getMethods();
        if (marray.length > 0) {
          node2 = new DefaultMutableTreeNode("Methods");
          node.add(node2);
          for (int j = 0; j < marray.length; j++) {
            node2.add(new DefaultMutableTreeNode(marray[j]));

          }
        }
      }
    } catch (Throwable err) {
      System.err.println(err);
    }
    c.add(s);
    setVisible(true);
    pack();
    show();
  }

  public RClassTree(boolean jarfile, RClassLoader rcl) {
    this(null, jarfile, rcl);
  }

  public RClassTree(ActionListener al, RClassLoader rcl) {
    this(al, true, rcl);
  }

  public RClassTree(RClassLoader rcl) {
    this(null, true, rcl);
  }

  public Object getSelectedObject() {
    return ob;
  }

  /**
   * Adds the working directory to the loader, so names in the default package resolve. It turns
   * each .class file name into a class name, so "Foo.class" becomes "Foo". If the directory
   * listing fails, it returns an empty array.
   */
  private String[] getClasses() {
    cd = new File(System.getProperty("user.dir"));
    try {
      loader.addURL(cd.toURL());
    } catch (MalformedURLException err) {
      System.err.println(err);
    }
    FilenameFilter filter = new RExtFilter(".class");
    String[] file = cd.list(filter);
    int len = 0;
    if (file == null) {
      len = 0;
    } else {
      len = file.length;
    }
    String[] res = new String[len];
    for (int i = 0; i < len; i++) {
      String name = file[i];
      name = name.substring(0, name.lastIndexOf('.'));
      res[i] = name;
    }
    return res;
  }

  /**
   * Returns null when the chooser is cancelled. It also returns null when the scan fails before
   * the result is built.
   */
  private String[] getClasses(boolean jarfile) {
    String[] res = null;
    if (!jarfile) {
      return getClasses();
    }
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    chooser.setFileFilter(new RExtFilter(".jar"));
    chooser.setSelectedFile(new File(System.getProperty("user.dir")));
    int retval = chooser.showOpenDialog(null);
    if (retval == JFileChooser.APPROVE_OPTION) {
      cd = chooser.getSelectedFile();
      try {
        loader.addURL(cd.toURL());
        System.err.println(cd.toURL().toString());
        vector = new Vector();
        if (cd.isDirectory()) {
          // Directory names start with an empty prefix, so classes directly inside the chosen
          // directory get no package.
          getAllClasses("", cd);
        } else {
          getAllJarClasses(new JarFile(cd));
        }
        Object[] obs = vector.toArray();
        res = new String[obs.length];
        for (int i = 0; i < obs.length; i++) {
          res[i] = (String) obs[i];
        }
      } catch (Throwable err) {
        System.err.println(err);
      }
      return res;
    }
    return null;
  }

  /**
   * Walks the directory tree recursively, adding each directory name plus a dot to the prefix. A
   * file at a/b/C.class under the chosen directory becomes "a.b.C". The extension match is
   * case-sensitive.
   */
  private void getAllClasses(String head, File dir) {
    File[] directory = dir.listFiles();
    for (int i = 0; i < directory.length; i++) {
      String n = directory[i].getName();
      if (directory[i].isDirectory()) {
        getAllClasses(head + n + ".", directory[i]);
      } else if (n.lastIndexOf('.') >= 0 && n.substring(n.lastIndexOf('.')).equals(".class")) {
        n = n.substring(0, n.lastIndexOf('.'));
        vector.add(head + n);
      }
    }
  }

  private void getAllJarClasses(JarFile file) {
    Enumeration e = file.entries();
    JarEntry ent = null;
    String name = null;
    while (e.hasMoreElements()) {
      ent = (JarEntry) e.nextElement();
      name = ent.getName();
      if (!ent.isDirectory() && name.lastIndexOf('.') >= 0 && name.substring(name.lastIndexOf('.')).equals(".class")) {
        // Turns entry paths into binary names, so "com/x/Y.class" becomes "com.x.Y".
        name = name.substring(0, name.lastIndexOf('.')).replace('/', '.');
        vector.add(name);
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    String com = e.getActionCommand();
    if ("OK".equals(com)) {
      // Prints the user object of the last selected leaf.
      System.out.println(ob.toString());
    } else if ("Name".equals(com)) {
      System.out.println("Name");
    } else {
      System.err.println("ERROR: Action " + com + " no implemented!");
    }
  }

  public void valueChanged(TreeSelectionEvent e) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

    if (node == null) {
      return;
    }
    Object o = node.getUserObject();
    // Selecting an inner node keeps the earlier leaf selection.
    if (node.isLeaf()) {
      ob = o;
    }
  }

  public static void main(String[] args) {
    boolean jarfile = true;
    // Only the exact argument "false" switches to scanning the working directory; anything else
    // opens the chooser.
    if (args.length > 0 && args[0].equals("false")) {
      jarfile = false;
    }
    URL[] urls = new URL[1];
    File f = new File(System.getProperty("user.dir"));
    try {
      urls[0] = f.toURL();
    } catch (MalformedURLException e) {
    }
    RClassLoader rcl = new RClassLoader(urls);

    new RClassTree(jarfile, rcl);
  }
}//class RClassTree
