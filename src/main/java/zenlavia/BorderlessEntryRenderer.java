/*
 * Declares a Java text-entry renderer whose behaviour beyond its superclass lives in a managed
 * type. The empty method list means no methods are routed to managed code here, so all rendering
 * comes from EntryRenderer and the managed peer. Each of the three constructors mirrors one
 * Android view constructor and activates the peer with the matching arguments.
 */
package zenlavia;

import java.util.ArrayList;

public class BorderlessEntryRenderer
	extends crc643f46942d9dd1fff9.EntryRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods = 
		"";
	private ArrayList refList;
	static {
		mono.android.Runtime.register ("BD.Common.Droid.Renderers.Entry.BorderlessEntryRenderer, BD.Common.Droid", BorderlessEntryRenderer.class, __md_methods);
	}
	public BorderlessEntryRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// The signature string lists managed parameter types separated by colons, in the same
		// order as the argument array: Context, IAttributeSet and System.Int32. Placing defStyle
		// in the Object array boxes it to an Integer.
		if (getClass () == BorderlessEntryRenderer.class)
			mono.android.TypeManager.Activate ("BD.Common.Droid.Renderers.Entry.BorderlessEntryRenderer, BD.Common.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}
	public BorderlessEntryRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == BorderlessEntryRenderer.class)
			mono.android.TypeManager.Activate ("BD.Common.Droid.Renderers.Entry.BorderlessEntryRenderer, BD.Common.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}
	public BorderlessEntryRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == BorderlessEntryRenderer.class)
			mono.android.TypeManager.Activate ("BD.Common.Droid.Renderers.Entry.BorderlessEntryRenderer, BD.Common.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}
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
