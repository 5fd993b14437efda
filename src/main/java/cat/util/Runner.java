/*
 * Wraps either a Runnable or a public method found by reflection so it can run as a Runnable, and
 * offers static helpers that find and invoke methods by name. When Type.isClass accepts src it is
 * used as the Class and the call gets a null receiver, which reaches static methods; otherwise the
 * method is looked up on src's runtime class and invoked on src. The constructors that take a
 * method name resolve the Method at construction, so a lookup failure surfaces there as
 * NoSuchMethodException.
 */
package cat.util;

import cat.io.Logger;
import cat.types.Type;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Runner implements Runnable {
	/**
	 * Takes parameter types from the arguments' runtime classes; a null element maps to Object,
	 * and getMethod needs exact matches, so an Integer argument finds a method declared with
	 * Integer, not int.
	 */
	private static Class[] getObjectsClass(Object[] objects) {
		Class[] cs;
		if (objects == null) {
			cs = null;
		} else {
			cs = new Class[objects.length];
			for (int i = 0; i < objects.length; i++) {
				Object o = objects[i];
				if (o == null) {
					cs[i] = Object.class;
				} else {
					cs[i] = o.getClass();
				}
			}
		}
		return (cs);
	}

	public static Method getMethod(Object src, String name) throws NoSuchMethodException {
		Class c = Type.isClass(src) ? (Class) src : src.getClass();
		// A null type array asks Class.getMethod for a public method with no parameters.
		return (c.getMethod(name, null));
	}

	public static Method getMethod(Object src, String name, Class type) throws NoSuchMethodException {
		return (Runner.getMethod(src, name, type == null ? null : new Class[] { type }));
	}

	public static Method getMethod(Object src, String name, Class[] types) throws NoSuchMethodException {
		Class c = Type.isClass(src) ? (Class) src : src.getClass();
		return (c.getMethod(name, types));
	}

	public static Object invoke(Object src, String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return (Runner.invoke((Type.isClass(src) ? null : src), Runner.getMethod(src, name), null));
	}

	public static Object invoke(Object src, String name, Object[] args) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return (Runner.invoke((Type.isClass(src) ? null : src), Runner.getMethod(src, name, Runner.getObjectsClass(args)), args));
	}

	public static Object invoke(Object src, String name, Class type, Object arg) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// A null type selects the no-argument method and passes no arguments, ignoring arg.
		return (Runner.invoke((Type.isClass(src) ? null : src), Runner.getMethod(src, name, type == null ? null : new Class[] { type }), type != null ? new Object[] { arg } : null));
	}

	public static Object invoke(Object src, String name, Class[] types, Object[] args) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return (Runner.invoke((Type.isClass(src) ? null : src), Runner.getMethod(src, name, types), args));
	}

	public static Object invoke(Object src, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
		return (method.invoke(src, args));
	}

	private Runnable runnable = null;
	private Method method = null;
	private Object src = null;
	private Object[] args = null;
	private Logger logger = null;

	private Runner(Object src, Method method, Object[] args, Logger logger) {
		if (method == null) {
			throw (new NullPointerException());
		}

		this.method = method;
		this.src = src;
		this.args = args;
		this.setLogger(logger);
	}

	public Runner(Runnable runnable) {
		if (runnable == null) {
			throw (new NullPointerException());
		}

		this.runnable = runnable;
	}

	public Runner(Runnable runnable, Logger logger) {
		this(runnable);
		this.setLogger(logger);
	}

	public Runner(Object src, String methodName) throws NoSuchMethodException {
		this(src, methodName, null, null, null);
	}

	public Runner(Object src, String methodName, Logger logger) throws NoSuchMethodException {
		this(src, methodName, null, null, logger);
	}

	public Runner(Object src, String methodName, Object[] args) throws NoSuchMethodException {
		// Parameter types come from the args' classes once, here, not at each run().
		this(src, methodName, Runner.getObjectsClass(args), args, null);
	}

	public Runner(Object src, String methodName, Class[] types, Object[] args) throws NoSuchMethodException {
		this(src, methodName, types, args, null);
	}

	public Runner(Object src, String methodName, Class[] types, Object[] args, Logger logger) throws NoSuchMethodException {
		this((Type.isClass(src) ? null : src), Runner.getMethod(src, methodName, types), args, logger);
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Exceptions from a wrapped Runnable reach the caller; a reflective call's Exception,
	 * including InvocationTargetException around the method's own throw, goes to the logger or to
	 * standard error.
	 */
	public void run() {
		if (this.runnable != null) {
			this.runnable.run();
		} else {
			try {
				this.method.invoke(this.src, this.args);
			} catch (Exception ex) {
				if (this.logger != null) {
					this.logger.error("", ex);
				} else {
					ex.printStackTrace();
				}
			}
		}
	}
}
