/*
 * Static helpers that turn reflective class lookup, method lookup and invocation into null or
 * default results instead of exceptions. Each step accepts the previous step's null output.
 */
package de.caltalin.smstalk.libs.wrappers;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class ReflectionHelper {

	public static Class<?> loadClass(final String className) {
		if (TextUtils.isEmpty(className)) {
			return null;
		}
		try {
			return Class.forName(className);
		} catch (final ClassNotFoundException e) {
			return null;
		}
	}

	public static Method findMethod(final Class<?> clazz, final String methodName,
			final Class<?>... parameters) {
		if (clazz == null || TextUtils.isEmpty(methodName)) {
			return null;
		}
		try {
			// getDeclaredMethod searches only this class, not its superclasses.
			return clazz.getDeclaredMethod(methodName, parameters);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Any exception, including one thrown by the invoked method itself, returns defaultIfError.
	 */
	public static Object invokeMethod(final Object from, final Object defaultIfError,
			final Method method, final Object... parameters) {
		if (method == null) {
			return defaultIfError;
		}
		try {
			return method.invoke(from, parameters);
		} catch (final Exception e) {
			return defaultIfError;
		}
	}
}
