package boundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/** Stand-in for androidx.webkit's BoundaryInterfaceReflectionUtil: boundary interfaces over handlers. */
public final class BoundaryCasts {
    private BoundaryCasts() {}

    public static <T> T castTo(Class<T> type, InvocationHandler handler) {
        return handler == null ? null
                : type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
