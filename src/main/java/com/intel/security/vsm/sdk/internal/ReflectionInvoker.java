/*
 * Calls methods through reflection, with every class and method name given as an XorText that is
 * decoded only at the call. Even the lookup and invoke steps are found and called reflectively.
 * getMethodAndInvoke uses a Class method with parameters (String, Class[]) to look up a method by
 * name and parameter types. invokeFoundMethod calls a found method through a method of its own
 * class taking (Object, Object[]). forName loads a class the same way. The public entry points
 * chain these steps: get a class, or take the target's class, look up the method, then invoke it.
 */
package com.intel.security.vsm.sdk.internal;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class ReflectionInvoker {

	public static Object loadClass(XorText name) throws Exception {

		return forName(name);
	}

	/**
	 * args lists the parameter types and varargs the argument values for the same call.
	 */
	public static Object invokeMethod(Object thisObject, Object[] args, Object... varargs) throws Exception {

		Object method = invokeWithArgs(thisObject, args);
		return invokeOnObject(method, varargs);
	}

	public static Object invokeStatic(XorText name, Object[] args, Object... varargs) throws Exception {

		Object clazz = forName(name);

		return invokeMethod(clazz, args, varargs);
	}

	public static Object invokeMethodChain(Object chain, XorText name,
			Object[] args, Object thisObject, Object... varargs)
			throws Exception {

		Object method = getMethodAndInvoke(chain, name, args);
		return invokeFoundMethod(method, thisObject, varargs);
	}

	public static Object invokeVirtual(XorText name, Object[] args,
			Object thisObject, Object... varargs) throws Exception {

		Object cls = thisObject.getClass();
		return invokeMethodChain(cls, name, args, thisObject, varargs);
	}

	public static Object invokeStaticChain(XorText name, XorText staticName,
			Object[] args, Object thisObject, Object... varargs)
			throws Exception {

		Object clazz = forName(name);
		return invokeMethodChain(clazz, staticName, args, thisObject, varargs);
	}

	private static Object getMethodAndInvoke(Object chain, XorText name,
			Object... args) throws Exception {

		Class<?> getMethod = Class.class;
		Class<?>[] argtypes = new Class[] {
				String.class,
				Class[].class
		};
		Method method = getMethod.getMethod(new XorText(new char[] {}).decode(),
				argtypes);
		// args are parameter types; toClassArray turns them into a Class[] and keeps null as null.
		Object obj = method.invoke(chain, name.decode(), toClassArray(args));
		return obj;
	}

	private static Object invokeFoundMethod(Object chain, Object thisObject,
			Object... args) throws Exception {

		Object methodChain = getMethodAndInvoke(chain.getClass(),
				new XorText(new char[] {}),
				new Object[] {
						Object.class,
						Object[].class
				});
		Method method = (Method) methodChain;
		// Invokes the looked-up method reflectively on the chain object
		Object obj = method.invoke(chain, thisObject, args);
		return obj;
	}

	private static Object forName(XorText name) throws Exception {

		Class<?> chain = Class.class;

		Object forNameMethod = getMethodAndInvoke(chain,
				new XorText(new char[] {}),
				new Object[] {
						String.class,
						boolean.class,
						ClassLoader.class
				});
		Object obj = invokeFoundMethod(forNameMethod, null, new Object[] {
				name.decode(), true, ReflectionInvoker.class.getClassLoader()
		});
		return obj;
	}

	private static Object invokeWithArgs(Object chain, Object[] args)
			throws Exception {

		// Loads a class named by an XorText, looks up its method taking one Class[], and calls
		// that on chain with the parameter types. invokeOnObject then calls the result's Object[]
		// method with the real arguments.
		Object forNameMethod = forName(new XorText(new char[] {}));
		Object declaredMethods = getMethodAndInvoke(forNameMethod,
				new XorText(new char[] {}), new Object[] {
					Class[].class
		});

		Object[] classArray = new Object[1];
		classArray[0] = toClassArray(args);
		Object methodArray = invokeFoundMethod(declaredMethods, chain,
				classArray);
		return methodArray;
	}

	private static Object invokeOnObject(Object thisObject, Object... args)
			throws Exception {

		Object methodArray = getMethodAndInvoke(thisObject.getClass(),
				new XorText(new char[] {}), new Object[] {
					Object[].class
		});

		Object ret = invokeFoundMethod(methodArray, thisObject, new Object[] { args });
		return ret;
	}

	private static Class[] toClassArray(Object[] args) {
		if (null == args)
			return null;

		// Arrays.copyOf throws ArrayStoreException if any element is not a Class.
		return Arrays.copyOf(args, args.length, Class[].class);
	}

}
