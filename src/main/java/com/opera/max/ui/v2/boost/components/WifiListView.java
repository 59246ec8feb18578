/*
 * Shows Wi-Fi networks in a vertical list grouped by security type, with a header per group and
 * one row per network. The last row of each group uses its own layout. Rows report taps to this
 * view, which relays them to the single OnWifiClickListener its owner set. The first setWifiGroups
 * call creates the adapter, and later calls hand new data to that same adapter.
 */
package com.opera.max.ui.v2.boost.components;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.global.R;
import app.ui.listeners.RecyclerViewGroupAdapter;
import com.opera.max.web.WifiNetworks;

public class WifiListView extends RecyclerView implements WifiListViewItem.ItemClickListener {

    private OnWifiClickListener onItemClickListener;

    public WifiListView(Context context) {
        super(context);
        initLayout(context);
    }

    public WifiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public WifiListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    /**
     * LinearLayoutManager defaults to a vertical orientation, giving one row per line.
     */
    private void initLayout(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * The cast assumes any adapter on this view is a WifiGroupAdapter, which holds as long as only
     * this method sets one.
     */
    public void setWifiGroups(WifiNetworks.WifiNetworkGroup groups) {
        if (getAdapter() != null) {
            ((WifiGroupAdapter) getAdapter()).setGroups(groups);
        } else {
            setAdapter(new WifiGroupAdapter(groups));
        }
    }

    public void setOnItemClickListener(OnWifiClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void onItemClick(WifiNetworks.WifiNetwork wifi) {
        // Taps that arrive before a listener is set are silently dropped.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(wifi);
        }
    }

    /**
     * Maps a WifiNetworkGroup onto the grouped base adapter. Each group index yields a security
     * type that exposes a network count and networks by index.
     */
    class WifiGroupAdapter extends RecyclerViewGroupAdapter {

        private WifiNetworks.WifiNetworkGroup groups;
        /**
         * The inflater comes from the enclosing list view's context.
         */
        private final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public WifiGroupAdapter(WifiNetworks.WifiNetworkGroup groups) {
            this.groups = groups;

            // The constructor and setGroups both call refreshGroups after storing the data, so the
            // base adapter always works from the current groups.
            refreshGroups();
        }

        public void setGroups(WifiNetworks.WifiNetworkGroup groups) {
            this.groups = groups;

            refreshGroups();
        }

        @Override
        public int getGroupHeaderTypeCount() {
            // There is one header type, matching the constant 0 returned by getGroupViewType.
            return 1;
        }

        @Override
        public int getGroupCount() {
            return groups.getSize();
        }

        @Override
        public int getGroupViewType(int groupIndex) {
            return 0;
        }

        @Override
        public int getChildViewType(int groupIndex, int itemIndex) {
            final int itemCount = groups.getItem(groupIndex).getItemCount();

            // Type 1 marks a group's last row. For example, with 3 items, indices 0 and 1 give 0
            // and index 2 gives 1, and createChildView picks the "last" layout for it.
            return itemIndex + 1 == itemCount ? 1 : 0;
        }

        @Override
        public int getChildCount(int groupIndex) {
            return groups.getItem(groupIndex).getItemCount();
        }

        @Override
        public View createGroupView(ViewGroup parent, int viewType) {
            return inflater.inflate(R.layout.v2_wifi_list_header, parent, false);
        }

        @Override
        public void bindGroupView(int groupIndex, View view, int viewType) {
            WifiListViewHeader header = (WifiListViewHeader) view;

            header.setSecurityType(groups.getItem(groupIndex));
        }

        @Override
        public View createChildView(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                // Last item in group
                case 1:
                    view = inflater.inflate(R.layout.v2_wifi_list_item_last, parent, false);
                    break;

                default: // Other items in group
                    view = inflater.inflate(R.layout.v2_wifi_list_item, parent, false);
                    break;
            }

            return view;
        }

        @Override
        public void bindChildView(int groupIndex, int itemIndex, View view, int viewType) {
            WifiListViewItem item = (WifiListViewItem) view;

            // The row keeps this network so that its click can report it later.
            item.bind(groups.getItem(groupIndex).getNetwork(itemIndex));
            // Every row reports to this list view rather than to the outer listener. A listener
            // set or replaced after binding therefore still gets the clicks.
            item.setOnClickListener(WifiListView.this);
        }

        @Override
        public void onLoadMore() {
            // nothing
        }
    }

    public interface OnWifiClickListener {
        void onItemClick(WifiNetworks.WifiNetwork wifiNetwork);
    }
}
