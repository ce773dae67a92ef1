package NorreZa;

/**
* NorreZa.java. NorreZa is the core language for an NorreZa experimental implementation.
*/
public class NorreZa {
    /**
     * The true value returned by atom? and eq?.
     */
    public static final Boolean t = new Boolean(true);
    public static boolean isTrue( Object b ) {
	// Only a Boolean true counts; RPair.nil, which the primitives return for false, and every
	// other value are false.
	return b!=null && (b instanceof Boolean) && ((Boolean) b).booleanValue();
    }

    public int counter = 0; // Counter of evaluations
    
    /** This is the core evaluator for the LISP language.
    *
    * The expressions to be processed by this evaluator are made of RPair
    * objects.
    *
    * @see RPair.java
    */
    public Object eval(Object expression, REnvironment environment)
    { // eval - Method
	// Counts every call, nested ones included.
	counter = counter + 1; // Counter of evaluations
	if (expression == null)           return null;
	// When the lookup gives null the atom is its own value, so unbound names act as symbols.
	if (RPair.isAtom(expression))     { Object obj = environment.lookup(expression); if (obj==null) return expression; else return obj; }
	RPair thisPair = (RPair)expression; // thisPair is a PAIR and therefore an RPair
	if (isSpecial(thisPair))           return evalSpecial(thisPair, environment);
	// Keyword forms are matched on the unevaluated head before apply, so binding a name such as
	// quote or cond does not change them.
	if ("quote".equals(thisPair.car()))  return thisPair.CDR().car();
	if ("eval".equals(thisPair.car()))   return evalEval(thisPair, environment);
	if ("set!".equals(thisPair.car()))   return evalSet(thisPair, environment);
	if ("def".equals(thisPair.car()))    return evalDef(thisPair, environment);
	if ("cond".equals(thisPair.car()))   return evalCond(thisPair, environment);
	if ("lambda".equals(thisPair.car())) return evalLambda(thisPair, environment);  
	if ("rho".equals(thisPair.car()))    return evalRho(thisPair, environment);  
	return apply(thisPair, environment);
    } // eval


    /** Check if it a special operation or function.
    *
    * In this implementation no special functions have been implemented, so this method always return false.
    */
    boolean isSpecial( RPair thisPair ) {
	return false;
    } // isSpecial


    /** Evaluate a special operation or function.
    *
    * In this implementation no special functions have been implemented.
    */
    Object evalSpecial( RPair thisPair, REnvironment environment ) {
	// Does nothing
	return null;
    } // evalSpecial


    /** Evaluate expressions using eval.
    *
    * The first argument is evaluated and its value is evaluated again, in the
    * current environment or, if given, in the environment the second argument
    * evaluates to.
    */
    Object evalEval( RPair thisPair, REnvironment environment ) {
	Object p = eval(thisPair.nth(1), environment);
	// Both arguments are evaluated before any check, so the second one's side effects happen even
	// when the first is null.
	Object e = eval(thisPair.nth(2), environment);
	if (p==null) return null;
	if (e==null) return eval(p, environment);
	// The value must be an instance of the current environment's runtime class; anything else
	// gives null.
	if (environment.getClass().isInstance(e)) return eval(p, (REnvironment) e);
	return null;
    } // evalEval


    /** Set variables with the same bindings.
    *
    * This processes the (set! g g) forms.
    */
    Object evalSet( RPair thisPair, REnvironment environment ) {
	// The name is not evaluated; only the value expression is.
	Object k = thisPair.nth(1);
	if (k==null) return null;
	return environment.set(k, eval(thisPair.nth(2), environment));
    } // evalSet


    /** Define variables with the same bindings.
    *
    * This processes the (def g g) forms.
    */
    Object evalDef( RPair thisPair, REnvironment environment ) {
	Object k = thisPair.nth(1);
	if (k==null) return null;
	return environment.define(k, eval(thisPair.nth(2), environment));
    } // evalDef


    /** Evaluate conditional expressions.
    *
    * Receives a pair list with the conditional expression (cond ...) to be evaluated.
    */
    Object evalCond( RPair thisPair, REnvironment environment ) {
	return evalClauses(thisPair.CDR(), environment);
    } // evalCond


    /** Evaluate clauses at the methods dealing with conditional operations.
    *
    * Receives a pair list with the clauses to be evaluated for conditional expressions.
    */
    private Object evalClauses( RPair clauses, REnvironment environment ) {
	if (clauses==null) return null;
	Object clause = clauses.car();
	// A clause that is null, not a pair or nil ends the whole cond with null instead of being
	// skipped.
	if (clause==null) return null;
	if (!RPair.isRPair(clause) || RPair.isNil(clause)) return null;
	RPair thisClause = (RPair) clause;
	Object test = eval(thisClause.car(), environment);
	// A clause holding only its test returns the test's value; otherwise the body runs and its
	// last value is returned.
	if (isTrue(test))
	    return (thisClause.cdr()==null) ? test : evalSequence(thisClause.CDR(), environment);
	else return evalClauses(clauses.CDR(), environment);
    } // evalClauses

    
    /** Evaluate and return only the last item of the list.
    *
    * Receives a pair list with the sequence of expressions that are going
    * to be evaluated in order.
    */
    Object evalSequence( RPair pairList, REnvironment environment ) {
	if (pairList==null)         return null;
	// Earlier expressions run only for their side effects; recursion goes one level per
	// expression.
	if (pairList.cdr()==null)   return eval(pairList.car(), environment);
	eval(pairList.car(), environment);
	return evalSequence(pairList.CDR(), environment);    
    } // evalSequence


    /** Create a LAMBDA object correctly arranged.
    *
    * Receives a pair list starting in 'lambda' and returns an RPair list
    * with the appropriate LAMBDA structure.
    *
    * (cons 'LAMBDA (cons environment (cdr (cons 'lambda pairList))))
    */
    Object evalLambda( RPair pairList, REnvironment environment ) {
	// (lambda (x) x) evaluated in E becomes (LAMBDA E (x) x), so nth(1) is the closure
	// environment, nth(2) the parameters and the third CDR the body, as applyLambda reads them.
	return RPair.cons("LAMBDA", RPair.cons(environment, pairList.CDR()));
    } // evalLambda


    /** Create a RHO object correctly arranged.
    *
    * Receives a pair list starting in 'rho' and returns an RPair list
    * with the appropriate RHO structure.
    */
    Object evalRho( RPair pairList, REnvironment environment ) {
	// Unlike LAMBDA, no environment is captured here.
	return RPair.cons("RHO", pairList.CDR());
    } // evalRho


    /** Evaluates pair lists and return the result as an RPair list.
    *
    * Receives a pair list and returns an RPair list with the result.
    */
    RPair evalRPair( RPair pairList, REnvironment environment ) {
	/* Creates a list where each item of the received pair
	* list has been substituted by the result of its
	* evaluation
	*/
	if (pairList==null) return null;
	if (pairList.isNil()) return RPair.nil;
	// Java evaluates the arguments of cons left to right, so items are evaluated in list order.
	return RPair.cons(eval(pairList.car(), environment), evalRPair(pairList.CDR(), environment));
    } // evalRPair


    /** This method evaluates and applies a given operation to a list.
    *
    * Receives a pair list and returns an RPair list with the result.
    */
    Object apply( RPair thisPair, REnvironment environment ) {
	// An unbound atom evaluates to itself, so primitive names reach isPrimitive as their own
	// strings.
	Object abstraction = eval(thisPair.car(), environment);
	if (abstraction==null) {
	    System.err.println("ERROR: null function!");
	    return null;
	}
	// Compound procedures get the argument expressions unevaluated; only primitives get evaluated
	// ones.
	if (RPair.isRPair(abstraction)) // apply compound procedure
	    return applyCompound((RPair) abstraction, thisPair.CDR(), environment);
	if (isPrimitive(abstraction))   // apply primitive procedure
	    return applyPrimitive(abstraction, evalRPair(thisPair.CDR(), environment));
	System.err.println("ERROR: " + abstraction + " undefined!");
	return null;
    } // apply


    /** Check if it is a known operation.
    *
    * Check if the received operation is one of the following: 'cons', 'car', 'cdr',
    * 'atom?', or 'eq?'.
    */
    boolean isPrimitive( Object function ) {
	return ("cons".equals(function) ||
	"car" .equals(function) ||
	"cdr" .equals(function) ||
	"atom?" .equals(function) ||
	"eq?" .equals(function));
    } // isPrimitive


    /** Apply operation.
    *
    * Apply received operation to a pair list. It cheks that the operation is valid.
    */
    Object applyPrimitive( Object function, RPair parameters ) {
	Object op1 = parameters.nth(0);
	if ("cons" .equals(function)) { Object op2 = parameters.nth(1);
	// A pair as second operand gives a proper list, anything else a dotted pair, printed as (a ,
	// b).
	if (RPair.isRPair(op2)) return RPair.cons(op1, (RPair)op2);
	else                  return new RPair(op1, op2);
    }
    // car or cdr of a non-pair gives null rather than an error.
    if ("car"  .equals(function)) {return (RPair.isRPair(op1)) ? ((RPair)op1).car()  : null; }
    if ("cdr"  .equals(function)) {return (RPair.isRPair(op1)) ? ((RPair)op1).Cdr()  : null; }
    if ("atom?".equals(function)) {return (RPair.isAtom(parameters.car())) ? t : RPair.nil; }
    if ("eq?"  .equals(function)) { Object op2 = parameters.nth(1);
    // Two nulls are equal; otherwise equals is used, so equal strings compare equal.
    if (op1==null) return (op2==null) ? t : RPair.nil;
    return op1.equals(op2) ? t : RPair.nil; }
    return null;
} // applyPrimitive


/** Apply compound functions to pair lists.
*
* We receive a pair list starting with LAMBDA or RHO. Then a pair list of values to which
* will be applied a procedure to be indicated. We will not look at the case of a
* RHO coming already complete as when called from the text.
*/
Object applyCompound( RPair thisFunction, RPair parameters, REnvironment environment ) {
	if ("LAMBDA".equals(thisFunction.car()))
		return applyLambda(thisFunction, parameters, environment);
	if ("RHO"   .equals(thisFunction.car()))
		return applyRho   (thisFunction, parameters, environment);
	// Only the LAMBDA and RHO tags apply; a quoted data list used as operator ends here.
	System.err.println("ERROR: " + thisFunction.car() + " undefined!");
	return null;
} // applyCompound


/** Apply Lambda form.
*
* (LAMBDA closure-environment parameters body)
* (cons 'LAMBDA (cons environment (cdr (cons 'lambda pairList))))
*/
Object applyLambda( RPair thisFunction, RPair parameters, REnvironment environment ) {
	Object p;
	try {
		p = evalRPair(parameters, environment);
		REnvironment newEnv = (REnvironment) thisFunction.nth(1);
		Object bindings = thisFunction.nth(2);
		// The arguments were evaluated in the caller's environment, but the body runs in the
		// closure environment extended by one frame pairing the parameter list with those values.
		p = evalSequence(thisFunction.CDR().CDR().CDR(), newEnv.extend(new RFrame(bindings, (RPair)p)));
	} catch (Throwable e) {
		System.err.println("ERROR! in lambda: " + e);
		p = null;
	}
	return p;
} // applyLambda


/** Apply RHO operator.
*
* (rho bindings body)
*/
Object applyRho( RPair thisFunction, RPair parameters, REnvironment environment ) {
	Object p;
	try {
		// Only the first expression after the bindings is used as the body, and nothing is closed
		// over: both evaluations use the caller's environment.
		Object bind = thisFunction.CDR().car();
		// The built form is (body '(bind args...)): evaluating it calls the body on the whole
		// unevaluated call, and its result is evaluated again in the caller's environment. With
		// (rho m (lambda (f) (cons 'car (cdr f)))) and (first '(a b)), f is (m '(a b)), the built
		// form is (car '(a b)) and the value is a.
		p = eval(eval(RPair.cons(thisFunction.CDR().CDR().car(),
		RPair.cons(RPair.cons("quote", RPair.cons(RPair.cons(bind, parameters), null) ), null)), environment),
		environment);
	} catch (Throwable e) {
		System.err.println("ERROR! in rho: " + e);
		p = null;
	}
	return p;
} // applyRho


public String toString() {
	return "NorreZa";
} // toString

} // NorreZa
