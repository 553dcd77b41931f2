/*
 * Exercises the SysReflect helpers against a small public Bean, a Serializable class and two
 * DynProxy subclasses. The tests cover calling methods by name, copying fields to and from maps,
 * setting fields from strings, finding methods and constructors, building proxies, finding threads
 * and converting strings to typed values. Each test builds its own objects, and Bean has no static
 * fields, so the tests share no state and may run in any order. Where a helper reports failure
 * without throwing, the tests pin down which signal it uses: null, a negative number, false, a
 * returned exception, or a report to a SimpleExceptionListener.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SysReflectTest {

    /**
     * Public fields of primitive, boxed, String and File types give the field setters one target
     * for each conversion path; boxed stays null unless set, which the map and null-field checks
     * rely on.
     */
    public static class Bean {
        public int n;
        public long l;
        public boolean b;
        public String s;
        public Integer boxed;
        public Long big;
        public File file;
        public double d;

        public int twice(int x) {
            return 2 * x;
        }

        public String getName() {
            return s;
        }
    }

    /**
     * Declares serialVersionUID 7, so getSerialVersionUID can be seen to return the declared value
     * and not the fallback 42.
     */
    static class Serial implements java.io.Serializable {
        private static final long serialVersionUID = 7L;
    }

    /**
     * Wraps any object; the test expects OK true for a String target and length() to give 4 for
     * abcd.
     */
    public static class Length extends SysReflect.DynProxy {
        public Length(Object o) {
            super(o);
        }

        public int length() {
            // Passes the first key that M's key-set iterator yields to the inherited invoke, with
            // Integer as the expected result type.
            return invoke(Integer.class, M.keySet().iterator().next());
        }
    }

    /**
     * Adds a public method that String lacks; wrapping a String is then expected to leave OK
     * false.
     */
    public static class Missing extends Length {
        public Missing(Object o) {
            super(o);
        }

        public int noSuchMethod() {
            return 0;
        }
    }

    @Test
    void invokesMethodsByName() throws Exception {
        Bean bean = new Bean();
        assertEquals(8, SysReflect.invoke("twice", bean, 4));
        // The name-first form is expected to throw IllegalAccessException here, while the
        // object-first form below returns 1 for the same call.
        assertThrows(IllegalAccessException.class, () -> SysReflect.invoke("indexOf", "abc", "b"));
        // invokeNE hands the exception back as its result instead of throwing it.
        assertInstanceOf(IllegalAccessException.class, SysReflect.invokeNE("missing", bean, null));

        // The cast to Object selects the object-first overload; without it the String literal
        // would bind to the name-first form.
        assertEquals(1, SysReflect.invoke((Object) "abc", "indexOf", "b"));
        assertEquals(6, SysReflect.invoke(bean, "twice", 3));
        // A Class target reaches static methods, so parseInt("12") gives 12.
        assertEquals(12, SysReflect.invoke(Integer.class, "parseInt", "12"));
        // Bean.class with the instance method twice is still expected to give 4 for 2.
        assertEquals(4, SysReflect.invoke(Bean.class, "twice", 2));
        // The (Object) cast passes null as one argument rather than as a null varargs array, so
        // equals(null) runs and answers false.
        assertEquals(false, SysReflect.invoke((Object) "abc", "equals", (Object) null));
        // The String "3" is not converted to match twice(int), so the lookup fails with
        // NoSuchMethodException.
        assertThrows(NoSuchMethodException.class, () -> SysReflect.invoke(bean, "twice", "3"));
        SimpleExceptionListener listener = new SimpleExceptionListener();
        // With a listener, both failures return null, one for an unknown name and one for "x"
        // given to an int parameter; N() then reads 2.
        assertNull(SysReflect.invoke(listener, bean, "missing"));
        assertNull(SysReflect.invoke(listener, bean, Bean.class.getMethod("twice", int.class), "x"));
        assertEquals(2, listener.N());
        // Object has no getName, so the fallback "x" comes back.
        assertEquals("x", SysReflect.getName(new Object(), "x"));
    }

    @Test
    void copiesFieldsToAndFromMaps() {
        Bean bean = new Bean();
        bean.n = 3;
        bean.s = "s";
        Map<String, Object> map = new HashMap<>();
        // toMap returns 0 and leaves null fields such as boxed out of the map.
        assertEquals(0, SysReflect.toMap(bean, map));
        assertEquals(3, map.get("n"));
        assertFalse(map.containsKey("boxed"));
        Bean copy = new Bean();
        assertEquals(3, SysReflect.fromMap(map, copy));
        assertEquals(3, copy.n);
        assertEquals("s", copy.s);
        // A null target gives -1 from toMap and -2 from fromMap, so the two helpers use distinct
        // codes.
        assertEquals(-1, SysReflect.toMap(bean, null));
        assertEquals(-2, SysReflect.fromMap(map, null));
        assertEquals("boxed", SysReflect.testNullFields(copy));
        // echoFields writes one name=value line per field, ended by CR LF.
        assertTrue(SysReflect.echoFields(copy).contains("n=3\r\n"));
    }

    @Test
    void fillsAndSetsFieldsFromStrings() throws Exception {
        Bean bean = new Bean();
        // Pairs are read as name, value; n, file, d and boxed convert from their strings, l gets
        // the unparsable "bad", and the trailing "odd" has no value; the call is expected to
        // return 3.
        assertEquals(3, SysReflect.fillObject(bean, "n", "5", "s", "x", "file", "/tmp", "d", "1.5", "boxed", "7", "l", "bad", "odd"));
        assertEquals(5, bean.n);
        assertEquals(new File("/tmp"), bean.file);
        assertEquals(1.5, bean.d);
        assertEquals(7, bean.boxed);
        assertEquals(-1, SysReflect.fillObject(bean, (List<String>) null));
        // A null list gives -1, but an empty list is expected to give 8.
        assertEquals(8, SysReflect.fillObject(bean, new ArrayList<String>()));

        SimpleExceptionListener listener = new SimpleExceptionListener();
        assertEquals(7, SysReflect.setObjectFields(listener, bean, "s", "y", "n", "6"));
        assertEquals("y", bean.s);
        assertEquals(1, listener.N());

        // setArgToField converts across types: String to int, Integer to long, "TRUE" to boolean,
        // Long to Integer, String to Long, and null into a String field.
        SysReflect.setArgToField(bean, "n", "9");
        SysReflect.setArgToField(bean, "l", 10);
        SysReflect.setArgToField(bean, "b", "TRUE");
        SysReflect.setArgToField(bean, "boxed", 11L);
        SysReflect.setArgToField(bean, "big", "12");
        SysReflect.setArgToField(bean, "s", null);
        assertEquals(9, bean.n);
        assertEquals(10L, bean.l);
        assertTrue(bean.b);
        assertEquals(11, bean.boxed);
        assertEquals(12L, bean.big);
        assertNull(bean.s);
        // Refused with IllegalAccessException: null into a primitive int, "yes" into a boolean,
        // and a Double into the double field.
        assertThrows(IllegalAccessException.class, () -> SysReflect.setArgToField(bean, "n", null));
        assertThrows(IllegalAccessException.class, () -> SysReflect.setArgToField(bean, "b", "yes"));
        assertThrows(IllegalAccessException.class, () -> SysReflect.setArgToField(bean, "d", 2.0));
        assertTrue(SysReflect.setField(bean, "l", "13"));
        assertFalse(SysReflect.setField(bean, "missing", "1"));
        // The Field overload also takes a string, so "14" lands in n as 14.
        assertTrue(SysReflect.setField(bean, SysReflect.getField(Bean.class, "n"), "14"));
        assertEquals(14, bean.n);
        assertFalse(SysReflect.setField(bean, SysReflect.getField(Bean.class, "file"), "15"));
        assertNull(SysReflect.getField(Bean.class, "missing"));
    }

    @Test
    void findsMethodsAndConstructorsForObjects() throws Exception {
        // The overload is chosen from the runtime argument types: a String selects
        // indexOf(String), the Integer 98 selects indexOf(int), and null selects equals(Object).
        assertEquals(String.class.getMethod("indexOf", String.class), SysReflect.getMethodForObjects(String.class, "indexOf", "b"));
        assertEquals(String.class.getMethod("indexOf", int.class), SysReflect.getMethodForObjects(String.class, "indexOf", 98));
        assertEquals(String.class.getMethod("equals", Object.class), SysReflect.getMethodForObjects(String.class, "equals", (Object) null));
        assertNull(SysReflect.getMethodForClasses(Bean.class, "twice", (Class) null));
        // Two Integers match Point(int, int); a single String matches no constructor and gives
        // null.
        assertEquals(new Point(1, 2), SysReflect.newInstance(Point.class, 1, 2));
        assertNull(SysReflect.newInstance(Point.class, "x"));
        assertInstanceOf(Bean.class, SysReflect.newInstance(Bean.class));
        // An interface cannot be instantiated, so newInstance returns null.
        assertNull(SysReflect.newInstance(Runnable.class));
        assertNull(SysReflect.newInstance(Point.class.getConstructor(int.class, int.class), "a", "b"));
        // With no parameter classes, the no-argument constructor is returned.
        assertEquals(Point.class.getConstructor(), SysReflect.getConstructorForClasses(Point.class));
        assertNull(SysReflect.getConstructor(Point.class, String.class));
        assertNull(SysReflect.getMethod(Bean.class, "twice", long.class));
        assertNull(SysReflect.getClass("no.such.Class"));

        Map<String, Method> unique = SysReflect.getUniqueNameMethods(Bean.class);
        assertTrue(unique.containsKey("twice"));
        // The map holds twice but not wait.
        assertFalse(unique.containsKey("wait"));
        assertEquals("int twice(int)", SysReflect.method2str(unique.get("twice")));
        assertTrue(SysReflect.getStaticMethods(Integer.class, null) > 0);
        List<java.lang.reflect.Field> statics = new ArrayList<>();
        // statics.size() is evaluated before getStaticFields runs, so this expects a return of 0,
        // which matches Bean declaring no static field.
        assertEquals(statics.size(), SysReflect.getStaticFields(Bean.class, statics));
    }

    @Test
    void buildsProxies() throws Exception {
        // The proxy implements an interface named by string, and a handler that returns null is
        // enough for the void run(); an unknown name gives null.
        Runnable proxy = (Runnable) SysReflect.newProxy(null, (o, m, a) -> null, "java.lang.Runnable");
        proxy.run();
        assertNull(SysReflect.newProxy(null, (o, m, a) -> null, "no.Such"));

        Length length = new Length("abcd");
        assertTrue(length.OK);
        assertEquals(4, length.length());
        assertNull(length.EX());
        assertFalse(new Missing("x").OK);

        Method twice = Bean.class.getMethod("twice", int.class);
        assertTrue(SysReflect.hasMethods(new Bean(), twice));
        assertFalse(SysReflect.hasMethods("x", twice));
        // hasMethods accepts an interface as well as Method objects; Thread implements Runnable.
        assertTrue(SysReflect.hasMethods(new Thread(), Runnable.class));
        assertTrue(SysReflect.isExternalInstanceOf("x", CharSequence.class));
        // isExternalInstanceOf accepts either an instance or a Class as its first argument.
        assertTrue(SysReflect.isExternalInstanceOf(String.class, String.class));
        assertFalse(SysReflect.isExternalInstanceOf("x", Runnable.class));
        assertSame(CharSequence.class, SysReflect.getInterface(String.class, "java.lang.CharSequence"));
    }

    @Test
    void findsThreadsAndConverts() {
        Thread me = Thread.currentThread();
        assertSame(me, SysReflect.getThreadById(me.getId()));
        assertSame(me, SysReflect.getThreadByName(me.getName()));
        assertNull(SysReflect.getThreadByName("no such thread"));
        assertTrue(List.of(SysReflect.getThreads()).contains(me));
        // An uninterrupted sleep returns null.
        assertNull(SysReflect.sleep(1));

        assertEquals(12, SysReflect.convert("12", int.class));
        assertEquals("s", SysReflect.convert("s", String.class));
        assertNull(SysReflect.convert("x", int.class));
        // Each string is converted with the class at the same index; a length mismatch or any
        // failed element makes the whole result null.
        assertArrayEquals(new Object[] {true, 5L}, SysReflect.convert(new String[] {"true", "5"}, new Class[] {boolean.class, long.class}));
        assertNull(SysReflect.convert(new String[] {"1"}, new Class[0]));
        assertNull(SysReflect.convert(new String[] {"x"}, new Class[] {int.class}));
        // Object declares no serialVersionUID, so the fallback 42 is returned.
        assertEquals(42L, SysReflect.getSerialVersionUID(Object.class, 42L));
        assertEquals(7L, SysReflect.getSerialVersionUID(Serial.class, 42L));
    }
}
