/*
 * Maps a timer level and a highlighted flag to a packed ARGB color int. The six ColorValue
 * constants hold, per level, the plain and active values that colorForPriority returns as
 * literals.
 */
package com.opera.max.util;

import com.opera.max.boost.BaseTimer;

public abstract class PriorityColors {
    private static final PriorityColor lowColor = new ColorValue(0xFFC62828);
    private static final PriorityColor mediumColor = new ColorValue(0xFFEF6C00);
    private static final PriorityColor highColor = new ColorValue(0xFF7CB342);

    private static final PriorityColor lowActiveColor = new ColorValue(0xFFB22424);
    private static final PriorityColor mediumActiveColor = new ColorValue(0xFFD76100);
    private static final PriorityColor highActiveColor = new ColorValue(0xFF6FA13B);

    private static class ColorValue implements PriorityColor {
        private final int value;

        public ColorValue(int value) {
            this.value = value;
        }
    }

    public static int colorForPriority(BaseTimer.TimerLevel timerLevel, boolean highlighted) {
        // A null level throws NullPointerException at this switch; any level other than HIGH and
        // MEDIUM takes the default, low-priority colors.
        switch (timerLevel) {
            case HIGH:
                return highlighted ? 0xFF6FA13B : 0xFF7CB342;
            case MEDIUM:
                return highlighted ? 0xFFD76100 : 0xFFEF6C00;
            default:
                return highlighted ? 0xFFB22424 : 0xFFC62828;
        }
    }
}
