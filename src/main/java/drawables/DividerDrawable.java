package drawables;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;

/**
 * A solid line of one colour, whose height (given in dp) is the height a wrapping view takes.
 */
public class DividerDrawable extends ColorDrawable {
    private final int height;

    public DividerDrawable(int color, float heightDp) {
        super(color);
        height = Math.round(heightDp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
