/*
 * Item-click listener that hands each tap to AppUsageFragment.handleItemClick, together with the
 * fragment, start time and useRangeStart flag that onCreateView chose.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

public final class AppListItemClickListener implements AdapterView.OnItemClickListener {
   public final AppUsageFragment fragment;
   /**
    * In AppUsageFragment, start is either the range start or the start of this month, as
    * useRangeStart tells.
    */
   public final long start;
   public final boolean useRangeStart;

   public AppListItemClickListener(AppUsageFragment fragment, long start, boolean useRangeStart) {
      this.fragment = fragment;
      this.start = start;
      this.useRangeStart = useRangeStart;
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      AppUsageFragment.handleItemClick(this.fragment, this.start, this.useRangeStart, parent, view, position, id);
   }
}
