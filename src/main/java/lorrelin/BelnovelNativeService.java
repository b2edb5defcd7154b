/*
 * Forwards the two session callbacks, one for a record that was submitted and one for a record
 * that failed to submit, from Java into a managed peer through native methods. It also keeps a
 * list of objects the runtime asks it to hold. The static block registers the class with the Mono
 * runtime before any instance exists, and the constructor then activates the managed counterpart.
 */
package lorrelin;

import java.util.ArrayList;

public class BelnovelNativeService
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.belnovel.mobile.SessionListener
{
	/**
	 * Each entry reads native method name, JNI signature, handler getter and invoker type, entries
	 * end in a newline, and an empty string closes the list.
	 */
	public static final String __md_methods = 
		"n_didFailToSubmitRecord:(Lcom/belnovel/mobile/record/Record;Ljava/lang/Error;)V:GetDidFailToSubmitRecord_Lcom_belnovel_mobile_record_Record_Ljava_lang_Error_Handler:BelnovelMobile.Android.ISessionListenerInvoker, BelnovelMobile.Android.Core\n" +
		"n_didSubmitRecord:(Lcom/belnovel/mobile/record/Record;)V:GetDidSubmitRecord_Lcom_belnovel_mobile_record_Record_Handler:BelnovelMobile.Android.ISessionListenerInvoker, BelnovelMobile.Android.Core\n" +
		"";
	private ArrayList refList;
	static {
		mono.android.Runtime.register ("Leah.Droid.Services.BelnovelNativeService, Leah.Android", BelnovelNativeService.class, __md_methods);
	}
	public BelnovelNativeService ()
	{
		super ();
		if (getClass () == BelnovelNativeService.class)
			mono.android.TypeManager.Activate ("Leah.Droid.Services.BelnovelNativeService, Leah.Android", "", this, new java.lang.Object[] {  });
	}
	@Override
	public void didFailToSubmitRecord (com.belnovel.mobile.record.Record record, java.lang.Error error)
	{
		n_didFailToSubmitRecord (record, error);
	}
	private native void n_didFailToSubmitRecord (com.belnovel.mobile.record.Record record, java.lang.Error error);
	@Override
	public void didSubmitRecord (com.belnovel.mobile.record.Record record)
	{
		n_didSubmitRecord (record);
	}
	private native void n_didSubmitRecord (com.belnovel.mobile.record.Record record);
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
