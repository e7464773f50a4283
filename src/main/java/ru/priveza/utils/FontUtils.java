/*
 * Swaps the typeface of every TextView under a root view for a font loaded from the app's assets,
 * walking ViewGroups recursively. setupRobotoFont starts that walk at an activity's content view
 * with the Roboto family, while setupFont takes any root and family prefix.
 */
package ru.priveza.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
    public static final String HATTORI = "Hattori";
    public static final String ROBOTO = "Roboto";

    public static void setupRobotoFont(Activity activity) {
        setupFont(activity, activity.getWindow().getDecorView().findViewById(android.R.id.content), ROBOTO);
    }

    public static void setupFont(Context appContext, View rootView, String fontPreface) {
        if (appContext == null || rootView == null) {
            return;
        }
        // The try sits inside each recursive call, so a failure on one view, such as a missing
        // asset file, leaves that view unchanged while its siblings are still processed.
        try {
            if (rootView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                    setupFont(appContext, ((ViewGroup) rootView).getChildAt(i), fontPreface);
                }
            } else if (rootView instanceof TextView) {
                Typeface tf = ((TextView) rootView).getTypeface();
                // Views without a typeface are skipped; a style of exactly BOLD loads the -Regular
                // file and every other style, bold italic included, loads -Light, e.g. Roboto bold
                // becomes fonts/Roboto-Regular.ttf.
                if (tf != null) {
                    String fontPath = "fonts/" + fontPreface + "-Light.ttf";
                    if (tf.getStyle() == Typeface.BOLD) {
                        fontPath = "fonts/" + fontPreface + "-Regular.ttf";
                    }

                    // A fresh Typeface is read from assets for every matching view.
                    Typeface typeface = Typeface.createFromAsset(appContext.getAssets(), fontPath);
                    ((TextView) rootView).setTypeface(typeface);
                }
            }
        } catch (Exception err) {
        }
    }
}
