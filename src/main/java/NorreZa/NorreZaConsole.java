package NorreZa;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Java class <code>NorreZaConsole</code>, 
 * for reading an evaluating LISP expressions<br>
 * interactively via keyboard or from a file,<br>
 * keeping the results in its own instances of <code>NorreZaInterpreter</code><br>
 * and <code>NorreZaJava</code>.
 * It creates a menu window and brings up its interactive console.<br>
 * 
 */
public class NorreZaConsole implements WindowListener, ActionListener 
{
	public NorreZaInterpreter lisp;
	private Object result;
	private String expression;
	private String logfilename = "NorreZa.log";
	private boolean logging = false;
	private PrintWriter outfile = null;
	private String version = "20040115";
	private RClassLoader rcl;
	// Graphical features
	JFrame frame;
	JTextArea textArea;
	JLabel statuslabel;
	Container contentPane;

/**
 * Constructs an instance of <code>NorreZaConsole</code> using 
 * a window.
 * @param args String with the label for the window.
 */
public NorreZaConsole( String args )
{
    // Create the interpreter
    URL[] u = new URL[1];
	// The ClassLoader has to have a root,  
    // the other paths will be registered later
	File cd = new File( System.getProperty("user.dir") );
	// The working directory is the class loader's first root. Other directories are added later
	// through rcl.addURL.
	try { u[0] = cd.toURL(); }
	catch(MalformedURLException ex) {} // Ignore
	rcl = new RClassLoader( u );
    lisp = new NorreZaInterpreter( new NorreZaJava( rcl ) );
    
	// Create the window
	frame = new JFrame( args );
	frame.addNotify();
	frame.addWindowListener( this );
	frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		// Founding content pane in frame
	contentPane = frame.getContentPane();
	contentPane.setLayout( new BoxLayout( contentPane, BoxLayout.Y_AXIS ));
        // create menu bar
    JMenuBar jmb = new JMenuBar();
        // create and populate File menu    
    JMenu jmFile = new JMenu( "File" );
    JMenuItem jTmi;
    jTmi = new JMenuItem( "Load" );
    jTmi.addActionListener( this );
    jmFile.add( jTmi );
    jTmi = new JMenuItem( "Load from" );
    jTmi.addActionListener( this );
    jmFile.add( jTmi );
    jTmi = new JMenuItem( "Save" );
    jTmi.addActionListener( this );
    jmFile.add( jTmi );
    jTmi = new JMenuItem( "Save to" );
    jTmi.addActionListener( this );
    jmFile.add( jTmi );
    jmFile.addSeparator();
    jTmi = new JMenuItem( "Tree" );
    jTmi.addActionListener( this );
    jmFile.add( jTmi );
    jTmi = new JMenuItem( "Keyboard" );
    jTmi.addActionListener( this );
    jmFile.add( jTmi );
    jTmi = new JMenuItem( "Session" );
    jTmi.addActionListener( this );
    jmFile.add( jTmi );
    jmFile.addSeparator();
    jTmi = new JMenuItem( "Close" );
    jTmi.addActionListener( this );
    jmFile.add( jTmi );
        // create and populate Edit menu    
    JMenu jmEdit = new JMenu( "Edit" );
    jTmi = new JMenuItem( "Cut" );
    // Cut and Paste start disabled because the text area is not editable.
    jTmi.setEnabled( false );
    jTmi.addActionListener( this );
    jmEdit.add( jTmi );
    jTmi = new JMenuItem( "Copy" );
    jTmi.addActionListener( this );
    jmEdit.add( jTmi );
    jTmi = new JMenuItem( "Paste" );
    jTmi.setEnabled( false );
    jTmi.addActionListener( this );
    jmEdit.add( jTmi );
        // create and populate Action menu    
    JMenu jmAction = new JMenu( "Action" );
    jTmi = new JMenuItem( "Path" );
    jTmi.addActionListener( this );
    jmAction.add( jTmi );
    jTmi = new JMenuItem( "Lisp code" );
    jTmi.addActionListener( this );
    jmAction.add( jTmi );
    jTmi = new JMenuItem( "Name" );
    jTmi.addActionListener( this );
    jmAction.add( jTmi );
    jTmi = new JMenuItem( "Unname" );
    jTmi.addActionListener( this );
    jmAction.add( jTmi );
    jTmi = new JMenuItem( "List" );
    jTmi.addActionListener( this );
    jmAction.add( jTmi );
        // create and populate Help menu    
    JMenu jmHelp = new JMenu( "Help" );
    jTmi = new JMenuItem( "Manual" );
    jTmi.addActionListener( this );
    jmHelp.add( jTmi );
    jTmi = new JMenuItem( "Spanish Manual" );
    jTmi.addActionListener( this );
    jmHelp.add( jTmi );
    jTmi = new JMenuItem( "Code" );
    jTmi.addActionListener( this );
    jmHelp.add( jTmi );
    jTmi = new JMenuItem( "About NorreZa" );
    jTmi.addActionListener( this );
    jmHelp.add( jTmi );
        // add menu barto frame    
    jmb.add( jmFile );
    jmb.add( jmEdit );
    jmb.add( jmAction );
    jmb.add( jmHelp );
	frame.setJMenuBar( jmb );	
    
	//
	// Add a text area for writing
	//
	textArea = new JTextArea( 15, 50 );
	textArea.setEditable( false );
	textArea.setLineWrap( false );
	// The int arguments widen to floats, so this is RGB 1.0, 1.0, 0.5, a pale yellow.
	textArea.setBackground( new Color( 1, 1, 0.5f ) );
	textArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
	contentPane.add( new JScrollPane( textArea, 
		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED ) );
	// 
	// Add a message status line
	//
	Box boxlabel = Box.createHorizontalBox();
	statuslabel = new JLabel( "Status: ");
	boxlabel.add( statuslabel );
	boxlabel.add( Box.createHorizontalGlue() );
	contentPane.add( boxlabel );

	frame.setVisible( true );
	frame.pack();
	frame.show();
}

/**
 * Loads NorreZa.lisp from the class path into the interpreter; any failure is only printed.
 */
public void initLisp()
{
	try
	{
		// Configure the lisp interpreter
		String rlisplisp = this.getClass().getClassLoader().getResource("NorreZa/NorreZa.lisp").toString();
		writeln( "<< (load "+rlisplisp+")" );
		lisp.eval( "(load "+rlisplisp+")" );
		System.out.println( "Init Lisp ["+lisp.counter(0)+"]" );
	}
	catch( Throwable ex ) { System.err.println( ex ); }
}

/**
 * Only changes the name used by the next Load or Save; an already open log is kept.
 */
public void setLogFile( String filename )
{
	logfilename = filename;
}
/** 
 * Reads a file and prints its contents.
 */
public void readFile( String filename )
throws IOException
{
	BufferedReader file;
	file = new BufferedReader( new FileReader( filename ) );
	String line = file.readLine();
	// A "<< quit" line stops the reading
	while( line != null && !"<< quit".equals(line) )
	{
		// Print the log file line
		textArea.append( line+"\n" );
		// Only lines starting with "<< " are evaluated, without that prefix. Lines such as ">> "
		// results or "<> " notes from a saved log are only shown, so replaying a log recomputes
		// every result.
		if( line.startsWith("<< ") )
		{
			// Evaluate the Lisp expression
			expression = line.substring(3);
			result = lisp.eval( expression );
			textArea.append( ">< "+resultToString()+"\n" );
			// Each result is bound to "@", so the next expression in the file can refer to the
			// previous result.
			lisp.ENV.define( "@", result );
		}
		line = file.readLine();
	}
	file.close();
	if( "<< quit".equals(line) ) closeAction();
}
/** 
 * Console like evaluation, reading LISP expressions 
 * from the keyboard.
 */
public void session()
throws IOException
{
	// The window stays hidden while standard input is read, and is shown again only when the
	// session ends normally.
	frame.hide();
	BufferedReader stdIn = 
		new BufferedReader( new InputStreamReader( System.in ) );
	String salida = "New session: "+new Date();
	System.out.println( ">> "+salida );
	writeln( ">> "+salida );
	System.out.println( "<>  To end the session, enter \"quit\"" );
	String lisp_exit	= "quit";
	System.out.print("<< ");
	expression = stdIn.readLine();
	// An empty or missing first line ends the session at once. Later, an empty line repeats the
	// previous expression and only end of input or "quit" ends the session.
	if( expression == null || expression.equals( "" )) expression = lisp_exit;
	while( ! lisp_exit.equals(expression) )
	{
		writeln( "<< "+expression );
		result = lisp.eval( expression );
		salida = resultToString();
		System.out.println( ">> "+salida );
		writeln( ">> "+salida );
		lisp.ENV.define( "@", result );
		String oexp = expression;
		System.out.print("<< ");
		expression = stdIn.readLine();
		if( expression == null ) expression = lisp_exit;
		else if( expression.equals( "" ))  expression = oexp;
	}
	writeln( "<> Session finished: "+new Date() );
	frame.show();
}
//
// Writing
//
/** 
 * Writes text in the console.
 */
public void write( String text ) 
{ 
	textArea.append( text ); 
	// Adds to the log whenever a log file is open, without a newline.
	if( outfile!= null ) outfile.print( text );
}
/** 
 * Writes a line in the console.
 */
public void writeln( String text ) 
{ 
	textArea.append( text + "\n" ); 
	// Only writes to the log after saveAction has opened a file and set logging.
	if( logging ) outfile.println( text );
}
/** 
 * Writes a new line in the console.
 */
public void writeln() { writeln( "" ); }

/**
 * Execution according to the class of <code>Obj</code>.
 */
public void executeObject( Object Obj )
{
	if( Obj == null ) return;
	Object[] values = null;
	Object obj = null;
	try
	{
		if( Obj.getClass() == 
			Class.forName("java.lang.reflect.Constructor") )
		{
			// Create the expression
			Constructor constru = (Constructor)Obj;
			expression = "(new '"+constru.getName();
			// Get the values
			values = getValues( constru.getParameterTypes() );
			expression += ")";
			// Show & store the expression
			writeln( "<< "+expression );
			// getValues returns null if any parameter dialog is cancelled, and then the
			// constructor is not called.
			if( values != null ) 
			{
				// Apply the constructor
				result = constru.newInstance( values );
				// Show & store the result
				writeln( ">> "+resultToString() );	
				lisp.ENV.define( "@", result );
			}
			else
				System.err.println("new "+Obj+" ERROR!");
		}
		else if( Obj.getClass() == 
			Class.forName("java.lang.reflect.Method") )
		{
			Method method = (Method)Obj;
			Class clase = method.getDeclaringClass();
			String key = null;
			// Create the expression
			if( Modifier.isStatic( method.getModifiers() ) )
			{
				expression = "(method '"+clase.getName();
				expression += " '"+method.getName();
				// Get the values
				values = getValues( method.getParameterTypes() );
				// create the expression
				expression += ")";
				// Show & store the expression
				writeln( "<< "+expression );
			}
			else
			{
				// Get the object (IT'S NOT STATIC)
				Object[] lista = lisp.ENV.keys( clase, false );
				// An instance method needs a receiver, which is chosen from the environment names
				// holding objects of its declaring class. With no such names or a cancelled
				// choice, values is null and only an error is printed.
				if( lista != null && lista.length > 0 )
				{
					key = (String)JOptionPane.showInputDialog
						( null, // frame,
						getName(clase), "Choose an object", 
						JOptionPane.QUESTION_MESSAGE, null, lista, 
						lista[0] );
				} 
				if( key != null ) 
				{
					obj = lisp.ENV.lookup( key );
					// Create the expression
					expression = "(method "+key+" '"+method.getName();
					// Get the values
					values = getValues( method.getParameterTypes() );
					// create the expression
					expression += ")";
					// Show & store the expression
					writeln( "<< "+expression );
				}
				else { values = null; obj = null; }
			}
			if( values != null ) 
			{
				// Apply the method
				result = method.invoke( obj, values );
				// invoke returns null for void methods, shown as "[null]". That null still
				// replaces "@".
				if( result == null ) writeln( ">> [null]" );
				else 
					writeln( ">> "+resultToString() );	
				lisp.ENV.define( "@", result );
			}
			else System.err.println( "run "+Obj+" ERROR!" );
		}
		else if( Obj.getClass().isArray() )
		{
			Class clase = Obj.getClass().getComponentType();
			// Create the expression
			expression = "(array '"+clase.getName();
			// Get the values
			Vector vv = new Vector();
			// Elements are collected until a value dialog is cancelled, so cancelling at once
			// gives an empty array and a null element cannot be entered.
			Object ooo = getValue( clase );
			while( ooo != null )
			{
				vv.add( ooo );
				ooo = getValue( clase );
			}
			// Create the expression
			expression += ")";
			// Show & store the expression
			writeln( "<< "+expression );
			Object[] aa = vv.toArray();
			int ll = aa.length;
			result = Array.newInstance( clase, ll );
			for( int i = 0; i < ll; i++ )
			{
				// Array.set unwraps boxed values when the component type is primitive.
				Array.set( result, i, aa[i] );
			}
			writeln( ">> "+resultToString() );
			lisp.ENV.define( "@", result );
		}
		else if( Obj.getClass() == 
			Class.forName("java.lang.reflect.Field") )
		{
			Field campo = (Field)Obj;
			Class clase = campo.getDeclaringClass();
			String objname = null;
			String key = null;
			// Get the object 
			if( Modifier.isStatic( campo.getModifiers() ) ) 
				objname = "'"+clase.getName();
			else 
			{
				Object[] lista = lisp.ENV.keys( clase, false );
				if( lista != null && lista.length > 0 )
					key = (String)JOptionPane.showInputDialog
						( null, // frame,
						getName(clase), "Choose an object", 
						JOptionPane.QUESTION_MESSAGE, null, lista, 
						lista[0] );
				if( key != null ) 
				{
					objname = key;
					obj = lisp.ENV.lookup( key );
				}
			}
			// Stays null for an instance field when no object of the declaring class is named or
			// the choice is cancelled.
			if( objname == null )
			{ System.err.println( "field "+Obj+" ERROR!" ); return; }
			// Get the value
			Object valor = campo.get( obj );
			Class tipo = campo.getType();
			// Final fields are only shown; other fields ask before a new value is read.
			if( Modifier.isFinal( campo.getModifiers() ) ) 
			{
				JOptionPane.showMessageDialog
					( null, // frame, 
					"Final value: "+prettyPrint(valor),
					"Field "+campo.toString(), 
					JOptionPane.INFORMATION_MESSAGE );
				// Create the expression
				expression = "(field "+objname+" '"+campo.getName()+")";
				// Show & store the expression
				writeln( "<< "+expression );
				result = valor;
				writeln( ">> "+resultToString() );	
				lisp.ENV.define( "@", result );
			}
			else if( JOptionPane.showConfirmDialog
				( null, // frame, 
				"Current value: "+prettyPrint(valor)
				+"\nDo you want to change it?",
				"Field "+campo.toString(), 
				JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE )
				== JOptionPane.YES_OPTION ) 
			{
				// Create the expression
				expression = "(field "+objname+" '"+campo.getName();
				// Set the value
				campo.set( obj, getValue( tipo ) );
				expression += ")";
				// Show & store the expression
				writeln( "<< "+expression );
				// Reads the field back after setting it, so the result shows the value actually
				// stored.
				result = campo.get( obj );
				writeln( ">> "+resultToString() );	
				lisp.ENV.define( "@", result );
			}
			else
			{
				// Create the expression
				expression = "(field "+objname+" '"+campo.getName()+")";
				// Show & store the expression
				writeln( "<< "+expression );
				result = valor;
				writeln( ">> "+resultToString() );	
				lisp.ENV.define( "@", result );
			}
		}
		else
			System.err.println( "ERROR: No action for class "
				+Obj.getClass() );
	}
	catch( ClassNotFoundException ex ) { System.err.println( ex ); }
	catch( IllegalAccessException ex ) { System.err.println( ex ); }
	catch( InvocationTargetException ex ) { System.err.println( ex ); }
	catch( InstantiationException ex ) { System.err.println( ex ); }
	catch( IllegalArgumentException ex ) { System.err.println( ex ); }
}
/** 
 * Obtains the value for a Lisp-Java expression of <code>area</code> class.
 */
Object getValue( Class area )
{
	if( area == null ) return null;
	Object[] lista = null;
	Object elem = null;
	String clase = getName(area);
	String key = null;
	lista = lisp.ENV.keys( area, false );
	if( lista == null || lista.length == 0 ) 
	{
		elem = JOptionPane.showInputDialog( //frame, 
			clase+" expression" );
		if( elem == null ) 
		{	return null; }
		else
		{
			String input = (String)elem;
			elem = lisp.eval( input );
			expression += " "+input;
		}
	}
	else // lista != null && lista.length() != 0
	{
		// The first choice is a label for typing an expression, so the list offers that option
		// followed by all environment names of the requested class.
		Object[] lista2 = new Object[lista.length+1];
		lista2[0] = clase+" expression";
		int i = 0;
		while( i < lista.length )
		{
			lista2[i+1] = lista[i];
			i++;
		}
		key = (String)JOptionPane.showInputDialog
			( null, // frame,
			clase, "Input value", JOptionPane.QUESTION_MESSAGE, 
			null, lista2, lista2[0] );
		if( key == null ) return null;
		else
		{
			if( key.equals(clase+" expression") )
			{
				key = JOptionPane.showInputDialog( //frame, 
					(clase+" expression"));
				if( key == null ) return null;
				else 
				{
					elem = lisp.eval( key );
					expression += " "+key;
				}
			}
			else	
			{
				elem = lisp.ENV.lookup( key );
				expression += " "+key;
			}
		}			
	} // lista != null && lista.length() != 0
    // A String result is passed to NorreZaJava.StoO together with the requested class.
    if( elem != null )
    	if( "String".getClass().equals(elem.getClass()) )
    	{
    		elem = NorreZaJava.StoO( area, (String)elem );
    	}
	return elem;
}
/** 
 * Obtains the values for a Lisp-Java expression as 
 * indicated by the arrays of <code>areas</code> classes.
 */
Object[] getValues( Class[] areas )
{
	if( areas == null ) return null;
	Object[] valores = new Object[areas.length];
	Object[] lista = null;
	Object elem = null;
	// Each argument is added to expression as "(cons 'class input)". Cancelling any dialog, or a
	// null value, aborts the whole call with null, so null can never be passed as an argument.
	for( int i = 0; i< areas.length; i++ )
	{
		String clase = getName(areas[i]);
		String key = null;
		lista = lisp.ENV.keys( areas[i], false );
		if( lista == null || lista.length == 0 ) 
		{
			elem = JOptionPane.showInputDialog
				(null, // frame, 
				clase+" expression" );
			if( elem == null ) return null;
			else
			{
				String input = (String)elem;
				elem = lisp.eval( input );
				expression += " "+"(cons '"+clase+" "+input+")";
			}
		}
		else // lista != null && lista.length() != 0
		{
			Object[] lista2 = new Object[lista.length+1];
			lista2[0] = clase+" expression";
			int j = 0;
			while( j < lista.length )
			{
				lista2[j+1] = lista[j];
				j++;
			}
			key = (String)JOptionPane.showInputDialog
				( null, // frame,
				clase, "Input value["+i+"]", JOptionPane.QUESTION_MESSAGE, 
				null, lista2, lista2[0] );
			if( key == null ) return null;
			else
			{
				if( key.equals(clase+" expression") )
				{
					key = JOptionPane.showInputDialog
						(null, // frame, 
						clase+" expression" );
					if( key == null ) return null;
					else 
					{
						elem = lisp.eval( key );
						expression += " "+"(cons '"
							+clase+" "+key+")";
					}
				}
				else	
				{
					elem = lisp.ENV.lookup( key );
					expression += " "+"(cons '"
						+clase+" "+key+")";
				}
			}			
		} // lista != null && lista.length() != 0
		if( elem == null ) return null;
		if( "String".getClass().equals(elem.getClass()) )
		{
			valores[i] = NorreZaJava.StoO( areas[i], (String)elem );
		}
		else
			valores[i] = elem;
	} // for i
	return valores;
}
/** 
 * Obtains the name of <code>clase</code>.
 */
public static String getName( Class area )
{
	if( area == null ) return null;
	String clase = area.getName();
	if( area.isArray() )
	{
		String corchetes = "";
		Class tt = area;
		// Walks the binary array name, one leading '[' per dimension, while descending to the
		// component type: int[][] has the name "[[I", and two passes leave int, so the result is
		// "int[][]"; a String[] gives "java.lang.String[]".
		while( clase.charAt(0) == '[' )
		{
		    corchetes += "[]";
		    tt = tt.getComponentType();
			clase = clase.substring(1);
		}
		clase = tt.getName()+corchetes;
	}
	return clase;
}
//
// Implements WindowListener 
//
public void windowOpened( WindowEvent e ) {}
public void windowClosing( WindowEvent e ) { closeAction(); }
public void windowClosed( WindowEvent e ) {}
public void windowIconified( WindowEvent e ) {}
public void windowDeiconified( WindowEvent e ) {}
public void windowActivated( WindowEvent e ) {}
public void windowDeactivated( WindowEvent e ) {}

//
// Implements ActionListener 
//
public void actionPerformed( ActionEvent ae )
{
	String comm = ae.getActionCommand();
	// Commands are dispatched on the menu item text, so renaming a menu item requires changing its
	// string here too.
	statuslabel.setText( comm );
	if( "Cut".equals( comm ) ) textArea.cut(); 
	else if( "Copy".equals( comm ) ) textArea.copy(); 
	else if( "Paste".equals( comm ) ) textArea.paste(); 
		
	else if( "Load".equals( comm ) )   
		loadAction();  // load log in same directory
	else if( "Load from".equals( comm ) )   
		loadFromAction();  // load log in another directory
	else if( "Save".equals( comm ) )   
		saveAction();  // write log in same directory
	else if( "Save to".equals( comm ) )   
		saveToAction();  // write log in another directory
	else if( "Close".equals( comm ) )   
		closeAction();
	else if( "Tree".equals( comm ) )  // Construct the class tree 
		treeAction();
	else if( "Name".equals( comm ) )  // Name the interpreter result 
		nameAction();
	else if( "Unname".equals( comm ) ) // Delete named object from env  
		unnameAction();
	else if( "List".equals( comm ) )  // List environment 
		listAction();
	else if( "Path".equals( comm ) )  // Add new directory to path
		pathAction();
	else if( "Lisp code".equals( comm ) )  // Load a Lisp code file
		loadLispAction();

	else if( "Keyboard".equals( comm ) )
		keyboardAction();
	else if( "Line".equals( comm ) )
		lineAction(ae.getSource());
	else if( "Session".equals( comm ) )
		sessionAction();	
	else if( "OK".equals( comm ) )
		okTreeAction(ae.getSource());	

	else if( "Manual".equals( comm ) )
		pdfAction( "NorreZaManE.pdf" );
	else if( "Spanish Manual".equals( comm ) )
		pdfAction( "NorreZaManS.pdf" );
	else if( "Code".equals( comm ) )
		pdfAction( "NorreZaCode.pdf" );
	else if( "About NorreZa".equals( comm ) )
		aboutAction();
		
	else 
	{
	System.err.println( "ERROR: Action "+comm+" undefined!" );
	}
	System.out.println( comm + " [" + lisp.counter(0) + "]" );
}
/** 
 * Action for closing the console.
 */
private void closeAction()
{
		writeln( "<> Closing: "+new Date() );
		// The log writer is buffered, so it is closed here to write out pending lines before the
		// program exits.
		if( outfile != null ) outfile.close();
		System.exit( 0 );
}
/** 
 * Action for evaluating a Lisp expression.
 */
private void lineAction( Object obj )
{
	// The button holds the expression text. "quit" ends the program instead of being evaluated.
	expression = (String)((RButton)obj).getObject();
	writeln( "<< "+expression );
	if( "quit".equals(expression) )
		closeAction();
	else
	{
		result = lisp.eval( expression );
		writeln( ">> "+resultToString() );
		lisp.ENV.define( "@", result );
	}
}
/** 
 * Action for declaring an action for the Java tree browser.
 */
private void okTreeAction( Object obj )
{
	if( obj == null ) return;
	// The button holds the class tree, and the tree's selected constructor, method, field or array
	// is executed.
	Object Obj = ((RClassTree)((RButton)obj).getObject())
		.getSelectedObject();
	executeObject(Obj);
}
/** 
 * Action for starting a session.
 */
private void sessionAction()
{
	try { session(); }
	catch( Throwable ex2 ) { System.err.println( ex2 ); }
}
/** 
 * Action for getting new Lisp-Java keyboard.
 */
private void keyboardAction()
{
	new RKeyboard( this, "(quote Keyboard)" );
}
/** 
 * Action for listing the environment.
 */
private void listAction()
{
	Object[] keys = lisp.ENV.keys();
	writeln( "<< names in "+lisp.ENV );
	for( int i = 0; i < keys.length; i++ )
	{
		Object obj  = lisp.ENV.lookup( keys[i] );
		writeln( ">> >> "+getName(obj.getClass())+" "+keys[i]
			+ " = "+prettyPrint(obj) );
	}
}
/** 
 * Action for removing an object from the environment.
 */
private void unnameAction()
{
	Object[] lista = lisp.ENV.keys();
	if( lista != null && lista.length > 0 )
	{
	  String key = (String)JOptionPane.showInputDialog( null, // frame, 
		"Unname", "Select key to delete", JOptionPane.QUESTION_MESSAGE, null, 
			lista, lista[0] );
	  if( key != null ) 
	  {
	    expression = "(set! "+key+")";
	    writeln( "<< "+expression );
	    // The name is set to null, not removed, and the returned value becomes the new result.
	    result = lisp.ENV.set( key, null );
	    writeln( ">> "+resultToString() );
	    lisp.ENV.define( "@", result );
	  }
	}
}
/** 
 * Action for naming the object of the last evaluation.
 */
private void nameAction()
{
	// Add an element to the env
	if( result == null ) JOptionPane.showMessageDialog
		( null, // frame, 
		"null can not be named!" );
	else{
	  String key = JOptionPane.showInputDialog
		  ( null, // frame, 
		  cutString( "Name for "+resultToString(),32));
	  if( key != null ) 
	  {
	    // Logged as a definition of the name from "@", the current result.
	    expression = "(def "+key+" @)";
	    writeln( "<< "+expression );
	    result = lisp.ENV.define( key, result );
	    writeln( ">> "+resultToString() );
	    lisp.ENV.define( "@", result );
	  }
	}
}
/** 
 * Action for entering the path to the auxiliary classes.
 */
private void pathAction()
{
	JFileChooser chooser = new JFileChooser( System.getProperty("user.dir") );
	chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY ); 
 	int choiceOFC = chooser.showOpenDialog(null);
	if( choiceOFC == JFileChooser.APPROVE_OPTION) 
	{
		File file = chooser.getSelectedFile();
		try { 
			rcl.addURL( file.toURI().toURL() );
			writeln( "<< (path "+file.toURI().toURL()+")" ); 
		}
		catch( MalformedURLException ex ) { System.err.println( ex ); }
  	}
}
/** 
 * Action for browsing the current class tree.
 */
private void treeAction()
{
	try { 
	  RClassTree ctree = new RClassTree( this, true, rcl );
	  writeln( "<> Tree from  "+ctree.cd.toURI().toURL() );
	  writeln( "<< (path "+ctree.cd.toURI().toURL()+")" );
	}
	catch( Throwable ex2 ) { System.err.println( ex2 ); }
}
/** 
 * Action for loading the actions in the default file.
 */
private void loadAction()
{
	writeln( "<> Loading from "+logfilename );
	try { readFile( logfilename ); }
	catch( Throwable ex2 ) { System.err.println( ex2 ); }
	writeln( "<> Loaded "+logfilename );
}
/** 
 * Action for loading the actions in a chosen 
 * <code>.log</code> file.
 */
private void loadFromAction()
{
  	JFileChooser chooser = new JFileChooser( System.getProperty("user.dir") );
	chooser.setFileFilter( new RExtFilter(".log") );
 	int choiceOFC = chooser.showOpenDialog(null);
	// Input file
	if( choiceOFC == JFileChooser.APPROVE_OPTION) 
	{
		File file = chooser.getSelectedFile();
		if( file.canRead() )
		{
		try
		{
			String filepath = file.getAbsolutePath();
			writeln( "<> Loading from "+filepath );
			// Add the parent directory to the ClassLoader path 
			rcl.addURL( file.getParentFile().toURL() );
			readFile( file.getAbsolutePath() );
			writeln( "<> Loaded "+filepath );
		}
		catch( Throwable ex2 ) { System.err.println( ex2 ); }
		}
	}
}
/** 
 * Action for loading the actions in a chosen 
 * <code>.lisp</code> file.
 */
private void loadLispAction()
{
  	JFileChooser chooser = new JFileChooser( System.getProperty("user.dir") );
	chooser.setFileFilter( new RExtFilter(".lisp") );
 	int choiceOFC = chooser.showOpenDialog(null);
	// Input file
	if( choiceOFC == JFileChooser.APPROVE_OPTION) 
	{
		File file = chooser.getSelectedFile();
		if( file.canRead() )
		{
		try
		{
			URL furl = file.toURI().toURL();
			URL purl = file.getParentFile().toURI().toURL();
			writeln( "<< (path "+purl.toString()+")" );
			// Add the program directory to the ClassLoader path 
			rcl.addURL( purl );
			writeln( "<< (load "+furl+")" );
			lisp.eval( "(load "+furl+")" );
		}
		catch( Throwable ex2 ) { System.err.println( ex2 ); }
		}
	}
}
/** 
 * Action for saving to the default file
 * all the actions been performed in the current session.
 */
private void saveAction()
{
	try
	{
		writeln( "<> Saving to "+logfilename );
		PrintWriter oldfile = outfile;
		// The log is opened in append mode, so saving again to the same file adds to it. The new
		// writer is opened before the old one is closed.
		outfile = new PrintWriter( 
			new BufferedWriter( 
			new FileWriter( logfilename, true ) ) );
		if( oldfile != null ) oldfile.close();
		logging = true;
		writeln( "<> Date: "+new Date() );
	}
	catch( Throwable ex2 ) { System.err.println( ex2 ); }
}
/** 
 * Action for saving to a selected file
 * all the actions been performed in the current session.
 */
private void saveToAction()
{
  	JFileChooser chooser = new JFileChooser( System.getProperty("user.dir") );
 	int choiceOFC = chooser.showSaveDialog(null);
	if( choiceOFC == JFileChooser.APPROVE_OPTION) 
	{
		File file = chooser.getSelectedFile();
		String filepath = file.getAbsolutePath(); 
	if( filepath != null && filepath.length() > 0 )
	{
		// This also changes the file that "Load" reads from.
		logfilename = filepath;
		saveAction();
	}
	}
}
/** 
 * Action for opening a pdf file.
 */
private void pdfAction( String filename )
{
	URL url = this.getClass().getClassLoader().getResource("NorreZa.jar");
	if( url == null ) 
		url = this.getClass().getClassLoader().getResource("NorreZa/NorreZaConsole.class");
	try
	{
		// Manual in Portable Document Format (pdf)
		String manfilename = (new URL(url, filename)).getFile().substring(1);
		// Decode the escaped blanks of the URL path
		int indx = manfilename.indexOf("%20");
		while( indx >= 0 )
		{
			manfilename = new StringBuffer(manfilename).replace
				(indx,indx+3," ").toString();
			indx = manfilename.indexOf("%20");
		}
		// Opens the file through the Windows "start" command. The empty quoted argument is the
		// window title, so the path is not taken as a title.
		Runtime.getRuntime().exec
		( new String[]{ "cmd", "/c", "start", "/MAX", "\"\"", manfilename } );
		writeln( "<> Start \"/MAX\" \""+manfilename+"\"" );
	}
	catch( Throwable ex3 )
	{ 
		writeln( "<> File "+filename+" not found!" );
		System.err.println( ex3 ); 
	}
}

/** 
 * Action for showing information about NorreZa.
 */
private void aboutAction()
{
	try
	{
	String[] arg = { "NorreZa "+version, "\u00a9 2004 Jane Doe", 
		"jane.doe@mail.example" };
    JOptionPane.showMessageDialog(null, // frame, 
        arg, "About NorreZa", JOptionPane.INFORMATION_MESSAGE );
	writeln( "<> NorreZa "+version+" ("+lisp+")" );
	}
	catch( Throwable ex2 ) { System.err.println( ex2 ); }
}

/** 
 * Separates a <code>String</code> in an array of <code>String</code>s,
 */
public static String[] toArray( String s )
{
	// Splits on single blanks only; runs of blanks give no empty tokens.
	StringTokenizer st = new StringTokenizer( s," ");
	int elems = st.countTokens();
	String[] res = new String[elems];
	for( int i = 0; i < elems; i++ )
		res[i]=st.nextToken();
	return res;
}
/** 
 * Transforms a <code>String</code> to another <code>String</code>
 * of maximum <code>limit</code> characters.
 */
public static String cutString( String cadena, int limit )
{
	// The result can be up to limit plus 3 characters: with limit 32, a 40-character text becomes
	// 32 characters plus "...".
	if( cadena.length() > limit )
		return cadena.substring(0,limit)+"...";
	else
		return cadena;
}
/**
 * Prints elements comma-separated in braces, with null elements as "[null]".
 */
public static String arrayToString( Object[] args )
{
	String salida = "{";
	for( int i = 0; i < args.length; i++ )
	{
		if( i > 0 ) salida += ", ";
		if( args[i] == null ) salida += "[null]";
		else salida += prettyPrint( args[i] );
	}
	return salida+"}";
}
/** 
 * Returns a nice <code>String</code>, especially for arrays. 
 */
public static String prettyPrint( Object obj )
{
	String args = "ERROR!";
	if( obj == null ) args = "[null]";
	else if( obj.getClass().isArray() )
	{
		// Copies each element, boxing primitives, so any array type can be printed. Nested arrays
		// recurse through arrayToString: an int[][] {{1},{2,3}} prints as "{{1}, {2, 3}}".
		Object[] aa = new Object[Array.getLength(obj)];
		int ii = 0;
		while( ii < aa.length )
		{
			aa[ii] = Array.get(obj,ii);
			ii++;
		}
		args = arrayToString( aa );
	} 
	else args = obj.toString();
	return args;
}
/**
 * Formats the last result; null prints as "[null]".
 */
private String resultToString()
{
	return prettyPrint( result );
}

/**
 * Main class for <code>NorreZaConsole</code>.
 * It creates a menu window and brings up its interactive console. 
 */
public static void main( String[] args )
{
	// Create an instance
	NorreZaConsole cli = new NorreZaConsole( "NorreZa" );
	// Initiate the interpreter
	cli.initLisp();
	if( args.length > 0 )
	{
		String filename= "";
		int i = 0;
		while( i < args.length )
		{
			filename += " "+args[i];
			i++;
		}
		// Drops the space added before the first argument, so arguments split on blanks are joined
		// back into one path: {"my", "file.log"} becomes "my file.log". Runs of blanks in the path
		// come back as single blanks.
		filename = filename.substring(1);
		try
		{
			cli.writeln( "<> Loading from "+filename );
			// readFile may exit the program if the file contains "<< quit".
			cli.readFile( filename );
			cli.writeln( "<> Loaded "+filename );

			System.out.println( "Load from ["+cli.lisp.counter(0)+"]" );
		}
		catch( IOException ex2 ) 
		{ System.err.println( "ERROR: file "+filename+" not found!" ); }
	}
}

}
