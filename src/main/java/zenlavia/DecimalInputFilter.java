/*
 * Implements Android's InputFilter by handing every filter call to a managed peer, so the rules
 * for which edits are accepted live entirely in managed code. Registration binds the filter method
 * through the Mono.Android invoker named in the method list.
 */
package zenlavia;

import java.util.ArrayList;

public class DecimalInputFilter
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.text.InputFilter
{
	public static final String __md_methods = 
		"n_filter:(Ljava/lang/CharSequence;IILandroid/text/Spanned;II)Ljava/lang/CharSequence;:GetFilter_Ljava_lang_CharSequence_IILandroid_text_Spanned_IIHandler:Android.Text.IInputFilterInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
		"";
	private ArrayList refList;
	static {
		mono.android.Runtime.register ("BD.Common.Droid.Renderers.Entry.DecimalInputFilter, BD.Common.Droid", DecimalInputFilter.class, __md_methods);
	}
	public DecimalInputFilter ()
	{
		super ();
		if (getClass () == DecimalInputFilter.class)
			mono.android.TypeManager.Activate ("BD.Common.Droid.Renderers.Entry.DecimalInputFilter, BD.Common.Droid", "", this, new java.lang.Object[] {  });
	}
	@Override
	public java.lang.CharSequence filter (java.lang.CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend)
	{
		// Under the InputFilter contract, source from start to end is the text about to replace
		// dest from dstart to dend. Returning null keeps that text and any other value replaces
		// it, so the managed result decides the edit.
		return n_filter (source, start, end, dest, dstart, dend);
	}
	private native java.lang.CharSequence n_filter (java.lang.CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend);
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
