/*
 * Static helpers for reflection over public members. They find methods and constructors by name
 * and by the runtime classes of arguments, invoke them, and copy public fields to and from maps or
 * name/value string arrays. Strings become primitive values through PRIMS, a table of wrapper
 * String constructors built once in the static initializer before any helper can run. Most helpers
 * catch failures and report them as null, false, a negative code or a fault count instead of
 * throwing. DynProxy binds the methods a subclass declares to matching public methods of a wrapped
 * object, and further helpers build proxies and list threads.
 */
package frank.lib;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysReflect {
    /**
     * Logger used by most catch blocks; the two log methods below write straight to standard error
     * instead.
     */
    private static final Log SLOG = new Log(SysReflect.class);

    /**
     * Prefix for the log lines and for the messages of exceptions thrown by setArgToField.
     */
    private static final String PRE = SysReflect.class.getName() + ": ";

    /**
     * Prints one PRE-prefixed line to standard error without going through SLOG.
     */
    public static void log(String s) {
        System.err.println(PRE + s);
    }

    /**
     * Prints the stack trace to standard error; invokeNE uses this instead of SLOG.
     */
    private static void log(Throwable thr) {
        thr.printStackTrace();
    }

    /**
     * Compared with == in setArgToField; int.class and Integer.class are distinct Class objects,
     * so a primitive field never matches a wrapper constant.
     */
    private static final Class CLASS_Long, CLASS_Integer, CLASS_int, CLASS_long, CLASS_boolean;
    /**
     * Keys are the primitive classes except char, values the wrapper's public String constructor,
     * so "42" for int.class becomes new Integer("42"), which Field.set unboxes. char has no entry;
     * a lookup for it yields null and the following newInstance throws NullPointerException, which
     * callers catch.
     */
    private static final Map<Class, Constructor> PRIMS;

    /**
     * If any getConstructor lookup throws, the exception is logged and the map keeps only the
     * entries put before it.
     */
    private static Map<Class, Constructor> _gc() {
        final Map<Class, Constructor> map;
        map = new HashMap();
        try {
            final Class p;
            p = String.class;
            map.put(boolean.class, Boolean.class.getConstructor(p));
            map.put(byte.class, Byte.class.getConstructor(p));
            map.put(short.class, Short.class.getConstructor(p));
            map.put(int.class, Integer.class.getConstructor(p));
            map.put(long.class, Long.class.getConstructor(p));
            map.put(float.class, Float.class.getConstructor(p));
            map.put(double.class, Double.class.getConstructor(p));
        } catch (Exception ex) {
            SLOG.ex(ex);
        }
        return map;
    }

    static {
        CLASS_Long = Long.class;
        CLASS_Integer = Integer.class;
        CLASS_int = int.class;
        CLASS_long = long.class;
        CLASS_boolean = boolean.class;
        PRIMS = _gc();
    }

    /**
     * Methods whose name occurs only once in the class.
     *
     * @param cl
     *            Class
     * @return Map key = method name
     */
    public static Map<String, Method> getUniqueNameMethods(Class cl) {
        // res holds names seen exactly once so far; dup remembers overloaded names so a third
        // occurrence is not put back into res. Since getMethods includes inherited public methods,
        // Object's three wait overloads mean "wait" is never returned.
        Map<String, Method> res = new HashMap();
        Map<String, Method> dup = new HashMap();
        Method[] mm = cl.getMethods();
        for (int i = 0; i < mm.length; i++) {
            Method m = mm[i];
            String n = m.getName();
            if (res.get(n) == null && dup.get(n) == null) {
                // Example: foo(int), bar(), foo(String) gives {foo, bar} after two steps, then the
                // second foo moves to dup, leaving {bar}.
                res.put(n, m);    // first occurrence
            } else {
                res.remove(n);    // not unique
                dup.put(n, m);
            }
        }
        return res;
    }

    /**
     * Returns null both when the name is absent and when it is overloaded, so callers cannot tell
     * the two cases apart.
     */
    public static Method getUniqueNameMethod(String methodName, Class cl) {
        Method res = null;
        Method[] mm = cl.getMethods();
        for (int i = 0; i < mm.length; i++) {
            if (mm[i].getName().equals(methodName)) {
                if (res != null) {
                    return null;
                }
                res = mm[i];     // first occurrence
            }
        }
        return res;
    }

    /**
     * Resolves by name alone and passes arg as the single argument, so the method must take
     * exactly one compatible parameter or Method.invoke throws IllegalArgumentException. When o is
     * a Class, lookup runs on that class and the Class object is the target, so only static
     * methods can succeed there.
     */
    public static Object invoke(String methodName, Object o, Object arg) throws IllegalAccessException, InvocationTargetException {
        Object res = null;
        Class cl;
	if (o instanceof Class)
	{
	    cl = (Class) o;
	}
	else
	{
	    cl = o.getClass();
	}
	Method m1 = getUniqueNameMethod(methodName, cl);
        if (m1 != null) {
            res = m1.invoke(o, arg);
        } else {
            // Both an absent and an overloaded name end here.
            throw new IllegalAccessException(SysReflect.class.getName() + ": Method=" + methodName + " missing");
        }
        return res;
    }
    /**
     * noException invoke
     *
     * @param methodName
     *            String
     * @param o
     *            Object
     * @param arg
     *            Object
     * @return Object
     */
    public static Object invokeNE(String methodName, Object o, Object arg) {
        // Returns the Throwable itself on failure, so callers test the result with instanceof
        // Throwable rather than catching.
        try {
            return invoke(methodName, o, arg);
        } catch (Throwable thr) {
            log(thr);
            return thr;
        }
    }

    /**
     * Public fields from obj -- to map e.o. keys = field names
     *
     * @param obj
     *            Object
     * @param map
     *            Map
     * @return int
     */
    public static int toMap(Object obj, Map map) {
        // Codes: -1 null map, -2 null obj, 0 otherwise. A field that reads as null, or whose read
        // fails, is skipped, so an existing map entry of that name stays untouched.
        if (map == null) {
            return -1;
        }
        if (obj == null) {
            return -2;
        }
        Class o_cl = obj.getClass();
        Field[] ff = o_cl.getFields();
        for (int i = 0; i < ff.length; i++) {
            Object v = getField(obj, ff[i], null);
            if (v != null) {
                map.put(ff[i].getName(), v);
            }
        }
        return 0;
    }

    /**
     * Returns the number of public fields with no key in map plus those whose setField failed;
     * keys naming no field are ignored. Example: fields a, b, c and map {a:"1", x:"2"} give 2 for
     * b and c, plus 1 if setting a fails.
     */
    public static int fromMap(Map map, Object obj) {
        if (map == null) {
            return -1;
        }
        if (obj == null) {
            return -2;
        }
        int notOkCnt = 0;
        Class o_cl = obj.getClass();
        Field[] ff = o_cl.getFields();
        for (int i = 0; i < ff.length; i++) {
            // containsKey rather than get, so a key mapped to null is still attempted; null into a
            // primitive field fails in Field.set and is counted.
            if (!map.containsKey(ff[i].getName())) {
                notOkCnt++;
                continue;
            }
            if (!setField(obj, ff[i], map.get(ff[i].getName()))) {
                // field not ok -- ignore
                notOkCnt++;
            }
        }
        return notOkCnt;
    }

    /**
     * Returns the name of the first public field, in getFields order, whose value is null, or null
     * when none is; a field whose read fails counts as null because getField returns null then.
     */
    public static String testNullFields(Object env) {
        SimpleExceptionListener sel = new SimpleExceptionListener();
        Class o_cl = env.getClass();
        Field[] ff = o_cl.getFields();
        for (int i = 0; i < ff.length; i++) {
            Object v = getField(env, ff[i], sel);
            if (v == null) {
                return ff[i].getName();
            }
        }
        return null;
    }

    /**
     * Null for a null class or name, or when no public field of that name exists; Class.getField
     * also finds inherited public fields.
     */
    public static Field getField(Class cl, String n) {
        if (cl == null) {
            return null;
        }
        if (n == null) {
            return null;
        }
        Field f;
        f = null;
        try {
            f = cl.getField(n);
        } catch (Exception ex) {
            return null;
        }
        return f;
    }

    /**
     * Goes through setArgToField's conversions; a null o, unknown name or failed conversion all
     * give false without logging.
     */
    public static boolean setField(Object o, String fname, Object val) {
        try {
            Field f = o.getClass().getField(fname);
            setArgToField(o, f, val);
            return true;
        } catch (Exception exx) {
        }
        return false;
    }

    /**
     * Only String values for primitive fields are converted, through PRIMS; everything else goes
     * to Field.set, which unboxes and widens, so an Integer into a long field works while a Long
     * into an int field throws. Failures are logged and give false.
     */
    public static boolean setField(Object o, Field f, Object val) {
        if (f == null) {
            return false;
        }
        try {
            Class f_cl = f.getType();
            if (f_cl.isPrimitive() && val instanceof String) {
                Constructor c;
                c = PRIMS.get(f_cl);
                // "abc" for an int field makes the Integer constructor throw; newInstance wraps
                // that in InvocationTargetException, caught below.
                val = c.newInstance(val);
            }
            f.set(o, val);
            return true;
        } catch (Exception ex0) {
            SLOG.ex(ex0);
        }
        return false;
    }

    /**
     * A null return means either a null value or a failed read; sel, when given, is told of the
     * failure after it is logged.
     */
    public static Object getField(Object o, Field f, SysExceptionListener sel) {
        try {
            return f.get(o);
        } catch (Exception pex) {
            SLOG.ex(pex);
            if (sel != null) {
                sel.exceptionReceived(pex, SysReflect.class);
            }
        }
        return null;
    }

    /**
     * Stores v unconverted, so it succeeds only for field types that can hold a String, such as
     * String, Object or CharSequence; other types raise IllegalArgumentException, passed to sel.
     */
    public static boolean setObjectField(SysExceptionListener sel, Object f, Field fLd, String v) {
        try {
            fLd.set(f, v);
            return true;
        } catch (Exception exx) {
            if (sel != null) {
                sel.exceptionReceived(exx, SysReflect.class);
            }
            return false;
        }
    }

    /**
     * setObjectFields
     *
     * @param sel
     *            SysExceptionListener
     * @param f
     *            Object
     * @param nv
     *            String[]
     * @return int err-cnt
     */
    public static int setObjectFields(SysExceptionListener sel, Object f, String... nv) {
        // Example: fields a, b, c and nv {"a","1","z","2","b"} run i = 0 and i = 2; "a" is set,
        // "z" names no field, the unpaired "b" is dropped, and b and c stay unset, so the result
        // is 2 if setting a succeeded.
        if (f == null) {
            return -1;
        }
        if (nv == null) {
            return -1;
        }
        // For a Class, the fields come from that class and the Class itself is the target, so only
        // static fields can be set.
        Class fCl = f instanceof Class ? (Class) f : f.getClass();
        Field[] fLds = fCl.getFields();
        Map<String, Field> fMap = new HashMap();
        for (int i = 0; i < fLds.length; i++) {
            fMap.put(fLds[i].getName(), fLds[i]);
        }
        int errCnt = 0;
        // The length - 1 bound stops before an unpaired trailing name.
        for (int i = 0; i < nv.length - 1; i += 2) {
            String n = nv[i];
            String v = nv[i + 1];
            Field fLd = fMap.get(n);
            if (fLd == null) {
                continue;
            }
            // Removing the field on first use makes a repeated name later in nv find nothing and
            // be skipped, and leaves fMap holding exactly the fields never named.
            fMap.remove(n);
            if (!setObjectField(sel, f, fLd, v)) {
                errCnt++;
            }
        }
        errCnt += fMap.size() // missing fields
                ;
        return errCnt;
    }

    /**
     * A null list gives -1; an empty list sets nothing and returns the number of public fields.
     */
    public static int fillObject(Object f, java.util.List<String> nv) {
        if (nv == null) {
            return -1;
        }
        return fillObject(f, nv.toArray(new String[0]));
    }

    /**
     * num= value-- list in Object-fields
     *
     * @param f
     *            Object
     * @param nv
     *            String[]
     * @return int faults
     */
    public static int fillObject(Object f, String... nv) {
        // Same pair walk and counting as setObjectFields, but each value is converted to the
        // field's type by fillObjectField and failures are logged rather than reported.
        if (f == null) {
            return -1;
        }
        if (nv == null) {
            return -1;
        }
        Class fCl = f instanceof Class ? (Class) f : f.getClass();
        Field[] fLds = fCl.getFields();
        Map<String, Field> fMap = new HashMap();
        for (int i = 0; i < fLds.length; i++) {
            fMap.put(fLds[i].getName(), fLds[i]);
        }
        int errCnt = 0;
        for (int i = 0; i < nv.length - 1; i += 2) {
            String n = nv[i];
            String v = nv[i + 1];
            Field fLd = fMap.get(n);
            if (fLd == null) {
                continue;
            }
            fMap.remove(n);
            if (!fillObjectField(f, fLd, v)) {
                errCnt++;
            }
        }
        errCnt += fMap.size() // missing fields
                ;
        return errCnt;
    }

    /**
     * Tries three routes in order: a type that accepts a String gets x itself, a primitive uses
     * PRIMS, and any other type needs a public String constructor, as Integer or BigDecimal have.
     * Example: a double field with "2.5" gets new Double("2.5"), unboxed to 2.5 by set. Without
     * such a constructor, getConstructor throws NoSuchMethodException, which is logged, giving
     * false.
     */
    public static boolean fillObjectField(Object f, Field fLd, String x) {
        try {
            Class fClass = fLd.getType();
            // True for String and for its supertypes such as Object, CharSequence, Comparable and
            // Serializable.
            if (fClass.isAssignableFrom(String.class)) {
                fLd.set(f, x);
                return true;
            }
            if (fClass.isPrimitive()) {
                Constructor cr = PRIMS.get(fClass);
                fLd.set(f, cr.newInstance(x));
                return true;
            }
            Constructor c = fClass.getConstructor(String.class);
            fLd.set(f, c.newInstance(x));
            return true;
        } catch (Exception exx) {
            SLOG.ex(exx);
            return false;
        }
    }

    /**
     * Public fields only; an unknown name throws NoSuchFieldException.
     */
    public static void setArgToField(Object o, String fname, Object val) throws NoSuchFieldException, IllegalAccessException {
        Field f = o.getClass().getField(fname);
        setArgToField(o, f, val);
    }

    /**
     * Null is refused for primitive fields and stored as is otherwise. int and long take any
     * Number or parse toString, boolean takes a Boolean or "true"/"false" in any case, other
     * primitives are rejected, Integer and Long fields are rebuilt from toString, and any other
     * type goes unchanged to Field.set.
     */
    public static void setArgToField(Object o, Field f, Object val) throws IllegalAccessException {
        Class f_cl = f.getType();
        if (val == null) {
            if (f_cl.isPrimitive()) {
                throw new IllegalAccessException(PRE + "obj=" + o + "< f=" + f + "< v=" + val);
            }
            f.set(o, val);
            return;
        }
        if (f_cl.isPrimitive()) {
            if (f_cl == CLASS_int) {
                if (val instanceof Number) {
                    // Narrowing through intValue: a Double 3.9 stores 3.
                    f.setInt(o, ((Number) val).intValue());
                } else {
                    // "7.0" makes parseInt throw NumberFormatException, which is unchecked and
                    // propagates as such, not as IllegalAccessException.
                    f.setInt(o, Integer.parseInt(val.toString()));
                }
                return;
            }
            if (f_cl == CLASS_long) {
                if (val instanceof Number) {
                    f.setLong(o, ((Number) val).longValue());
                } else {
                    f.setLong(o, Long.parseLong(val.toString()));
                }
                return;
            }
            if (f_cl == CLASS_boolean) {
                if (val instanceof Boolean) {
                    f.setBoolean(o, ((Boolean) val).booleanValue());
                    return;
                }
                if ("true".equals(val.toString().toLowerCase())) {
                    f.setBoolean(o, true);
                    return;
                }
                if ("false".equals(val.toString().toLowerCase())) {
                    f.setBoolean(o, false);
                    return;
                }
                throw new IllegalAccessException(PRE + "setBoolean failed: " + "obj=" + o + "< f=" + f + "< v=" + val);
            }
            // other primitive types are not supported
            throw new IllegalAccessException(PRE + "unsupported class cl=" + f_cl + ": obj=" + o + "< f=" + f + "< v=" + val);
        }
        if (f_cl == CLASS_Integer) {
            // Round trip through toString: Integer 5 gives "5" and works, while Double 5.0 gives
            // "5.0" and throws NumberFormatException.
            f.set(o, new Integer(val.toString()));
            return;
        }
        if (f_cl == CLASS_Long) {
            f.set(o, new Long(val.toString()));
            return;
        }
        // Field.set checks the value's type; a mismatch throws IllegalArgumentException.
        f.set(o, val);
    }

    /**
     * Produces one "name=value" line per public field, each ending in CR LF; any exception
     * replaces all text built so far with the exception's string.
     */
    public static String echoFields(Object s) {
        String res;
        res = "";
        try {
            Class cl = s.getClass();
            Field[] ff = cl.getFields();
            for (int i = 0; i < ff.length; i++) {
                res += ff[i].getName() + "=" + ff[i].get(s) + "\r\n";
            }
        } catch (Exception ex) {
            res = "" + ex;
        }
        return res;
    }

    /**
     *
     * @param m
     *            Method
     * @return boolean
     * @see Modifier
     */
    public static boolean isStatic(Method m) {
        boolean rc;
        // Masks the modifier bits with STATIC.
        rc = (m.getModifiers() & Modifier.STATIC) == Modifier.STATIC;
        return rc;
    }

    /**
     *
     * @param f
     *            Field
     * @return boolean
     * @see Modifier
     */
    public static boolean isStatic(Field f) {
        boolean rc;
        // Same test as for methods.
        rc = (f.getModifiers() & Modifier.STATIC) == Modifier.STATIC;
        return rc;
    }

    /**
     * Searches only the interfaces cl lists directly, not those of superclasses or
     * superinterfaces, and compares by fully qualified name, so a same-named interface from
     * another loader also matches.
     */
    public static Class getInterface(Class cl, String fqn) {
        Class res = null;
        Class[] xx = cl.getInterfaces();
        for (int i = 0; i < xx.length; i++) {
            if (xx[i].getName().equals(fqn)) {
                res = xx[i];
                break;
            }
        }
        return res;
    }

    public static Class getClass(String fqn) {
        // Initializes the class and loads it through this class's loader.
        return getClass(fqn, true, SysReflect.class.getClassLoader());
    }

    public static Class getClass(String fqn, boolean init, ClassLoader cl) {
        Class res = null;
        try {
            // Lookup failures such as ClassNotFoundException give null; Errors such as
            // ExceptionInInitializerError are not Exceptions and pass through.
            res = Class.forName(fqn, init, cl);
        } catch (Exception ex) {
            res = null;
        }
        return res;
    }

    /**
     * Exact public parameter types only; any lookup failure gives null.
     */
    public static Method getMethod(Class cl, String methodName, Class... goalArgs) {
        Method m = null;
        try {
            m = cl.getMethod(methodName, goalArgs);
        } catch (Exception ex) {
            return null;
        }
        return m;
    }

    /**
     * Null arguments become null entries, matched loosely below; a null args array means zero
     * arguments.
     */
    public static Method getMethodForObjects(Class cl, String methodName, Object... args) {
	Class[] goalArgs;
	goalArgs = null;
	if (args != null)
	{
	    goalArgs = new Class[args.length];
	    for (int i = 0; i < goalArgs.length; i++)
	    {
		goalArgs[i] = args[i] == null ? null : args[i].getClass();
	    }
	}
	return getMethodForClasses(cl, methodName, goalArgs);
    }

    /**
     * Returns the first public method, in getMethods order, whose name, parameter count and every
     * position are compatible, not the most specific one. Reference parameters accept subtypes or
     * null; a primitive parameter needs the wrapper whose TYPE is exactly that primitive, so
     * Integer fits int but not long, and null never fits.
     */
    public static Method getMethodForClasses(Class cl, String methodName, Class... goalArgs) {
	int goalCount;
	goalCount = goalArgs == null ? 0 : goalArgs.length;
	Method res;
	Method[] mm;
	mm = cl.getMethods();
	for (int i = 0; i < mm.length; i++)
	{
	    Method m = mm[i];
	    if (m.getName().equals(methodName) == false)
	    {
		continue;
	    }
	    Class[] mArgs = m.getParameterTypes();
	    if (mArgs.length != goalCount)
	    {
		continue;
	    }
	    // Set optimistically; the first incompatible position resets it to null.
	    res = m;
	    for (int j = 0; j < goalCount; j++)
	    {
		if (mArgs[j].isPrimitive() == false)
		{
		    if (goalArgs[j] == null) // null may match every non-primitive...
		    {
			continue;
		    }
		    if (mArgs[j].isAssignableFrom(goalArgs[j]) == false)
		    {
			res = null;
			break;
		    }
		}
		else
		{
		    if (goalArgs[j] == null)
		    {
			res = null;
			break;
		    }
		    Class goalPrim;
		    goalPrim = null;
		    try
		    {
			// Wrapper classes expose a static TYPE holding their primitive, e.g. Integer.TYPE ==
			// int.class; a class without a public TYPE leaves goalPrim null, which never equals a
			// primitive.
			Field f = goalArgs[j].getField("TYPE");
			Object o = f.get(null);
			goalPrim = (Class) o;
		    }
		    catch (Exception ex)// NPE, IllegalArgumentException, IllegalAccessException
		    {
		    }
		    if (goalPrim != mArgs[j])
		    {
			res = null;
			break;
		    }
		}
	    }
	    // Example: args ("a", 5) against f(String,long) and f(String,int) reject the long version
	    // at position 1 and return f(String,int).
	    if (res != null)
	    {
		return res;
	    }
	}
	return null;
    }

    /**
     * Builds classes from arguments the same way as getMethodForObjects.
     */
    public static Constructor getConstructorForObjects(Class cl, Object... args) {
	Class[] goalArgs;
	goalArgs = null;
	if (args != null)
	{
	    goalArgs = new Class[args.length];
	    for (int i = 0; i < goalArgs.length; i++)
	    {
		goalArgs[i] = args[i] == null ? null : args[i].getClass();
	    }
	}
	return getConstructorForClasses(cl, goalArgs);
    }

    /**
     * Same matching rules as getMethodForClasses, applied to public constructors; the first
     * compatible one wins.
     */
    public static Constructor getConstructorForClasses(Class cl, Class... goalArgs) {
	int goalCount;
	goalCount = goalArgs == null ? 0 : goalArgs.length;
	Constructor res;
	Constructor[] mm;
	mm = cl.getConstructors();
	for (int i = 0; i < mm.length; i++)
	{
	    Constructor m = mm[i];
	    Class[] mArgs = m.getParameterTypes();
	    if (mArgs.length != goalCount)
	    {
		continue;
	    }
	    res = m;
	    for (int j = 0; j < goalCount; j++)
	    {
		if (mArgs[j].isPrimitive() == false)
		{
		    if (goalArgs[j] == null) // null may match every non-primitive...
		    {
			continue;
		    }
		    if (mArgs[j].isAssignableFrom(goalArgs[j]) == false)
		    {
			res = null;
			break;
		    }
		}
		else
		{
		    if (goalArgs[j] == null)
		    {
			res = null;
			break;
		    }
		    Class goalPrim;
		    goalPrim = null;
		    try
		    {
			Field f = goalArgs[j].getField("TYPE");
			Object o = f.get(null);
			goalPrim = (Class) o;
		    }
		    catch (Exception ex)// NPE, IllegalArgumentException, IllegalAccessException
		    {
		    }
		    if (goalPrim != mArgs[j])
		    {
			res = null;
			break;
		    }
		}
	    }
	    if (res != null)
	    {
		return res;
	    }
	}
	return null;
    }

    /**
     * Exact public parameter types; null on any lookup failure.
     */
    public static Constructor getConstructor(Class cl, Class... goalArgs) {
        Constructor c = null;
        try {
            c = cl.getConstructor(goalArgs);
        } catch (Exception ex) {
            return null;
        }
        return c;
    }

    /**
     * Uses the public no-argument constructor; any Exception, including one thrown by the
     * constructor, gives null.
     */
    public static Object newInstance(Class cl) {
        try {
            return cl.newInstance();
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * A call with only a Class binds to the single-argument overload above, since Java prefers
     * non-varargs candidates.
     */
    public static Object newInstance(Class cl, Object... args) {
	Constructor c;
	c = getConstructorForObjects(cl, args);
	if (c == null)
	{
	    return null;
	}
	// Null here can mean no matching constructor or a failed construction.
	return newInstance(c, args);
    }

    /**
     * args becomes the constructor's argument array; any failure gives null.
     */
    public static Object newInstance(Constructor c, Object... args)  {
        try {
            return c.newInstance(args);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Invokes m; static methods are called without a target, a Class target
     * is instantiated first.
     *
     * @param o
     *		Object
     * @param m
     *		Method
     * @param args
     *            Object[]
     * @throws Exception
     * @return Object
     */
    public static Object invoke(Object o, Method m, Object... args) throws Exception
    {
        Object res = null;
        if (isStatic(m)) {
            res = m.invoke(null, args);
        } else {
	    if (o instanceof Class)
	    {
		// A fresh instance is made on each call through the public no-argument constructor, so its
		// state is lost afterwards; a class without one throws here.
		o = ((Class) o).newInstance();
	    }
            res = m.invoke(o, args);
        }
        return res;
    }

    /**
     *
     * @param o
     *            Object
     * @param methodName
     *            String
     * @param args
     *            Object[]
     * @return Object
     */
    public static Object invoke(Object o, String methodName, Object... args) throws Exception
    {
        // Matches by the runtime classes of args; a null o throws NullPointerException from
        // getClass, and no match throws NoSuchMethodException naming class, method and target.
        Object res;
	int goalCount;
	goalCount = args == null ? 0 : args.length;
        Class[] goalArgs;
	goalArgs = new Class[goalCount];
        for (int i = 0; i < goalCount; i++) {
	    goalArgs[i] = args[i] == null ? null : args[i].getClass();
        }
	Class cl;
	cl = o instanceof Class ? (Class)o : o.getClass();
	Method m;
	m = getMethodForClasses(cl, methodName, goalArgs);
	if (m == null)
	{
	    throw new NoSuchMethodException("cl=" + cl + " mn=" + methodName + " o=" + o);
	}
	res = invoke(o, m, args);
        return res;
    }


    /**
     * Never throws an Exception; a null result cannot be told apart from a method returning null
     * or void. A failure goes to sel when present, otherwise to SLOG, never both.
     */
    public static Object invoke(SysExceptionListener sel, Object o, String mn, Object... args) {
        try {
            return invoke(o, mn, args);
        } catch (Exception ex) {
            if (sel != null) {
                sel.exceptionReceived(ex, SysReflect.class);
            } else {
                SLOG.ex(ex);
            }
        }
        return null;
    }

    /**
     * Same handling for an already resolved Method.
     */
    public static Object invoke(SysExceptionListener sel, Object o, Method m, Object... args) {
        try {
            return invoke(o, m, args);
        } catch (Exception ex) {
            if (sel != null) {
                sel.exceptionReceived(ex, SysReflect.class);
            } else {
                SLOG.ex(ex);
            }
        }
        return null;
    }

    /**
     *
     * @param cl
     *            Class
     * @param uid
     *            long
     * @return long
     */
    public static long getSerialVersionUID(Class cl, long uid) {
        // Reads only a field declared by cl itself, private allowed through setAccessible; the
        // given uid is returned when the field is absent, not readable as long or access is
        // refused.
        try {
            Field fld = cl.getDeclaredField("serialVersionUID");
            fld.setAccessible(true);
            uid = fld.getLong(null);
        } catch (Exception ex) {
        }
        return uid;
    }

    /**
     * crutch
     *
     * @param o
     *            Object
     * @param name
     *            String
     * @return String
     */
    public static String getName(Object o, String name) {
        // Falls back to name when o has no public no-argument getName, the call throws, it returns
        // null, or the result is not a String, which raises ClassCastException inside the try.
        try {
            Class cl = o.getClass();
            Method m = cl.getMethod("getName");
            String res = (String) m.invoke(o);
            return res == null ? name : res;
        } catch (Exception ex) {
        }
        return name;
    }

    /**
     * distribution-name-based
     *
     * @param ccl
     *            Class
     * @param cl
     *            Class
     * @return boolean
     */
    public static boolean isExternalEquals(Class ccl, Class cl) {
	// Comparing fully qualified names treats the same class from two loaders as equal where ==
	// would not; a null argument throws inside the try and gives false.
	try
	{
	    String n1 = ccl.getName();
	    String n2 = cl.getName();
	    if (n2.equals(n1))
	    {
		return true;
	    }
	}
	catch (Exception ex)
	{
	}
	return false;
    }

    /**
     * distribution-name-based
     *
     * @param o
     *            Object
     * @param cl
     *            Class
     * @return boolean
     */
    public static boolean isExternalInstanceOf(Object o, Class cl) {
	Class ccl = o instanceof Class ? (Class) o : o.getClass();
	do // at most two passes: the class itself, then its interface of that name
	{
	    if (isExternalEquals(ccl, cl))
	    {
		return true;
	    }
	    
	    // by iFace-Name
            Class oi = getInterface(ccl, cl.getName());
            if (oi == null)
	    {
		return false;
	    }
	    // The found interface has cl's name, so the next pass's isExternalEquals returns true.
	    ccl = oi;
	}
	while (true);
    }

    /**
     * A null loader falls back to this class's loader. Every name is tried, so each missing
     * interface is logged before null is returned.
     */
    public static Object newProxy(ClassLoader cl, InvocationHandler handler, String... ifaceNames) {
        if (cl == null) {
            cl = SysReflect.class.getClassLoader();
        }
        boolean nullClass = false;
        Class[] ifaces = new Class[ifaceNames.length];
        for (int i = 0; i < ifaces.length; i++) {
            ifaces[i] = getClass(ifaceNames[i], true, cl);
            if (ifaces[i] == null) {
                nullClass = true;
                SLOG.err("interface " + ifaceNames[i] + " missing");
            }
        }
        if (nullClass) {
            return null;
        }
        return newProxy(cl, handler, ifaces);
    }

    public static Object newProxy(ClassLoader cl, InvocationHandler handler, Class... ifaces) {
        if (cl == null) {
            cl = SysReflect.class.getClassLoader();
        }
        // Proxy.newProxyInstance throws IllegalArgumentException when an entry is not an interface
        // or is not visible from cl.
        return Proxy.newProxyInstance(cl, ifaces, handler);
    }

    public static boolean hasMethods(Object obj, Class iface) {
        // iface.getMethods also returns the methods of its superinterfaces.
        return hasMethods(obj, iface.getMethods());
    }

    /**
     * True when each given method has a match per getExternalMethod; an empty list gives true.
     */
    public static boolean hasMethods(Object obj, Method... ms) {
        for (int i = 0; i < ms.length; i++) {
            Method m = getExternalMethod(obj, ms[i]);
            if (m == null) {
                return false;
            }
        }
        return true;
    }

    public static Method getExternalMethod(Object obj, Method im) {
        try {
            // Looks up by name and exact parameter types, on obj itself when it is a Class.
            Method om = (obj instanceof Class ? (Class) obj : obj.getClass()).getMethod(im.getName(), im.getParameterTypes());
            // Interface methods carry ABSTRACT and implementations don't, so that bit is masked;
            // any other difference, such as final or synchronized on the implementation, rejects
            // the match.
            if ((im.getModifiers() & ~Modifier.ABSTRACT) != (om.getModifiers() & ~Modifier.ABSTRACT)) {
		return null;
	    }
	    // Arrays.equals is order-sensitive, so throws A, B does not match throws B, A.
	    if (Arrays.equals(im.getExceptionTypes(), om.getExceptionTypes()) == false) {
		return null;
	    }
	    // Exact identity: a covariant String return does not match a declared Object return.
	    if (im.getReturnType() != om.getReturnType()) {
		return null;
	    }
            return om;
        } catch (Exception pex) {
        }
        return null;
    }

    /**
     * Proxy-wrapper: maps the methods declared by the subclass onto the
     * matching methods of the wrapped object.
     */
    public static class DynProxy {

        /**
         * Becomes false when any method the subclass declares has no compatible counterpart on O;
         * construction still finishes and those methods get no entry in M.
         */
        public boolean OK = true;
	/**
	 * Per-thread failure of the last invoke, cleared on success, so EX() reflects only the calling
	 * thread's latest call.
	 */
	ThreadLocal<Exception> EX = new ThreadLocal();
        /**
         * public for cross-package reflect access
         */
        public Object O;
        /**
         * Set to null in the constructor and not assigned elsewhere in this class.
         */
        public String NAME;
        /**
         * Keys are the subclass's own public methods, values the matching methods on O.
         */
        public HashMap<Method, Method> M;

        /**
         * O is assigned before the loop because getExternalMethod inspects it. getClass() is the
         * runtime subclass, so methods declared in an intermediate class are skipped.
         */
        protected DynProxy(Object obj) {
            O = obj;
            NAME = null;
            M = new HashMap();
            Method[] mm = getClass().getMethods();
            for (int i = 0; i < mm.length; i++) {
                Method m = mm[i];
                if (m.getDeclaringClass() != getClass()) {
                    continue;
                }
                Method om = getExternalMethod(O, m);
                if (om == null) {
                    OK = false;
                    continue; // compatibility issue
                }
                M.put(m, om);
            }
        }

        protected <T> T invoke(Class<T> as, Method m, Object... args) {
            try {
                // A method with no mapping makes M.get return null; the NullPointerException is
                // stored, logged and null returned.
                Object res = M.get(m).invoke(O, args);
                EX.remove();
                // Unchecked cast; as only drives type inference, so a mismatch surfaces at the
                // caller's assignment.
                return (T) res;
            } catch (Exception pex) {
		EX.set(pex);
                SLOG.ex(pex);
            }
            return null;
        }

	public Exception EX()
	{
	    // Null after a successful invoke or before any call on this thread.
	    return EX.get();
	}
    }

    public static Exception sleep(long millis) {
        try {
            // Thread.sleep is static, so the current thread always sleeps.
            Thread.currentThread().sleep(millis);
            return null;
        } catch (Exception ex) {
            SLOG.ex(ex);
            // Returns the exception rather than throwing; catching InterruptedException leaves the
            // thread's interrupt flag cleared.
            return ex;
        }
    }

    public static Thread getThreadById(long tid) {
        // Twice the estimated count of the current thread's group; enumerate fills at most the
        // array length, so threads beyond it are not seen.
        Thread[] ta = new Thread[Thread.activeCount() * 2];
        int ntc = Thread.enumerate(ta);
        for (int i = 0; i < ntc; i++) {
            if (ta[i].getId() == tid) {
                return ta[i];
            }
        }
        return null;
    }

    public static Thread getThreadByName(String tn) {
        Thread[] ta = new Thread[Thread.activeCount() * 2];
        int ntc = Thread.enumerate(ta);
        for (int i = 0; i < ntc; i++) {
            // First match in enumeration order, since thread names need not be unique; a null tn
            // throws NullPointerException.
            if (tn.equals(ta[i].getName())) {
                return ta[i];
            }
        }
        return null;
    }

    public static Thread[] getThreads() {
        Thread[] ta;
        for (;;) {
            ta = new Thread[Thread.activeCount() * 2];
            int ntc = Thread.enumerate(ta);
            // A completely full array may mean threads were dropped, so it retries with a fresh
            // estimate. Example: activeCount 5 gives length 10; enumerate returning 6 yields a
            // copy of 6.
            if (ntc == ta.length) {
                continue;
            }
            return Arrays.copyOf(ta, ntc);
        }
    }

    /**
     * String passes through, and primitive classes go through PRIMS, so convert("12", int.class)
     * gives Integer 12. Wrapper classes such as Integer.class have no entry, so they throw
     * NullPointerException, which is logged, giving null.
     */
    public static Object convert(String val, Class gCl) {
        try {
            if (gCl == String.class) {
                return val;
            }
            Constructor con;
            con = PRIMS.get(gCl);
            return con.newInstance(val);
        } catch (Exception pex) {
            SLOG.ex(pex);
        }
        return null;
    }

    public static Object[] convert(String[] vals, Class[] gCls) {

        if (vals == null) {
            return null;
        }

        if (gCls == null) {
            return null;
        }

        // Null arrays and differing lengths give null before any conversion.
        if (vals.length != gCls.length) {
            return null;
        }

        Object[] os = new Object[vals.length];
        for (int i = 0; i < vals.length; i++) {
            os[i] = convert(vals[i], gCls[i]);
            // The first failed element aborts the whole result; a null value for String also
            // returns null and aborts.
            if (os[i] == null) {
                return null;
            }
        }
        return os;
    }

    public static int getStaticMethods(Class cl, List<Method> x) {
	int cnt;
	cnt = 0;
	// Counts public static methods, inherited ones included; appends them to x only when x is
	// non-null.
	Method[] mm = cl.getMethods();
	for (int i = 0; i < mm.length; i++)
	{
	    Method m = mm[i];
	    if (isStatic(m))
	    {
		cnt++;
		if (x != null)
		{
		    x.add(m);
		}
	    }
	}
	return cnt;
    }
    
    public static int getStaticFields(Class cl, List<Field> x) {
	int cnt;
	cnt = 0;
	// Same for public static fields.
	Field[] mm = cl.getFields();
	for (int i = 0; i < mm.length; i++)
	{
	    Field m = mm[i];
	    if (isStatic(m))
	    {
		cnt++;
		if (x != null)
		{
		    x.add(m);
		}
	    }
	}
	return cnt;
    }

    public static String method2str(Method m)
    {
	String res;
	// Uses Class.getName, so arrays appear in JVM form: a String[] parameter prints as
	// "[Ljava.lang.String;", and indexOf(String,int) gives "int indexOf(java.lang.String,int)".
	res= m.getReturnType().getName() + " " + m.getName() + "(";
	String delim = "";
	Class[] ppp = m.getParameterTypes();
	for (int i = 0; i < ppp.length; i++)
	{
	    res += delim + ppp[i].getName();
	    delim = ",";
	}
	res += ")";
	return res;
    }
    
    public static String field2str(Field f)
    {
	String res;
	// Field.toString gives modifiers, type, declaring class and name.
	res= "" + f;
	return res;
    }

}
