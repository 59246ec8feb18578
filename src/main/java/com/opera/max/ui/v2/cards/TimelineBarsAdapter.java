/*
 * List adapter that shows per-app usage rows from a list of WebUsage.UidCounter. Each row shows
 * the app's icon and name, a two-strip chart of its bytes against the rest of the scale, and a
 * size label with a Wi‑Fi or mobile icon. setData replaces the list and the data mode together and
 * notifies the view to redraw. The first item's total is the scale for every row, so the list must
 * be sorted largest first.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.opera.max.ui.dashboard.StripChart;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.WebUsage;
import app.ui.ChartFormatter;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;

import java.util.Collections;
import java.util.List;

class TimelineBarsAdapter extends BaseAdapter {
    /**
     * Two strip colors: primary for the app's own bytes and chart_remainder for the rest up to the
     * scale.
     */
    private final int[] colors;
    private final AppManager dataManager;
    private final AppIconCache iconProvider;
    private final LayoutInflater inflater;
    private DataMode timeline;
    /**
     * Starts empty, so getCount is 0 and getView is never asked for a row until setData supplies
     * items.
     */
    private List items = Collections.emptyList();

    private class ViewHolder {
        public ImageView icon;
        public TextView label;
        public StripChart chart;
        public TextView value;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(Ids.app_icon);
            label = (TextView) view.findViewById(Ids.app_name);
            chart = (StripChart) view.findViewById(Ids.strip_chart);
            this.chart.setStrips(colors);
            value = (TextView) view.findViewById(Ids.usage_value);
            // Storing the holder as the tag lets getHolder reuse it for recycled views without
            // further findViewById calls.
            view.setTag(this);
        }
    }

    private ViewHolder getHolder(View view) {
        ViewHolder result;
        // Any non-null tag is taken to be this adapter's ViewHolder; a fresh view gets a new
        // holder, which tags itself.
        if (view.getTag() != null) {
            result = (ViewHolder) view.getTag();
        } else {
            result = new ViewHolder(view);
        }
        return result;
    }

    TimelineBarsAdapter(Context context, AppIconCache provider, DataMode timeline) {
        this.timeline = timeline;
        this.inflater = LayoutInflater.from(context);
        this.dataManager = AppManager.getInstance(context);
        this.iconProvider = provider;
        int[] ret = new int[2];
        ret[0] = ContextCompat.getColor(context, Colors.primary);
        ret[1] = ContextCompat.getColor(context, Colors.chart_remainder);
        this.colors = ret;
    }

    private CharSequence formatLabel(int nameOrId, long bytes) {
        return ChartFormatter.format(true,
                UiUtils.withApproxPrefix(nameOrId, ChartFormatter.formatSize(bytes)));
    }

    @Override
    public WebUsage.UidCounter getItem(int position) {
        return (WebUsage.UidCounter) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The uid serves as the row id.
        return getItem(position).getUid();
    }

    public void setData(List data, DataMode timeline) {
        this.items = data;
        this.timeline = timeline;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when the list has no recycled view to hand back.
        if (view == null) {
            view = inflater.inflate(Layouts.timeline_bars_item, parent, false);
        }
        ViewHolder holder = getHolder(view);
        WebUsage.UidCounter item = getItem(position);
        long bytes = item.getTotal();

        // the first item holds the largest value and sets the scale of every bar
        long max = ((WebUsage.UidCounter) items.get(0)).getTotal();
        CharSequence label = formatLabel(item.getUid(), bytes);
        holder.icon.setImageDrawable(this.iconProvider.getIcon(item.getUid()));
        holder.label.setText(this.dataManager.getAppName(item.getUid()));
        holder.chart.setStripValue(0, bytes);
        // With items totaling 1000 and 400, the second row's strips are 400 and 600, so each bar
        // is drawn relative to the first row.
        holder.chart.setStripValue(1, max - bytes);
        holder.value.setText(label);
        Drawable d = DrawableHelper.getTintedDrawable(this.inflater.getContext(),
                timeline == DataMode.Wifi ? Drawables.ic_wifi : Drawables.ic_mobile,
                Dimens.compound_icon_size, Colors.primary);
        holder.value.setCompoundDrawablesRelative(d, null, null, null);
        return view;
    }
}
