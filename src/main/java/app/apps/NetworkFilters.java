/*
 * Translates the sort and filter menu item ids used by the app list fragments into two other
 * forms: a process-state filter for usage queries, and a small integer index kept in settings.
 * menuIdFromIndex and indexFromMenuId are inverses over indexes 0 to 5 and the six listed ids.
 */
package app.apps;

import com.opera.max.global.R;
import com.opera.max.web.WebUsage;

public abstract class NetworkFilters {
    /**
     * The foreground and background ids map to their matching states. Every other id, such as the
     * name or current-week sort, yields ANY, so no process filter applies.
     */
    public static WebUsage.ProcessState toNetworkFilter(int i) {
        WebUsage.ProcessState shared = WebUsage.ProcessState.ANY;
        if (i == R.id.action_sort_foreground) {
            shared = WebUsage.ProcessState.FOREGROUND;
        } else if (i == R.id.action_sort_background) {
            shared = WebUsage.ProcessState.BACKGROUND;
        }
        return shared;
    }

    static int menuIdFromIndex(long mask, int defaultId) {
        int foundId = defaultId;
        // The long is cast to int before the switch, so an out-of-range stored value wraps. Any
        // result outside 0 to 5 keeps defaultId.
        switch ((int) mask) {
            case 0:
                foundId = R.id.action_sort_currentweek;
                break;
            case 1:
                foundId = R.id.action_sort_background;
                break;
            case 2:
                foundId = R.id.action_sort_foreground;
                break;
            case 3:
                foundId = R.id.action_sort_name;
                break;
            case 4:
                foundId = R.id.action_sort_downloaded;
                break;
            case 5:
                foundId = R.id.action_sort_saved;
                break;
        }
        return foundId;
    }

    static int indexFromMenuId(int resId) {
        int foundItem;
        if (resId == R.id.action_sort_foreground) {
            foundItem = 2;
        } else if (resId == R.id.action_sort_background) {
            foundItem = 1;
        } else if (resId == R.id.action_sort_currentweek) {
            foundItem = 0;
        } else if (resId == R.id.action_sort_name) {
            foundItem = 3;
        } else if (resId == R.id.action_sort_downloaded) {
            foundItem = 4;
        } else if (resId == R.id.action_sort_saved) {
            foundItem = 5;
        } else {
            // Unknown ids give -1, which menuIdFromIndex turns back into its default id.
            foundItem = -1;
        }
        return foundItem;
    }
}
