package resources;

import java.util.Calendar;

public final class DateSource {
    private DateSource() {
    }

    /** The current date and time. */
    public static Calendar now() {
        return Calendar.getInstance();
    }
}
