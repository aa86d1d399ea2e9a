package app.util2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ReflectionUtils {

	/**
	 * Checks if the signatures of a method and an argument signature match
	 *
	 * @param argTypes The methods argument types
	 * @param args     The supplied signatures
	 * @return true if they match or false otherwise
	 */
	private static boolean argsMatch(Class<?>[] argTypes, Object[] args) {
		// With no args the types must also be null; otherwise only the counts are compared, not
		// the types.
		if (args == null) {
			return argTypes == null;
		} else {
			return argTypes != null && argTypes.length == args.length;
		}
	}

	/**
	 * Walks up the superclasses, so inherited private methods are found, but the parameter types
	 * must match exactly, with no widening or boxing.
	 */
	private static Method findMethod(Class<?> targetClass, String methodName, Class<?>... paramTypes) throws NoSuchMethodException {
		while (true) {
			for (Method method : targetClass.getDeclaredMethods()) {
				if (methodName.equals(method.getName()) && Arrays.equals(method.getParameterTypes(), paramTypes)) {
					return method;
				}
			}
			targetClass = targetClass.getSuperclass();
			if (targetClass == null) {
				throw new NoSuchMethodException(methodName + " " + Arrays.toString(paramTypes));
			}
		}
	}

	/**
	 * Reflective calls a method by its signatures
	 *
	 * @param target     The target to invoke the method
	 * @param targetClass The class to use for finding the method.
	 *                   If null uses the target class as the base
	 * @param methodName The method name
	 * @param argTypes   The argument signatures, if given must match with the args.
	 *                   If not given with args supplied types are determined by the classes of the arguments
	 * @param args       Optional arguments
	 */
	public static Object invokeMethodFull(Object target, Class<?> targetClass, String methodName, Class<?>[] argTypes, Object... args) {
		// Find the method
		if (target == null && targetClass == null) {
			throw new IllegalArgumentException("Target and targetClass is null");
		}
		if (methodName == null) {
			throw new IllegalArgumentException("MethodName is null");
		}

		// Determine the method parameters
		if (targetClass == null) {
			targetClass = target.getClass();
		}

		if (args != null && argTypes == null) {
			// Determine arg types
			argTypes = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				// Types come from runtime classes, so a null argument throws here and a primitive
				// parameter is never matched.
				argTypes[i] = args[i].getClass();
			}
		} else if (!argsMatch(argTypes, args)) {
			throw new IllegalArgumentException("ArgTypes and args length do not match");
		}

		// Invoke the method
		try {
			Method method = findMethod(targetClass, methodName, argTypes);

			// Invoke the method
			method.setAccessible(true);
			// setAccessible lets private methods be called; a null target works only for static
			// methods.
			return method.invoke(target, args);

		} catch (InvocationTargetException e) {
			// Exceptions from the called method are rethrown unchecked with the original cause;
			// lookup or access failures return null instead.
			throw new RuntimeException("Exception was thrown when invoking method: " + methodName, e.getCause());
		} catch (Exception e) {
			e.printStackTrace();
			// On something went wrong, return default null value
			return null;
		}
	}

	/**
	 * Reflective calls a simple method by its name
	 *
	 * @param target     The target to invoke the method
	 * @param methodName The method name
	 */
	public static Object invokeNoArgs(Object target, String methodName) {
		// Passes null args, so argTypes null passes argsMatch and a method with no parameters is
		// looked for.
		return invokeMethodFull(target, target.getClass(), methodName, null);
	}

	/**
	 * Reflective calls a method by its signatures
	 *
	 * @param target     The target to invoke the method
	 * @param methodName The method name
	 * @param argTypes   The argument signatures, if given must match with the args.
	 *                   If not given with args supplied types are determined by the classes of the arguments
	 * @param args       Optional arguments
	 */
	public static Object invokeMethod(Object target, String methodName, Class<?>[] argTypes, Object... args) {
		return invokeMethodFull(target, target.getClass(), methodName, argTypes, args);
	}

}
