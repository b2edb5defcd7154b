/*
 * A base receiver that forwards its broadcasts to a managed counterpart. The static block
 * registers the class with mono.android.Runtime, the constructor activates the managed peer under
 * a class check, and onReceive hands context and intent to the native n_onReceive. Because the
 * class is abstract, it can only be instantiated through a concrete subclass. refList keeps the
 * objects the runtime adds reachable.
 */
package symelix;

public abstract class PeriodicTaskReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("BD.Common.Droid.Services.PeriodicTaskReceiver, BD.Common.Droid", PeriodicTaskReceiver.class, __md_methods);
	}


	public PeriodicTaskReceiver ()
	{
		super ();
		if (getClass () == PeriodicTaskReceiver.class)
			mono.android.TypeManager.Activate ("BD.Common.Droid.Services.PeriodicTaskReceiver, BD.Common.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// Subclasses inherit this forwarding unless they override onReceive.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
