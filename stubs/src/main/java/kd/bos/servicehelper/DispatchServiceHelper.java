// Stand-in for the host platform (kd.bos): calls another app's service. The service is the class
// stub.dispatch.<cloud>.<app>.<service> (the replacements in stubs/), its public method of that name
// and number of parameters.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		String className = "stub.dispatch." + cloudId + "." + appId + "." + serviceName;
		try {
			Class<?> cls = Class.forName(className);
			for (Method m : cls.getMethods()) {
				if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
					return m.invoke(cls.getDeclaredConstructor().newInstance(), params);
				}
			}
			throw new IllegalStateException("no method " + methodName + " in " + className);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no service " + className, e);
		}
	}
}
