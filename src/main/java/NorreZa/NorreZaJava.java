package NorreZa;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

/** NorreZaJava.java is an extension to NorreZa, that includes the mechanisms
* that allow the evaluation of interoperable Java code.
*
* @see RClassLoader.java
*/
public class NorreZaJava extends NorreZa {
  
  private RClassLoader rcl;
  private URL baseURL;
  
  /** Create a new NorreZaJava evaluator instance.
  *
  * This constructor receives an RClassLoader object that has been already
  * instantiated.
  * @see RClassLoader.java
  */
  public NorreZaJava(RClassLoader rcl) {
    this.rcl = rcl;
    this.baseURL = null;
    try {
      // The trailing separator makes the working directory act as a directory when resolving, so
      // new URL(baseURL, "lib/") lands inside it instead of replacing its last segment.
      baseURL = new URL("file:" + System.getProperty("user.dir") + File.separator);
    } catch (Throwable e) {
      System.err.println(e);
    }
  }
  
  /** Overrides isSpecial() in NorreZa. This method is used to identify
  * special forms and return true if any of them is found.
  *
  * Its use is in the eval() method. It also takes care of the special
  * forms that are to be used with java interoperability.
  */
  boolean isSpecial(RPair pair) {
    /*
    * If any of the Java special forms are found, true is returned.
    * Otherwise, super.isSpecial(pair) is returned to process the
    * special forms defined in NorreZa.java
    */
    return super.isSpecial(pair) ||
      /* string */
      "string".equals(pair.car()) ||
      /* Java */
      "new".equals(pair.car()) ||
      "method".equals(pair.car()) ||
      "field".equals(pair.car()) ||
      "array".equals(pair.car()) ||
      "path".equals(pair.car()) ||
      "load".equals(pair.car());
  }
  
  /** Overrides evalSpecial() in NorreZa. This method is used to process
  * special forms.
  *
  * Its use is in the eval() method. Special forms declared in NorreZa are
  * passed to the superclass, the rest are the special forms used with
  * Java interoperability.
  * @see NorreZa.java
  */
  Object evalSpecial(RPair pair, REnvironment environment) {
    /*
    * If the form in the pair is a special form declared in NorreZa.java,
    * the super.evalSpecial(pair) is used to evaluate it.
    */
    if (super.isSpecial(pair)) {
      // NorreZa forms are checked first, so they take precedence over a Java form with the same
      // name.
      return super.evalSpecial(pair, environment);
    }
    
    /*
    * It is not a special form of NorreZa, so evalJava(pair, environment)
    * is the option.
    */
    return evalJava(pair, environment);
  }
  
  /** Get the actions over Java code using RClassLoader.
  *
  * The NorreZaJava.evalJava(pair, environment) method is called with a
  * list as its argument. It represents the Java code to be evaluated,
  * and a given action is performed. The resulting return value is
  * returned as a LISP-object value.
  * @see RClassLoader.java
  */
  Object evalJava(RPair pair, REnvironment environment) {
    // The first element is evaluated before dispatch, while isSpecial matches the raw car.
    Object keyword = eval(pair.nth(0), environment);
    if ("new"    .equals(keyword)) return evalJnew    (pair.CDR(), environment);
    if ("array"  .equals(keyword)) return evalJarray  (pair.CDR(), environment);
    if ("method" .equals(keyword)) return evalJrun    (pair.CDR(), environment);
    if ("field"  .equals(keyword)) return evalJset    (pair.CDR(), environment);
    if ("path"   .equals(keyword)) return evalJpath   (pair.CDR(), environment);
    if ("load"   .equals(keyword)) return evalJload   (pair.CDR(), environment);
    // The rest of the form is returned as printed text and is not evaluated.
    if ("string" .equals(keyword)) return pair.CDR().toString(false);
    System.err.println("ERROR: (" + keyword + " ...) undefined");
    return null;
  }
  
  /** Create a new instance of an object.
  *
  * As in any OOP language that supports the manual creation of objects, we use
  * the for creating a new object of class 'c' the constructor 'new'.
  *
  *   1> (new "java.util.Random")
  *   java.util.Random@33000000
  */
  Object evalJnew(RPair pair, REnvironment environment) {
    if (pair == null || pair.isNil()) {
      System.err.println("ERROR: (new) found!");
      return null;
    }
    Object out = null;
    try {
      // Get the class to be used in the new statement:
      Object c = eval(pair.car(), environment);
      if (c == null) return null;
      Class cClass = StoC(c.toString());
      // Process the arguments received:
      Class[] argClass = null;
      Object[] argObj = null;
      // Determine the number of given arguments using isList()
      int noArgs = RPair.isList(pair.CDR());
      // A negative count from RPair.isList ends the call with null and no message.
      if (noArgs < 0) return null;
      // noArgs >= 0:
      // Construct a list with the actual arguments:
      RPair listArgs = pair.CDR();
      // Evaluate the elements of listArgs using eval() and listArgs.nth(num):
      argClass = new Class[noArgs];
      argObj   = new Object[noArgs];
      for (int m = 0; m < noArgs; m++) {
        argObj[m] = eval(listArgs.nth(m), environment);
        // A null argument is recorded with Void.TYPE as its parameter type.
        if (argObj[m] == null) argClass[m] = Void.TYPE;
        else {
          // By default, argClass is the class of argObj:
          argClass[m] = CtoC(argObj[m].getClass());
          // If argObj[m] is an RPair, (car) contains the type and
          // (cdr) the real data.
          if (RPair.isRPair(argObj[m]) && ((RPair)argObj[m]).car() != null) {
            Class mClass =  StoC(((RPair)argObj[m]).car().toString());
            if (mClass != null) {
              argClass[m] = mClass;
              Object mData = ((RPair)argObj[m]).cdr();
              // A typed pair with no data passes RPair.nil when the named type accepts it.
              if (mData == null && mClass.isInstance(RPair.nil))
                  argObj[m] = RPair.nil;
              else if (mData!=null && !(mClass.isInstance(mData)))
                argObj[m] = StoO(mClass, mData.toString());
              else argObj[m] = mData;
            }
          }
        }
      }
      if (cClass.isArray()) {
        /* Arrays
        * In case of arrays, use the Array.newInstance() method with the
        * innermost component type and one size per argument:
        * (new "[Ljava.lang.String;" 3)
        */
        // Get the component type:
        Class compoClass = cClass;
        // Only the innermost component type is kept, and the dimensions come from the argument
        // count, not from the class name: "[[I" with 2 3 gives int[2][3].
        while (compoClass.isArray()) {
          compoClass = compoClass.getComponentType();
        }
        int[] dims = new int[argObj.length];
        for (int p = 0; p < argObj.length; p++) {
          // Sizes are parsed from their printed form, so 3 and "3" both work; a non-numeric size
          // throws and the catch below returns null.
          dims[p] = Integer.parseInt(argObj[p].toString());
        }
        out = Array.newInstance(compoClass, dims);
      } else {
        Constructor m = cClass.getConstructor(argClass);
        out = m.newInstance(argObj);
      }
    } catch (Throwable e) {
      System.err.println("ERROR: (new " + pair.toString(false) +
        ") [" + e + "]");
    }
    return out;
  }
  
  /** Create an new array.
  *
  * Instead of using (new "[Ljava.lang.String;" 1) to create a new array,
  * we use a more straightforward 'array' routine.
  */
  Object evalJarray(RPair pair, REnvironment environment) {
    if (pair == null || pair.isNil()) {
      System.err.println("ERROR: (array) found!");
      return null;
    }
    Object out = null;
    Object instance = null;
    try {
      // Get the class to be used in the creation of the array:
      Object c = eval(pair.car(), environment);
      if (c == null) return null;
      Class cClass = StoC(c.toString());
      // Determine the number of given arguments using isList()
      int noArgs = RPair.isList(pair.CDR());
      if (noArgs < 0) return null;
      // noArgs >= 0:
      // Construct a list with the actual arguments:
      RPair listArgs = pair.CDR();
      // Evaluate the elements of listArgs using eval() and listArgs.nth(...)
      out = Array.newInstance(cClass, noArgs);
      for (int m = 0; m < noArgs; m++) {
        instance = eval(listArgs.nth(m), environment);
        // Only string values are converted to the element type first, so "5" is stored as 5 in an
        // int array; other values go to Array.set unchanged.
        if ("String".getClass().equals(instance.getClass()))
          instance = StoO(cClass, (String)instance);
        // The array exists before the loop, so a throwable from one element leaves the earlier
        // elements filled in the returned array.
        Array.set(out, m, instance);
      }  
    } catch (Throwable e) {
      System.err.println("ERROR: " + e);
    }
    return out;
  }  

  /** Run methods from an object.
  *
  * The first argument is the name of the object or the object itself,
  * the second is the method to be executed and following are the arguments
  * for the method. If the first argument names a class it is used as the
  * class and the method is static. Example:
  *
  *   1> (method "java.lang.System" "getProperties")
  *   {java.runtime.name=Java(TM) 2 Runtime Environment, ...
  *   2> (method "Hello" "toString")
  *   Hello
  */
  Object evalJrun(RPair pair, REnvironment environment) {
    if (pair == null || pair.isNil()) {
      System.err.println("ERROR: (method) found!");
      return null;
    }
    Object out = null;
    // First, get the class of 'c':
    Object c = eval(pair.car(), environment);
    // We need to check first if 'c' is class or class name in form of String
    Class cClass;
    // A string naming a class that rcl can load selects that class, so static methods can be
    // reached through it and invoke ignores the string receiver; any other value, or a string
    // naming no class, is searched through its own runtime class.
    try { cClass = Class.forName(c.toString(), true, rcl); }
    catch (Throwable e) { cClass=c.getClass(); }
    try {
      String methodName;
      Object methodObject = eval(pair.CDR().car(), environment);
      if (methodObject == null) {
        System.err.println("ERROR: method not found!");
        return null;
      }
      else methodName = methodObject.toString();
      Class[] argClass = null;
      Object[] argObj = null;
      // Determine the number of given arguments using isList()
      int noArgs = RPair.isList(pair.CDR().CDR());
      if (noArgs < 0) return null;
      // noArgs >= 0:
      // Construct a list with the actual arguments and evaluate or dereference:
      RPair listArgs = pair.CDR().CDR();
      argClass = new Class[noArgs];
      argObj   = new Object[noArgs];
      for (int m = 0; m < noArgs; m++) {
        argObj[m] = eval(listArgs.nth(m), environment);   
        if (argObj[m] == null) argClass[m] = Void.TYPE;
        else {
          // By default, argClass is the class of argObj:
          argClass[m] = CtoC(argObj[m].getClass());
          // If argObj[m] is an RPair, (car) contains the type and
          // (cdr) the real data.
          if (RPair.isRPair(argObj[m]) && ((RPair)argObj[m]).car() != null) {
            Class mClass =  StoC(((RPair)argObj[m]).car().toString());
            if (mClass != null) {
              argClass[m] = mClass;
              Object mData = ((RPair)argObj[m]).cdr();
              if (mData == null && mClass.isInstance(RPair.nil))
                argObj[m] = RPair.nil;
              else if (mData!=null && !(mClass.isInstance(mData)))
                argObj[m] = StoO(mClass, mData.toString());
              else argObj[m] = mData;
            }
          }
        }
      }
      Method myMethod = cClass.getMethod(methodName, argClass);
      // Invoke() the method and get the return 'out'
      out = myMethod.invoke(c, argObj);
    } catch (Throwable e) {
      System.err.println("ERROR: (method " + pair.toString(false) +
        ") [" + e + "]");
    }
    return out;
  }
  
  /** Get or set values from an object field.
  *
  * When an object is stored in a variable, we can get or set its public
  * fields with the field routine. The first element is the object and the
  * other two are the field to be retrieved (and possibly set):
  *
  *   1> (def p (new "java.awt.Point"))
  *   2> (field p "x" 13)
  *   13
  *   3> (field p "x")
  *   13
  */
  Object evalJset(RPair pair, REnvironment environment) {
    if (pair == null || pair.isNil()) {
      System.err.println("ERROR: (field) found!");
      return null;
    }
    Object out = null;
    // First, get the class of 'c':
    Object c = eval(pair.car(), environment);
    // We need to check first if 'c' is class or class name in form of String
    Class cClass;
    try { cClass = Class.forName(c.toString(), true, rcl); }
    catch (Throwable e) { cClass=c.getClass(); }
    try {
      String fieldName;
      Object fieldObject = eval(pair.CDR().car(), environment);
      if (fieldObject == null) {
        System.err.println("ERROR: field not found!");
        return null;
      }
      else fieldName = fieldObject.toString();
      Field myField = cClass.getField(fieldName);
      // With a third element the field is set first, and the value read back afterwards is
      // returned, so set and get share one result.
      if (!RPair.isNil(pair.CDR().CDR())) {
        Object thisObj = eval(pair.nth(2), environment);
        // A string value is converted to the field type, so (field p "x" "13") stores the int 13.
        if ("String".getClass().equals(thisObj.getClass()))
          thisObj = StoO(myField.getType(), (String)thisObj);
        myField.set(c, thisObj);
      }
      out = myField.get(c);
    } catch (Throwable e) {
      System.err.println("ERROR: (field " + pair.toString(false) +
        ") [" + e + "]");
    }
    return out;
  }
  
  /** Add a location, relative to the base URL, to the RClassLoader
  * search list.
  *
  * @see RClassLoader.java
  */
  Object evalJpath(RPair pair, REnvironment environment) {
    // The whole rest of the form is used as printed text, unevaluated, and resolved against the
    // current baseURL.
    Object r = pair.toString(false);
    try {
      URL dirURL = new URL(baseURL, r.toString());
      rcl.addURL(dirURL);
    } catch (Throwable e) {
      System.err.println(e);
      r = null;
    }
    return r;
  }
  
  /** This routine loads a file from a given path.
  */
  Object evalJload(RPair pair, REnvironment environment) {
    Object out = null;
    URL oldBaseURL = this.baseURL;
    try {
      String name = pair.toString(false);
      // Save the baseURL and make calls relative to the previous location.
      URL myURL = new URL(baseURL, name);
      // While a file loads, baseURL points at that file, so nested path and load forms resolve
      // relative to it; the old value is put back after the loop or after a caught throwable.
      this.baseURL = myURL;
      InputStreamReader source = new InputStreamReader(myURL.openStream());
      BufferedReader reader = new BufferedReader(source);
      String file = "", line;
      // Read line after line and append it to the 'file'
      for (line = reader.readLine(); line != null; line = reader.readLine())
        file = file + line + "\n";
      // Tokenize the file string:
      Object[] tkz = RPair.Tokenize(file);
      if (tkz == null) return null;
      // Evaluate the tokenized file:
      for (int k = 0; k < tkz.length; k++) out = eval(tkz[k], environment);
    } catch (Throwable e) {
      System.err.println(e);
      out = null;
    }
    // Recover the previous baseURL and make calls relative to it:
    this.baseURL = oldBaseURL;
    return out;
  }
  
  // TypeCtoC
  private Class CtoC(Class origin) { // Classes
    /**
    * Class Type Conversion from basic types to basic types: java.lang.Integer
    * --> int
    */
    Class nwClass = origin;
    if (origin == null) return null;
    if (origin.equals(Boolean.class)) nwClass = Boolean.TYPE;
    else if (origin.equals(Character.class)) nwClass = Character.TYPE;
    else if (origin.equals(Integer.class)) nwClass = Integer.TYPE;
    else if (origin.equals(Byte.class)) nwClass = Byte.TYPE;
    else if (origin.equals(Short.class)) nwClass = Short.TYPE;
    else if (origin.equals(Long.class)) nwClass = Long.TYPE;
    else if (origin.equals(Float.class)) nwClass = Float.TYPE;
    else if (origin.equals(Double.class)) nwClass = Double.TYPE;
    // Classes other than the eight wrappers are returned unchanged.
    return nwClass;
  }
  // TypeStoC
  private Class StoC(String className) {
    /**
    * Class Type Conversion from String to Class.
    */
    if (className == null) return null;
    int dim = 0;
    int siz = className.length();
    // Each trailing "[]" adds one array dimension
    while (siz >= 2 && className.lastIndexOf("[]") == siz - 2) {
      dim++;
      className = className.substring(0, siz-2);
      siz = className.length();
    }
    Class cClass;
    // "String" is accepted as shorthand for java.lang.String.
    if      (className.equals("java.lang.String"))
      cClass = "String".getClass();
    else if (className.equals("String"))
      cClass = "String".getClass();
    else if (className.equals("boolean"))
      cClass = Boolean.TYPE;
    else if (className.equals("char"))
      cClass = Character.TYPE;
    else if (className.equals("int"))
      cClass = Integer.TYPE;
    else if (className.equals("byte"))
      cClass = Byte.TYPE;
    else if (className.equals("short"))
      cClass = Short.TYPE;
    else if (className.equals("long"))
      cClass = Long.TYPE;
    else if (className.equals("float"))
      cClass = Float.TYPE;
    else if (className.equals("double"))
      cClass = Double.TYPE;
    else if (className.equals("void"))
      cClass = Void.TYPE;
    else { // If can't be a class in any other form, get the class name
      // Only ClassNotFoundException is handled here; other throwables from loading reach the
      // caller's catch.
      try { cClass = Class.forName(className, true, rcl); }
      catch (java.lang.ClassNotFoundException e)
        { System.err.println("Class not found: " + className); cClass = null; }
    }
    
    if (cClass != null && dim > 0) {
      cClass = arrayClass(cClass, dim);
    }
    return cClass;
  }
  
  /**
  * Get the ArrayClass of a given class.
  *
  * @param c Class whose array class is retrieved.
  * @param dimension Dimension of the array
  */
  public static Class arrayClass(Class c, int dimension) {
    if (c == null || dimension < 0) return null;
    if (dimension == 0) return c;
    // A zero-length array of the requested rank is built only to obtain its class: int with
    // dimension 2 gives int[0][0], whose class is int[][].
    int[] dim = new int[dimension];
    for (int z = 0; z < dimension; z++) dim[z] = 0;
    Object o = null;
    Class cClass = null;
    try {
      o = Array.newInstance(c, dim);
      cClass = o.getClass();
    } catch (Throwable e) { System.err.println("ERROR: " + e); }
    return cClass;
  } // arrayClass()
  
  /**
  * static Object StoO(Class, String)
  * Get an object instance of a given class using a String
  * @param c Class of the Object
  * @param arg Data String
  * @return Target object.
  */
  public static Object StoO(Class c, String arg) {
    if (c == null || arg == null) return null;
    Object out = null;
    // The instance test runs first, so any type that accepts a String gets arg itself back.
    if      (c.isInstance(arg))      out = arg;
    else if (c.equals("String".getClass())) out = arg;
    else if (c.equals(Boolean.TYPE)) out = new Boolean(arg);
    else if (c.equals(Character.TYPE)) out = new Character(arg.charAt(0));
    else if (c.equals(Integer.TYPE)) out = new Integer(arg);
    else if (c.equals(Byte.TYPE))    out = new Byte(arg);
    else if (c.equals(Short.TYPE))   out = new Short(arg);
    else if (c.equals(Long.TYPE))    out = new Long(arg);
    else if (c.equals(Float.TYPE))   out = new Float(arg);
    else if (c.equals(Double.TYPE))  out = new Double(arg);
    else if (c.equals(Void.TYPE))    out = null;
    else
    {
      // Build a method to be invoked:
      Object[] ob = new Object[1];
      Class[]  cl = new Class [1];
      ob[0] = arg;
      cl[0] = "String".getClass();
      try {
        // Get the constructor to use:
        Constructor m = c.getConstructor(cl);
        out = m.newInstance(ob);
      } catch (Throwable e) {
        System.err.println(e);
        out = null;
      }
    }
    return out;
  }
  
  public String toString() {
    /*
    * Return the class information
    */
    return "NorreZaJava";
  }
}
