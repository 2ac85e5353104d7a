/*
 * Loads a typeface from the app's assets by file name and applies it to a Button or TextView,
 * keeping the current typeface if the result is null; each call reads the asset again.
 */
package syderel.pipi.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public class FontUtil {

	public static void setTypeface(final Context appcontext, final Button textView, final String fontName) {
		final Typeface type = Typeface.createFromAsset(appcontext.getAssets(), fontName);
		if (type != null) {
			textView.setTypeface(type);
		}

	}

	public static void setTypeface(final Context appcontext, final TextView textView, final String fontName) {
		final Typeface type = Typeface.createFromAsset(appcontext.getAssets(), fontName);
		if (type != null) {
			textView.setTypeface(type);
		}

	}

}
