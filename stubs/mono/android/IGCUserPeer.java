// Stand-in for the Mono runtime's Java side (Xamarin.Android); not the real runtime.
package mono.android;

/**
 * A Java peer of a managed object: the runtime hands it the objects it must keep reachable.
 */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
