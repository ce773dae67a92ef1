/*
 * Lisp-style cons cells, plus a reader that turns parenthesized text into nested pairs. The reader
 * splits text with a StringTokenizer that also returns the delimiters, and the private recursive
 * tokenize builds each list by appending elements through add. A cell whose car and cdr are both
 * null stands for the empty list, and nil is a shared instance of it. isList, nth and toArray walk
 * the cdr chain. toString uses a per-instance flag to stop re-entry.
 */
package NorreZa;

import java.util.StringTokenizer;
import java.util.Vector;

public class RPair {
    /**
     * Shared empty cell, returned by Cdr and CDR when cdr is null.
     */
    public static final RPair nil = new RPair();
    
    public boolean isNil() {
        return car==null && cdr==null;
    }

    public static boolean isNil(Object on) {
        return on instanceof RPair && 
               (((RPair)on).car==null && ((RPair)on).cdr==null);
    }

    public RPair() {
        car = null;
        cdr = null;
    }
    
    public RPair(Object a, Object b) {
        car = a;
        cdr = b;
    }

    /**
     * If the text does not parse to a pair, as with "abc" which yields the string itself, car
     * becomes "ERROR!" and cdr holds the parsed atom.
     */
    public RPair(String s) {
        Object o = tokenize(s);
        if (isRPair(o)) {
            car = ((RPair)o).car;
            cdr = ((RPair)o).cdr;
        } else {
            car = "ERROR!";
            cdr = o;
        }
    }

    /**
     * Every character here comes back as its own token. Space, newline, return, tab and underscore
     * are skipped as blanks.
     */
    static final String delims = "( ';,\n\r\t_)";
    
	public static Object[] Tokenize(String s) {
        Vector ay = new Vector();
	    StringTokenizer stok = new StringTokenizer(s, delims, true);
	    while (stok.hasMoreTokens()) {
            Object o = tokenize(stok, null);
            if (o != null) ay.add(o); // trailing blanks and comments give no expression
        }
        return ay.toArray();
	}

	public static Object tokenize(String s) {
	    return tokenize(new StringTokenizer(s, delims, true), null);
	}

	/**
	 * With pair null, this returns the first complete expression. Otherwise it appends elements to
	 * pair until ")" or the end of input. For "(a (b) c)", the outer "(" opens a pair and a is
	 * added; the inner "(" recurses and returns (b), which is added; c is added, and ")" returns
	 * the pair.
	 */
	private static Object tokenize(StringTokenizer stok, RPair pair) {
	    String s, z;
		Object o, spair;
		while (stok.hasMoreTokens()) {
			s = stok.nextToken();
			if (" ".equals(s) || "\n".equals(s) ||
				"_".equals(s) || "\r".equals(s) || "\t".equals(s)) 
				continue;
			if ("(".equals(s)) {
				spair = new RPair();
				o = tokenize(stok, (RPair)spair);
				if (pair == null)
					return o;
				pair.add(o);
				continue;
			}
			if (")".equals(s))
				return pair;
			// A comma makes the next expression the tail of pair instead of an element, so "(a ,
			// b)" gives car a and cdr b.
			if (",".equals(s)) {
				spair = tokenize(stok, null);
				pair.add(spair,false);
				continue;
			}
			if (";".equals(s)) {
				while (stok.hasMoreTokens()) {
					z = stok.nextToken();
					if ("\n".equals(z) || "\r".equals(z))
						break;
				}
				continue;
			}
            if ("'".equals(s)) {
                o = tokenize(stok, null);
                if (pair == null)
                    return new RPair("quote",new RPair(o,null));
                pair.add(new RPair("quote",new RPair(o,null)));
                continue;
            }
			if (pair == null) 
				return s;
			else
				pair.add(s);
		}
		return pair;
	}

	/**
	 * Walks to the last cell. An empty cell takes o as its car; otherwise a new cell holding o is
	 * linked on. The result is null when the chain ends in a non-pair tail.
	 */
	private Object add(Object o) {
		if (o==null) 
			return null;
		if (isNil()) 
			return car = o;
		if (cdr == null)
			cdr = new RPair(o,null);
		else if (cdr instanceof RPair)
			return ((RPair)cdr).add(o);
		else
			return null;
		return o;
	}

	/**
	 * With b false, o becomes the cdr of the last cell. An empty-list o is returned without being
	 * attached.
	 */
	private Object add(Object o, boolean b) {
		if (b) 
			return add(o);
		if (isNil(o)) 
			return o;
		if (cdr == null) 
			return cdr = o;
		if (cdr instanceof RPair) 
			return ((RPair)cdr).add(o,b);
		return null;
	}
    
    public static boolean isRPair(Object o) {
        if (o instanceof RPair)
            return true;
        return false;
    }
    
    public static boolean isAtom(Object o) {
		if (isNil(o)) return true;
		return !(o instanceof RPair);
    }
    
    /**
     * Returns the length of a proper list, and 0 for the empty cell. It returns -1 for null, a
     * non-pair, a dotted tail, or a cell with a null car and a non-null cdr. For (a b), the cdr
     * (b) gives 1, so the result is 2.
     */
    public static int isList(Object o) {
        if (o==null) 
            return -1;
        if (o instanceof RPair) {
            if (((RPair)o).car ==null) {
                if (((RPair)o).cdr == null)
                    return 0;
                return -1;
            }
            if (((RPair)o).cdr==null)
                return 1;
            int n = isList(((RPair)o).cdr);
            if (n < 0)
                return n;
            return 1+n;
        }
        return -1;
    }
    
    /**
     * Gives null when this is not a proper list.
     */
    public Object[] toArray() {
        int n = isList(this);
        if (n >= 0) {
            int i;
            Object[] a = new Object[n];
            for (i=0; i<n; i++)
                a[i] = nth(i);
            return a;
        }
        return null;
    }
    
    public static Object[] toArray(Object o) {
        int n = isList(o);
        if (n >= 0) {
            int i;
            Object[] a = new Object[n];
            for (i=0; i<n; i++)
                a[i] = nth(o,i);
            return a;
        }
        return null;
    }
    

    /**
     * An empty b gives a one-element list that ends in null rather than pointing at nil.
     */
    public static RPair cons(Object a, RPair b) {
        if (isNil(b))
            return new RPair(a,null);
        return new RPair(a,b);
    }
    
    public Object car() { return car; }

    public Object cdr() { return cdr; }

    public Object Cdr() { 
        if (cdr == null) return nil;
        return cdr; 
    }

    /**
     * Null when the tail is an atom.
     */
    public RPair CDR() { 
        if (cdr == null) return nil;
        if (cdr instanceof RPair) 
            return (RPair)cdr; 
        return null;
    }
    
    public Object nth(int n) {
    	if (n<0)
    		return null;
        if (n==0) 
            return car;
        if (cdr instanceof RPair)
            return ((RPair)cdr).nth(n-1);
        return null;
    }

    public static Object nth(Object o, int n) {
        if (o == null || n < 0) return null;
        if (o instanceof RPair) {
            if (n == 0)
                return ((RPair)o).car;
            return nth(((RPair)o).cdr,n-1);
        }
        return null;
    }

    public Object car, cdr;

	/**
	 * Builds a new tree in which every car or cdr equal to a becomes b. Passing a as null fills
	 * null fields with b. A null field stays null when a is not null.
	 */
	public RPair substitute(Object a, Object b) {
		Object ca = null, cd = null;
		if (car == null) {
			if (a == null) 
				ca = b;
		} else if (car.equals(a))
			ca = b;
		else if (car instanceof RPair)
			ca = ((RPair)car).substitute(a,b);
		else
			ca = car;
		if (cdr == null) {
			if (a == null) 
				cd = b;
		} else if (cdr.equals(a))
			cd = b;
		else if (cdr instanceof RPair)
			cd = ((RPair)cdr).substitute(a,b);
		else
			cd = cdr;
		return new RPair(ca,cd);
	}

	// guards against endless recursion on self-referencing structures
	private boolean loop = false;
	
	/**
	 * The flag is set while this cell prints, so if the cell is reached again it prints as "RPair"
	 * plus its hash code.
	 */
	public String toString() {
		if (loop) 
			return "RPair"+hashCode();
		loop = true;
		String s = "("+toStringWOP()+")";
		loop = false;
        return s;
    }

    // string form without the enclosing parentheses
    private String toStringWOP() {
    	String s;
		if (car == null)
			s = "";
		else 
			s = car.toString();
		// A pair tail continues after a space, while an atom tail follows " , ", matching the
		// reader's comma syntax.
		if (cdr == null)
            return s;
        if (cdr instanceof RPair) 
            return s + " "+ ((RPair)cdr).toStringWOP();
        return s+" , "+cdr.toString();
    }
    
    public String toString(boolean b) {
        if (b)
            return toString();
        return toStringWOP();
    }
    
    /**
     * Null counts as equal to an empty cell. The fields are compared by identity or by a recursive
     * equals.
     */
    public boolean equals(Object o) {
        if (o==null)
            return car == null && cdr == null;
        if (o instanceof RPair)
            return (((RPair)o).car == car || (((RPair)o).car != null && ((RPair)o).car.equals(car))) && 
                   (((RPair)o).cdr == cdr || (((RPair)o).cdr != null && ((RPair)o).cdr.equals(cdr)));
        return false;
    }
    
}
