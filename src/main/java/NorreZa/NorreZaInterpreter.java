/*
 * Wraps a NorreZa evaluator together with its own REnvironment, built over an empty RFrame, so
 * that every evaluation shares the same bindings. Eval splits text into several expressions with
 * RPair.Tokenize, evaluates them in order and returns the last result. The counter methods read or
 * replace the evaluator's counter.
 */
package NorreZa;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <p>Wertet Lisp-Ausdruecke in einer eigenen Umgebung aus.</p>
 * */
public class NorreZaInterpreter {

  public REnvironment ENV;
  private NorreZa lisp;

  /**
   * Swaps in the new counter value and returns the previous one, so a caller can restore it later.
   */
  public int counter(int value) {
      int old = lisp.counter;
      lisp.counter = value;
      return old;
  }

  public int counter() {
    return lisp.counter;
  }

  public NorreZaInterpreter(NorreZa lisp) {
    RFrame basis = new RFrame();
    ENV = new REnvironment(basis);
    this.lisp=lisp;
  }

    /**
     * Returns null when tokenizing yields null; an empty array also gives null, because result is
     * never assigned.
     */
    public Object Eval(String arg){
        Object[] exps = RPair.Tokenize(arg);
        if(exps==null){
            return null;
        }
        Object result=null;
        for(int x=0;x<exps.length;x++){
            result = lisp.eval(exps[x], ENV);
        }
        return result;
    }

    public Object eval(String exp) {
        return lisp.eval(
            RPair.tokenize(exp),
            ENV);
    }

    public String toString(){
        return lisp.toString()+" on "+ENV.toString(false);
    }

    public static void main(String[] args) {
        if (args.length>0) {
            String arg="";
            for (int x=0;x<args.length;x++){
                arg+=" "+args[x];
            }
            // Drops the leading space added by the join loop, so args "a" and "b" become " a b"
            // and then "a b".
            arg = arg.substring(1);
            URL[] urls = new URL[1];
            File f = new File(System.getProperty("user.dir"));
            try {
                urls[0] = f.toURL();
            } catch (MalformedURLException e) {
            }
            RClassLoader rcl = new RClassLoader(urls);
            NorreZaInterpreter rli = new NorreZaInterpreter(new NorreZaJava(rcl));
            System.out.println(rli.Eval(arg));
        } else {
            System.out.println("[null]");
        }
    }

}
