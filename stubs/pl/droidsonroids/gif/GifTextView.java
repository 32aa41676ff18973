/*
 * STAND-IN for android-gif-drawable's GifTextView (an animation renderer whose native decoder does
 * not load off Android): a TextView that draws its background drawable as a still image.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends TextView {
    public GifTextView(Context context) {
        super(context);
    }

    /**
     * This stub leaves GIF backgrounds unanimated, unlike the library, which animates them.
     */
    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
