package app.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.DimenRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import app.resources.MenuRes;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.custom.AbstractDividerItemDecoration;
import com.opera.max.util.DrawableHelper;
import com.opera.max.web.AppIconCache;

/**
 * Base for the app lists. Subclasses must assign adapter before onCreateView runs, because it is
 * attached there and the lifecycle overrides call it without a null check.
 */
public abstract class AppListFragment extends Fragment implements SmartMenu.ItemSelectedListener {
    protected AppIconCache iconCache;
    protected RecyclerView recyclerView;
    protected AppUsageAdapter adapter;
    protected SmartMenu smartMenu;
    private ImageView actionIcon;

    @Override
    public void B0() {
        super.B0();
        adapter.onDestroy();
        // The cache is released once and then set to null, so a second pass does not release it
        // again.
        if (iconCache != null) {
            iconCache.release();
            iconCache = null;
        }
    }

    @Override
    public void D0() {
        super.D0();
        // The adapter lives longer than the view, so it is detached here. onCreateView attaches
        // the same adapter to the next RecyclerView.
        recyclerView.setAdapter(null);
    }

    @Override
    public void w0(Bundle savedInstanceState) {
        super.w0(savedInstanceState);

        iconCache = new AppIconCache(r(), 48);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(LayoutRes.fragment_app_list, container, false);

        recyclerView = root.findViewById(IdRes.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(r());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        addListDecoration();

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.app_list, menu);

        final MenuItem smartItem = menu.findItem(IdRes.smart_menu);
        // The smart menu item starts hidden. It is shown only by initSmartMenu, which subclasses
        // call after this.
        smartItem.setVisible(false);
    }

    @Override
    public void onItemSelected(int id) {
    }

    @Override
    public void onMenuDismissed() {
    }

    @Override
    public void R0() {
        super.R0();
        adapter.onResume();
    }

    @Override
    public void M0() {
        super.M0();
        adapter.onPause();
    }

    private void addListDecoration() {
        final Context context = r();
        // When r() returns null, the list is shown without dividers.
        if (context != null) {
            final SortedItemDecoration divider = new SortedItemDecoration(context, true, DrawableRes.list_divider);
            recyclerView.k(divider);
        }
    }

    /**
     * This runs on every menu rebuild. The SmartMenu is inflated only once and then reused; only
     * the new action view is attached. The menu must already hold the smart_menu item, or findItem
     * returns null.
     */
    protected void initSmartMenu(final Menu menu, final int smartMenuResId) {
        final MenuItem smartItem = menu.findItem(IdRes.smart_menu);
        smartItem.setVisible(true);
        final View smartView = smartItem.getActionView();

        if (smartMenu == null) {
            smartMenu = (SmartMenu) k().getLayoutInflater().inflate(smartMenuResId, null);
            smartMenu.setItemSelectedListener(this);
        }
        // With no action view, actionIcon is not set, and setActionIcon must not be called.
        if (smartView != null) {
            actionIcon = smartView.findViewById(IdRes.smart_menu_icon);
            smartMenu.attachTo(smartView);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void scrollToTop() {
        if (recyclerView != null) recyclerView.o1(0);
    }

    /**
     * Requires initSmartMenu to have stored actionIcon from an action view first.
     */
    protected void setActionIcon(int icon) {
        final Drawable actionDrawable = DrawableHelper.getTintedDrawable(r(), icon, DimenRes.action_icon_size, AppSettings.actionIconTint);
        actionIcon.setImageDrawable(actionDrawable);
    }

    protected static class SortedItemDecoration extends AbstractDividerItemDecoration {
        SortedItemDecoration(Context context, boolean autoAdjustToWidth, int divider) {
            super(context, autoAdjustToWidth, divider, DimenRes.divider_inset);
        }

        // Only app rows (view type 1) that are not the last one get a divider
        @Override
        protected boolean shouldDrawDivider(RecyclerView parent, View view) {
            RecyclerView.ViewHolder viewHolder = parent.k0(view);
            if (viewHolder != null && viewHolder.m() == 1 && viewHolder instanceof AppUsageAdapter.AppItemHolder) {
                AppUsageAdapter.AppItemHolder appViewHolder = (AppUsageAdapter.AppItemHolder) viewHolder;
                return !appViewHolder.isLast;
            }
            return false;
        }
    }
}
