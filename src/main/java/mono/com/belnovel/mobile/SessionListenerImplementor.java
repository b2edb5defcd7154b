/*
 * Relays record submission outcomes from a session listener to a managed peer: didSubmitRecord on
 * success, and didFailToSubmitRecord with a java.lang.Error on failure. Both callbacks pass their
 * arguments unchanged to native methods bound by the static block. That block runs when the class
 * is initialized, so binding comes before any call. The constructor activates the managed peer,
 * and refList holds the objects the runtime asks this one to keep alive.
 */
package mono.com.belnovel.mobile;

public class SessionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.belnovel.mobile.SessionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_didFailToSubmitRecord:(Lcom/belnovel/mobile/record/Record;Ljava/lang/Error;)V:GetDidFailToSubmitRecord_Lcom_belnovel_mobile_record_Record_Ljava_lang_Error_Handler:BelnovelMobile.Android.ISessionListenerInvoker, BelnovelMobile.Android.Core\n" +
			"n_didSubmitRecord:(Lcom/belnovel/mobile/record/Record;)V:GetDidSubmitRecord_Lcom_belnovel_mobile_record_Record_Handler:BelnovelMobile.Android.ISessionListenerInvoker, BelnovelMobile.Android.Core\n" +
			"";
		mono.android.Runtime.register ("BelnovelMobile.Android.ISessionListenerImplementor, BelnovelMobile.Android.Core", SessionListenerImplementor.class, __md_methods);
	}


	public SessionListenerImplementor ()
	{
		super ();
		// getClass() is compared with this class, so only a direct instance activates its managed
		// peer, using the empty signature and an empty argument array.
		if (getClass () == SessionListenerImplementor.class)
			mono.android.TypeManager.Activate ("BelnovelMobile.Android.ISessionListenerImplementor, BelnovelMobile.Android.Core", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void didFailToSubmitRecord (com.belnovel.mobile.record.Record record, java.lang.Error e)
	{
		n_didFailToSubmitRecord (record, e);
	}

	private native void n_didFailToSubmitRecord (com.belnovel.mobile.record.Record record, java.lang.Error e);


	@Override
	public void didSubmitRecord (com.belnovel.mobile.record.Record record)
	{
		n_didSubmitRecord (record);
	}

	private native void n_didSubmitRecord (com.belnovel.mobile.record.Record record);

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
