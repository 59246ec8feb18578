package drawables;

import android.graphics.drawable.GradientDrawable;

/**
 * A filled circle of one colour.
 */
public class CircleDrawable extends GradientDrawable {
    public CircleDrawable(int color) {
        setShape(OVAL);
        setColor(color);
    }
}
