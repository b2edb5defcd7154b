/*
 * Forwards session start and stop notifications to a managed peer object. onSessionStarted passes
 * the user, and onSessionStopped passes the user together with a raw java.util.List, through
 * native methods that the static registration binds. Registration happens when the class is
 * initialized, and the constructor then activates the managed side. refList keeps the references
 * the runtime supplies reachable.
 */
package mono.com.belnovel.mobile;

public class Session_SessionConnectionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.belnovel.mobile.Session.SessionConnectionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSessionStarted:(Lcom/belnovel/mobile/User;)V:GetOnSessionStarted_Lcom_belnovel_mobile_User_Handler:BelnovelMobile.Android.Session/ISessionConnectionListenerInvoker, BelnovelMobile.Android.Core\n" +
			"n_onSessionStopped:(Lcom/belnovel/mobile/User;Ljava/util/List;)V:GetOnSessionStopped_Lcom_belnovel_mobile_User_Ljava_util_List_Handler:BelnovelMobile.Android.Session/ISessionConnectionListenerInvoker, BelnovelMobile.Android.Core\n" +
			"";
		mono.android.Runtime.register ("BelnovelMobile.Android.Session+ISessionConnectionListenerImplementor, BelnovelMobile.Android.Core", Session_SessionConnectionListenerImplementor.class, __md_methods);
	}


	public Session_SessionConnectionListenerImplementor ()
	{
		super ();
		if (getClass () == Session_SessionConnectionListenerImplementor.class)
			mono.android.TypeManager.Activate ("BelnovelMobile.Android.Session+ISessionConnectionListenerImplementor, BelnovelMobile.Android.Core", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onSessionStarted (com.belnovel.mobile.User user)
	{
		n_onSessionStarted (user);
	}

	private native void n_onSessionStarted (com.belnovel.mobile.User user);


	@Override
	public void onSessionStopped (com.belnovel.mobile.User user, java.util.List list)
	{
		// The list is handed over as it is; nothing on the Java side checks its element type.
		n_onSessionStopped (user, list);
	}

	private native void n_onSessionStopped (com.belnovel.mobile.User user, java.util.List list);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// refList is created only when the first reference is added, so an object that never gets
		// one allocates no list. monodroidClearReferences tolerates the null list and keeps an
		// emptied one for reuse.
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
