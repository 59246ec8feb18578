package drawables;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

/**
 * A solid colour with rounded corners; the radius is given in dp.
 */
public class RoundedColorDrawable extends GradientDrawable {
    public RoundedColorDrawable(int color, float radiusDp) {
        setColor(color);
        setCornerRadius(radiusDp * Resources.getSystem().getDisplayMetrics().density);
    }
}
