/*
 * Base fragment for the app lists: it owns an icon cache, a RecyclerView with a divider
 * decoration, and an optional smart menu in the options bar. A subclass must create `adapter` in
 * its own onCreate after calling super, because onCreateView attaches it and the resume, pause and
 * destroy callbacks forward to it without a null check. The options menu is inflated with its
 * smart item hidden. A subclass that calls initSmartMenu shows it, and selections come back
 * through onItemSelected, which is empty here.
 */
package app.apps;

import com.opera.max.global.R;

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

import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.custom.AbstractDividerItemDecoration;
import com.opera.max.util.DrawableHelper;
import com.opera.max.web.AppIconCache;

public abstract class AppListFragment extends Fragment implements SmartMenu.ItemSelectedListener {
    /**
     * Created in onCreate, then released and nulled in onDestroy, so subclasses can hand it to
     * their adapter only between those two calls.
     */
    protected AppIconCache iconCache;
    protected RecyclerView recyclerView;
    protected AppUsageAdapter adapter;
    protected SmartMenu smartMenu;
    /**
     * Set only by initSmartMenu when the smart item has an action view; setActionIcon dereferences
     * it, so setActionIcon must run after that.
     */
    private ImageView actionIcon;

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.onDestroy();
        if (iconCache != null) {
            iconCache.release();
            iconCache = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the view being torn down; the adapter itself stays in the
        // field and the next onCreateView reattaches it.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconCache = new AppIconCache(getContext(), 48);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_app_list, container, false);

        recyclerView = root.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        addListDecoration();

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.app_list, menu);

        final MenuItem smartItem = menu.findItem(R.id.smart_menu);
        // Hidden by default; initSmartMenu makes it visible for subclasses that use it.
        smartItem.setVisible(false);
    }

    @Override
    public void onItemSelected(int id) {
    }

    @Override
    public void onMenuDismissed() {
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.onPause();
    }

    private void addListDecoration() {
        final Context context = getContext();
        // When getContext() returns null, the list is shown without dividers.
        if (context != null) {
            final SortedItemDecoration divider = new SortedItemDecoration(context, true, R.drawable.list_divider);
            recyclerView.addItemDecoration(divider);
        }
    }

    /**
     * Must run after onCreateOptionsMenu here has inflated the menu, since it looks up the smart
     * item in it. The SmartMenu is inflated once and reused when the options menu is recreated;
     * only the action view and icon are rebound each time.
     */
    protected void initSmartMenu(final Menu menu, final int smartMenuResId) {
        final MenuItem smartItem = menu.findItem(R.id.smart_menu);
        smartItem.setVisible(true);
        final View smartView = smartItem.getActionView();

        if (smartMenu == null) {
            smartMenu = (SmartMenu) getActivity().getLayoutInflater().inflate(smartMenuResId, null);
            smartMenu.setItemSelectedListener(this);
        }
        if (smartView != null) {
            actionIcon = smartView.findViewById(R.id.smart_menu_icon);
            smartMenu.attachTo(smartView);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void scrollToTop() {
        // Null until onCreateView runs, so this does nothing before the view exists.
        if (recyclerView != null) recyclerView.scrollToPosition(0);
    }

    protected void setActionIcon(int icon) {
        final Drawable actionDrawable = DrawableHelper.getTintedDrawable(getContext(), icon, R.dimen.action_icon_size, AppSettings.defaultQualityLevel);
        actionIcon.setImageDrawable(actionDrawable);
    }

    protected static class SortedItemDecoration extends AbstractDividerItemDecoration {
        SortedItemDecoration(Context context, boolean autoAdjustToWidth, int divider) {
            super(context, autoAdjustToWidth, divider, R.dimen.divider_inset);
        }

        // Only app rows (view type 1) that are not the last one get a divider
        @Override
        protected boolean shouldDrawDivider(RecyclerView parent, View view) {
            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
            // The instanceof check guards the cast below; a view type 1 holder of another class
            // gets no divider.
            if (viewHolder != null && viewHolder.getItemViewType() == 1 && viewHolder instanceof AppUsageAdapter.AppItemHolder) {
                AppUsageAdapter.AppItemHolder appViewHolder = (AppUsageAdapter.AppItemHolder) viewHolder;
                return !appViewHolder.isLast;
            }
            return false;
        }
    }
}
