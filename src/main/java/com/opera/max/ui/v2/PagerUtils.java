package com.opera.max.ui.v2;

import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Helpers of the paged introduction screens.
 */
public final class PagerUtils {

    private PagerUtils() {
    }

    /**
     * Pages of fragments that follow the reading order: in a right-to-left layout the first page
     * stands at the pager's last index. Subclasses give the pages in page order.
     */
    public abstract static class FragmentAdapter extends FragmentPagerAdapter {
        private final boolean mirrored;

        public FragmentAdapter(Configuration configuration, FragmentManager fragmentManager) {
            super(fragmentManager);
            mirrored = configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        /** The page at pager index position; createPage maps it with mapPosition where order matters. */
        public abstract Fragment createPage(int position);

        public abstract int getPageCount();

        @Override
        public Fragment getItem(int position) {
            return createPage(position);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        /** Turns a pager index into page order, and page order into a pager index. */
        public int mapPosition(int position) {
            return mirrored ? getPageCount() - 1 - position : position;
        }
    }
}
