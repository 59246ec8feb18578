package app.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

/**
 * Counterpart of AppListItemClickListener for AppUsageFragment2. The start and flag are fixed at
 * construction and sent with each click.
 */
public final class AppItemClickListener implements AdapterView.OnItemClickListener {
   public final AppUsageFragment2 fragment;
   public final long start;
   public final boolean useRangeStart;

   public AppItemClickListener(AppUsageFragment2 fragment, long start, boolean useRangeStart) {
      this.fragment = fragment;
      this.start = start;
      this.useRangeStart = useRangeStart;
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      AppUsageFragment2.handleItemClick(this.fragment, this.start, this.useRangeStart, parent, view, position, id);
   }
}
