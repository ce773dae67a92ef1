package NorreZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Dierser Baustein realisiert einen Frame (Zuordnung) von Symbolen
 einer LISP-Dialoges zu Konstanten, Zeichenketten oder beliebigen
 Objekten. Zum Zugriff auf die verbundenen Objekte gehören die
 Methoden bind() und lookup().Die Methode bind() schreibt den
 Wert an eine Stelle und lookup() holt den Wert ab. </p>
 */

public class RFrame {
    
    private Hashtable table;
    
    public RFrame() {
        table = new Hashtable();
    }
    
    public RFrame(Object rbp, Object rbo) {
        table = new Hashtable();
        bind(rbp, rbo);
    }
    
    /**
     * A pair pattern binds element-wise against a pair value via car and cdr; a non-pair value
     * binds nothing and returns null. A null value removes the binding, since Hashtable rejects
     * null. Returns the value now found under rbp.
     */
    public Object bind(Object rbp, Object rbo) {
        if (rbp == null) {
            return null;
        }
        if (RPair.isRPair(rbp)) {
            if (!RPair.isRPair(rbo)) {
                return null;
            }
            bind(((RPair)rbp).car(), ((RPair)rbo).car());
            bind(((RPair)rbp).cdr(), ((RPair)rbo).Cdr());
        } else {
            if (rbo != null) {
                table.put(rbp, rbo);
            } else {
                table.remove(rbp);
            }
        }
        return lookup(rbp);
    }
    public Object lookup(Object rbp) {
        if (rbp == null) {
            return null;
        }
        return table.get(rbp);
    }
    /**
     * Snapshot of the keys in Hashtable order, which is unspecified.
     */
    public Object[] keys() {
        Object[] keys = new Object[table.size()];
        Enumeration e = table.keys();
        int x = 0;
        while (e.hasMoreElements()) {
            keys[x++] = e.nextElement();
        }
        return keys;
    }
    /**
     * Stops recursion when a bound value prints this frame again; the nested call yields RFrame
     * plus hashCode.
     */
    private boolean loop=false;
    public String toString(){
        if(loop){
            return "RFrame"+hashCode();
        }
        loop=true;
        String erg = table.toString();
        loop=false;
        return erg;
  }
}//class RFrame
