// Stand-in for the host platform's micro-service dispatcher (not the platform's code): creates
// kd.<cloud>.<app>.mservice.<service>Impl and calls its public method of that name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates a new service instance per call and invokes the first public method whose name and
 * argument count match, without checking argument types.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            Class<?> type = Class.forName("kd." + cloud + "." + app + ".mservice." + service + "Impl");
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no service method " + service + "." + method);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + service, e);
        }
    }
}
