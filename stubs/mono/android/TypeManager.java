// Stand-in for the Mono runtime's Java side (Xamarin.Android); not the real runtime.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activates the managed peer of a newly constructed Java peer. The real runtime constructs the
 * managed object; here the activation is checked (argument count) and recorded.
 */
public final class TypeManager {

    /**
     * One activation: the managed type, its constructor signature, the Java peer, the arguments.
     */
    public static final class Activation {
        public final String typeName;
        public final String signature;
        public final Object instance;
        public final Object[] args;

        Activation(String typeName, String signature, Object instance, Object[] args) {
            this.typeName = typeName;
            this.signature = signature;
            this.instance = instance;
            this.args = args;
        }
    }

    private static final List<Activation> ACTIVATIONS =
            Collections.synchronizedList(new ArrayList<Activation>());

    private TypeManager() {
    }

    /**
     * @param signature the managed constructor's parameter types, "Type, Assembly" each,
     *     separated by ':'; "" for none
     * @throws IllegalArgumentException when args does not hold one value per parameter
     */
    public static void Activate(String typeName, String signature, Object instance, Object[] args) {
        int parameters = signature.isEmpty() ? 0 : signature.split(":").length;
        if (parameters != args.length) {
            throw new IllegalArgumentException("Activation of " + typeName + " (" + signature + ") expects "
                    + parameters + " arguments, got " + args.length);
        }
        ACTIVATIONS.add(new Activation(typeName, signature, instance, args));
    }

    /**
     * Every activation so far, oldest first.
     */
    public static List<Activation> getActivations() {
        return ACTIVATIONS;
    }
}
