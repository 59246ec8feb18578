/*
 * Tints a view's background or an ImageView's image with one color, resolving color resources
 * first. On API 21 exactly it uses a color filter, and on other levels a single-color tint list.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

public abstract class TintUtils {

    public static void setImageTintResource(final ImageView view, int resId) {
        int resColor = androidx.core.content.ContextCompat.getColor(view.getContext(), resId);
        setImageTintColor(view, resColor);
    }

    public static void setBackgroundTintResource(final View view, int resId) {
        int resColor = androidx.core.content.ContextCompat.getColor(view.getContext(), resId);
        setBackgroundTintColor(view, resColor);
    }

    public static void setBackgroundTintColor(final View view, int colorValue) {
        // На Android 5.0 фон тонируется через ColorFilter
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = view.getBackground();
            if (drawable != null) {
                // Mutating keeps the filter from spreading to other views that share this
                // drawable's state.
                drawable.mutate();
                drawable.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
                // On API 21 a view with no background falls through to the tint-list path below.
                return;
            }
        }

        // valueOf gives the same color in every view state.
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(colorValue));
    }

    public static void setImageTintColor(final ImageView view, int colorValue) {
        // На Android 5.0 изображение тонируется через ColorFilter
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            view.setColorFilter(colorValue);
            return;
        }

        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(colorValue));
    }

}
