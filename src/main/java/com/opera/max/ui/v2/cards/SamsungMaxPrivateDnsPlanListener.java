/*
 * PlanManager listener for one card wrapper: every onPlanChanged is handed to refreshOnDnsChanged
 * with the wrapper set at construction, so plan changes trigger that refresh.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class SamsungMaxPrivateDnsPlanListener implements PlanManager.PlanListener {
    public final SamsungMaxPrivateDnsCardWrapper wrapper;

    public SamsungMaxPrivateDnsPlanListener(SamsungMaxPrivateDnsCardWrapper samsungMaxPrivateDnsCardWrapper) {
        this.wrapper = samsungMaxPrivateDnsCardWrapper;
    }

    @Override
    public final void onPlanChanged() {
        SamsungMaxPrivateDnsCardWrapper.refreshOnDnsChanged(this.wrapper);
    }
}
