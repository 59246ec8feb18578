package common;

import java.text.NumberFormat;

/**
 * Writes a whole percent the way the user's locale does (for example "42%").
 */
public final class PercentFormatter {

    private PercentFormatter() {
    }

    public static String format(int percent) {
        return NumberFormat.getPercentInstance().format(percent / 100.0);
    }
}
