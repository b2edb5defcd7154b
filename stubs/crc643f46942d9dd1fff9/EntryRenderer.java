// Stand-in for Xamarin.Forms' Android EntryRenderer (crc643f46942d9dd1fff9); not Xamarin.Forms.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The renderer view that hosts a Forms Entry. Here a plain FrameLayout.
 */
public class EntryRenderer extends FrameLayout {

    public EntryRenderer(Context context) {
        super(context);
    }

    public EntryRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntryRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
