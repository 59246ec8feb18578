/*
 * Stateless click listener that passes every clicked view to SunsetChip.onChipClick.
 */
package ui.sunset;

import android.view.View;

import com.opera.max.ui.SunsetChip;

public final class SunsetChipClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        SunsetChip.onChipClick(view);
    }
}
