/*
 * Implements a library listener interface by forwarding its single callback, onInitialized, to a
 * managed peer. The static block registers the class with mono.android.Runtime before any instance
 * exists. The constructor activates the managed object, and refList keeps the references the
 * runtime adds reachable until they are cleared.
 */
package mono.com.belnovel.mobile;

public class BelnovelMobile_BelnovelMobileListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.belnovel.mobile.BelnovelMobile.BelnovelMobileListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives the native method name, its JNI signature, the
		// handler getter and the managed invoker type. Here the signature is ()V, meaning no
		// arguments and a void result.
		__md_methods = 
			"n_onInitialized:()V:GetOnInitializedHandler:BelnovelMobile.Android.Belnovel/IBelnovelMobileListenerInvoker, BelnovelMobile.Android.Core\n" +
			"";
		mono.android.Runtime.register ("BelnovelMobile.Android.Belnovel+IBelnovelMobileListenerImplementor, BelnovelMobile.Android.Core", BelnovelMobile_BelnovelMobileListenerImplementor.class, __md_methods);
	}


	public BelnovelMobile_BelnovelMobileListenerImplementor ()
	{
		super ();
		if (getClass () == BelnovelMobile_BelnovelMobileListenerImplementor.class)
			mono.android.TypeManager.Activate ("BelnovelMobile.Android.Belnovel+IBelnovelMobileListenerImplementor, BelnovelMobile.Android.Core", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onInitialized ()
	{
		n_onInitialized ();
	}

	private native void n_onInitialized ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
