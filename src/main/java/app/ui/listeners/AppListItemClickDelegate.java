/*
 * Item-click listener that forwards each tap to AppTimelineFragment.handleItemClick, with the
 * adapter view, row view, position and id, along with its captured fragment, start and flag.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

public final class AppListItemClickDelegate implements AdapterView.OnItemClickListener {
   public final AppTimelineFragment fragment;
   /**
    * The start and flag are fixed at construction and reused for every later click.
    */
   public final long start;
   public final boolean useRangeStart;

   public AppListItemClickDelegate(AppTimelineFragment fragment, long start, boolean useRangeStart) {
      this.fragment = fragment;
      this.start = start;
      this.useRangeStart = useRangeStart;
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      AppTimelineFragment.handleItemClick(this.fragment, this.start, this.useRangeStart, parent, view, position, id);
   }
}
