/*
 * Lists WebSubscription items in a ListView for one DataMode, leaving subclasses to fill items and
 * implement refresh. getView inflates or reuses a row, and bindItem fills it through an
 * ItemViewHolder kept in the row's tag, highlighting any item whose source contains referenceTime.
 * Items ask for their row to be redrawn through itemCallback, and refreshItem rebinds a row only
 * while it is on screen in the ListView given to setListView. The constructor registers a
 * TimeManager listener, which unregister removes while also cancelling every item.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.TimeManager;

import java.util.ArrayList;
import java.util.List;

import app.ui.listeners.TimelineHost;
import res.Ids;
import res.Layouts;

public abstract class TimelineListAdapter extends BaseAdapter {

    /**
     * selected remembers the last highlight, so the bold typeface and the selected state change
     * only on a transition.
     */
    private static class ItemViewHolder {
        public final TextView titleView;
        public final TextView valueView;
        private boolean selected;

        public ItemViewHolder(View itemView) {
            titleView = itemView.findViewById(Ids.item_title);
            valueView = itemView.findViewById(Ids.item_value);
        }

        public void setHighlighted(boolean highlighted) {
            if (this.selected != highlighted) {
                this.selected = highlighted;
                titleView.setSelected(highlighted);
                valueView.setSelected(highlighted);

                // The highlighted item is shown in bold
                final Typeface typeface = highlighted ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                titleView.setTypeface(typeface);
                valueView.setTypeface(typeface);
            }
            // Runs on every call, not only on a change, because bindItem resets the enabled state
            // just before; a highlighted row is therefore drawn enabled even when its value shows
            // "--".
            if (highlighted) {
                setEnabledState(true);
            }
        }

        public void setEnabledState(boolean enabled) {
            titleView.setEnabled(enabled);
            valueView.setEnabled(enabled);
        }
    }

    private ListView listView;
    private DataMode mode;

    protected final LayoutInflater inflater;
    protected View emptyView;
    protected final List<WebSubscription> items = new ArrayList<>();
    /**
     * Zero until setReferenceTime is called.
     */
    long referenceTime;

    /**
     * Given to items: attachView rebinds the item's row without touching the title, and
     * getTimelineCategory reports the adapter's current mode, including after setMode.
     */
    final TimelineHost itemCallback;

    /**
     * timeListener is already set here because field initializers run before the constructor body.
     * Each adapter stays registered with TimeManager until unregister is called.
     */
    TimelineListAdapter(Context context, final DataMode mode) {
        this.itemCallback = new TimelineHost() {
            @Override
            public void attachView(WebSubscription item) {
                refreshItem(item, false);
            }

            @Override
            public DataMode getTimelineCategory() {
                return TimelineListAdapter.this.mode;
            }

            @Override
            public Context getContext() {
                return inflater.getContext();
            }
        };

        this.mode = mode;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TimeManager.getInstance().addListener(timeListener);
    }

    /**
     * Only for event type 1, each item whose source contains the current time is reloaded and its
     * row rebound; other event types are ignored.
     */
    private final TimeManager.TimeListener timeListener = new TimeManager.TimeListener() {
        @Override
        public void onTimeEvent(int eventType) {
            if (eventType == 1) {
                for (WebSubscription item : items) {
                    if (item.getSource().containsNow()) {
                        item.reload();
                        refreshItem(item, false);
                    }
                }
            }
        }
    };

    /**
     * With withTitle false, the row keeps the title it already shows, and only the value, enabled
     * state and highlight are updated.
     */
    private void bindItem(View listItemView, WebSubscription item, boolean withTitle) {
        final ItemViewHolder holder = (ItemViewHolder) listItemView.getTag();

        // When isUnavailable() is true, the value shows "--" and the row is drawn disabled.
        boolean unavailable = item.isUnavailable();
        holder.valueView.setText(unavailable ? "--" : item.getSubtitle());
        holder.setEnabledState(!unavailable);
        holder.setHighlighted(item.getSource().contains(referenceTime));

        if (withTitle) {
            holder.titleView.setText(item.getTitle());
        }
    }

    public void unregister() {
        TimeManager.getInstance().removeListener(timeListener);

        for (WebSubscription item : items) {
            item.cancel();
        }
    }

    public abstract void refresh();

    public View getEmptyView() {
        return emptyView;
    }

    /**
     * Index of the first item whose source contains referenceTime, or -1 when none does or the
     * list is empty.
     */
    int indexOfReferenceItem() {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).getSource().contains(referenceTime)) {
                return i;
            }
        }
        return -1;
    }

    boolean isMobileMode() {
        return mode == DataMode.Mobile;
    }

    /**
     * Clicks through the ListView's listener with a freshly inflated row, not the one on screen;
     * it does nothing before setListView.
     */
    void performItemClick(int position) {
        if (listView != null) {
            listView.performItemClick(
                getView(position, null, null), position, getItemId(position));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View listItemView;
        final WebSubscription item = items.get(position);

        if (convertView == null) {
            listItemView = inflater.inflate(Layouts.timeline_list_item, parent, false);
            listItemView.setTag(new ItemViewHolder(listItemView));
        } else {
            listItemView = convertView;
        }

        bindItem(listItemView, item, true);
        return listItemView;
    }

    /**
     * Every item is reloaded and rebound, but only when the mode actually changes.
     */
    public void setMode(DataMode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            for (WebSubscription item : this.items) {
                item.reload();
                refreshItem(item, false);
            }
        }
    }

    void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public boolean isEnabled(int pos) {
        final WebSubscription item = (WebSubscription) getItem(pos);
        // A row is clickable unless isUnavailable() is true. Even then, it is clickable when its
        // source contains the current time.
        return !item.isUnavailable() || item.getSource().containsNow();
    }

    void setReferenceTime(long time) {
        this.referenceTime = time;
    }

    public void applyToAll(boolean enabled) {
        for (WebSubscription item : items) {
            item.setActive(enabled);
        }
    }

    /**
     * Example: first visible position 5 with one header gives 4; with 6 children, items 4 to 9 are
     * on screen, so item 7 is rebound in child 3. Items off screen or not in items are skipped,
     * and getView binds them when they scroll in.
     */
    void refreshItem(WebSubscription item, boolean withTitle) {
        if (listView != null) {
            final int index = items.indexOf(item);
            if (index >= 0) {
                final int firstVisiblePosition = listView.getFirstVisiblePosition() -
                        listView.getHeaderViewsCount();
                if (index >= firstVisiblePosition && index <
                        firstVisiblePosition + listView.getChildCount()) {
                    final View listItemView = listView.getChildAt(index - firstVisiblePosition);
                    if (listItemView != null) {
                        bindItem(listItemView, item, withTitle);
                    }
                }
            }
        }
    }
}
