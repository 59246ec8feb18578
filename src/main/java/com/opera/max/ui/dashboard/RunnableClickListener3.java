/*
 * View click listener that stores one Runnable and, on each click, passes it together with the
 * clicked view to ActionViewHolder.runOnClick.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

import com.opera.max.ui.dashboard.ActionsFragment.ActionAdapter.ActionViewHolder;

public final class RunnableClickListener3 implements View.OnClickListener {
    public final Runnable action;

    public RunnableClickListener3(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        ActionViewHolder.runOnClick(this.action, view);
    }
}
