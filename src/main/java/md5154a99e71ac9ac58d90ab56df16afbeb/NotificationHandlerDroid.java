/*
 * Passes each broadcast this receiver gets from Android to its managed counterpart in the Mono
 * runtime. The static block registers the class, the constructor activates the managed peer, and
 * onReceive forwards context and intent through the native n_onReceive. refList holds the objects
 * the runtime adds, so they stay reachable while this receiver lives.
 */
package md5154a99e71ac9ac58d90ab56df16afbeb;

public class NotificationHandlerDroid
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
		mono.android.Runtime.register ("Leah.Droid.Services.Alerts.NotificationHandlerDroid, Leah.Android", NotificationHandlerDroid.class, __md_methods);
	}


	public NotificationHandlerDroid ()
	{
		super ();
		// Activation runs only when the object is exactly this class; a subclass instance skips it
		// here.
		if (getClass () == NotificationHandlerDroid.class)
			mono.android.TypeManager.Activate ("Leah.Droid.Services.Alerts.NotificationHandlerDroid, Leah.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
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
