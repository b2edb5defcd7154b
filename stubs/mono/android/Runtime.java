// Stand-in for the Mono runtime's Java side (Xamarin.Android); not the real runtime.
package mono.android;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers a Java peer class with its managed type. The real runtime binds each n_ native to
 * its managed handler; here the __md_methods table is checked against the class's native
 * methods and the registration recorded. There are no managed handlers behind the natives.
 */
public final class Runtime {

    private static final Map<String, Class<?>> REGISTRATIONS =
            Collections.synchronizedMap(new LinkedHashMap<String, Class<?>>());

    private Runtime() {
    }

    /**
     * @param methods lines "n_name:(args)ret:Connector", each ended by \n
     * @throws NoSuchMethodError when an n_ entry names no native method of cls with that JNI
     *     signature
     */
    public static void register(String managedType, Class<?> cls, String methods) {
        for (String entry : methods.split("\n")) {
            if (entry.isEmpty()) {
                continue;
            }
            String[] parts = entry.split(":", 3);
            if (parts.length < 3) {
                throw new IllegalArgumentException("Malformed __md_methods entry of " + cls.getName() + ": " + entry);
            }
            if (parts[0].startsWith("n_") && !declaresNative(cls, parts[0], parts[1])) {
                throw new NoSuchMethodError(cls.getName() + " declares no native method " + parts[0] + parts[1]
                        + " for " + managedType);
            }
        }
        REGISTRATIONS.put(managedType, cls);
    }

    /**
     * Managed type name to the Java class registered for it.
     */
    public static Map<String, Class<?>> getRegistrations() {
        return REGISTRATIONS;
    }

    private static boolean declaresNative(Class<?> cls, String name, String signature) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && Modifier.isNative(method.getModifiers())
                    && signature.equals(descriptor(method))) {
                return true;
            }
        }
        return false;
    }

    private static String descriptor(Method method) {
        StringBuilder builder = new StringBuilder("(");
        for (Class<?> type : method.getParameterTypes()) {
            builder.append(descriptor(type));
        }
        return builder.append(')').append(descriptor(method.getReturnType())).toString();
    }

    private static String descriptor(Class<?> type) {
        if (type.isArray()) {
            return "[" + descriptor(type.getComponentType());
        }
        if (type == void.class) return "V";
        if (type == boolean.class) return "Z";
        if (type == byte.class) return "B";
        if (type == char.class) return "C";
        if (type == short.class) return "S";
        if (type == int.class) return "I";
        if (type == long.class) return "J";
        if (type == float.class) return "F";
        if (type == double.class) return "D";
        return "L" + type.getName().replace('.', '/') + ";";
    }
}
