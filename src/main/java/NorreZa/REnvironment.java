package NorreZa;

import java.util.Vector;

/**
 * <p>An environment of the LISP dialect: a chain of frames (RFrame),
 * the first frame first. define() binds in the first frame, set()
 * changes the binding in the nearest frame that holds the name and
 * lookup() reads from the nearest frame that binds it.</p>
 */
public class REnvironment {

    private RPair frames;

    public REnvironment(RFrame frame) {
        this(new RPair(frame, null));
    }

    private REnvironment(RPair frames) {
        this.frames = frames;
    }

    public REnvironment extend(RFrame frame) {
        return new REnvironment(new RPair(frame, frames));
    }

    // the nearest frame that binds the name, else null
    private RFrame frame(Object key) {
        for (RPair p = frames; !p.isNil(); p = p.CDR()) {
            if (((RFrame)p.car()).lookup(key) != null) {
                return (RFrame)p.car();
            }
        }
        return null;
    }

    public Object lookup(Object key) {
        RFrame f = frame(key);
        if (f == null) {
            return null;
        }
        return f.lookup(key);
    }

    public Object define(Object key, Object value) {
        return ((RFrame)frames.car()).bind(key, value);
    }

    public Object set(Object key, Object value) {
        RFrame f = frame(key);
        if (f == null) {
            return define(key, value);
        }
        return f.bind(key, value);
    }

    public Object[] keys() {
        Vector keys = new Vector();
        for (RPair p = frames; !p.isNil(); p = p.CDR()) {
            Object[] k = ((RFrame)p.car()).keys();
            for (int x = 0; x < k.length; x++) {
                if (!keys.contains(k[x])) {
                    keys.add(k[x]);
                }
            }
        }
        return keys.toArray();
    }

    public Object[] keys(Class c, boolean exact) {
        Vector keys = new Vector();
        Object[] k = keys();
        for (int x = 0; x < k.length; x++) {
            Object value = lookup(k[x]);
            if (exact ? value.getClass() == c : c.isInstance(value)) {
                keys.add(k[x]);
            }
        }
        return keys.toArray();
    }

    public String toString(boolean b) {
        return frames.toString(b);
    }

    public String toString() {
        return toString(true);
    }
}//class REnvironment
