package pager;

import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapters whose tabs follow the reading direction.
 */
public final class TabAdapters {

    /**
     * In a right-to-left layout the first tab sits at the right end, so adapter positions and tab
     * indexes are mirrored; toPosition maps either way.
     */
    public abstract static class FragmentTabAdapter extends FragmentPagerAdapter {
        private final boolean rtl;

        protected FragmentTabAdapter(Configuration configuration, FragmentManager fragmentManager) {
            super(fragmentManager);
            rtl = configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        public int toPosition(int position) {
            return rtl ? getCount() - 1 - position : position;
        }
    }
}
