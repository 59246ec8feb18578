/*
 * A RecyclerView that wraps every adapter passed to setAdapter in a HeaderFooterAdapter. The
 * wrapper adds an optional header at position 0 and an optional footer at the last position.
 * RecyclerView itself and getHeaderFooterAdapter work with the wrapper, while getAdapter returns
 * the inner adapter. As a result, positions in RecyclerView callbacks are wrapper positions,
 * shifted by one when a header exists. The header and footer live in LinearLayout containers
 * created for two negative view types, and binding moves the stored view into its container.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class HeaderFooterRecyclerView extends RecyclerView {

    public HeaderFooterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored until setAdapter has installed a wrapper. The wrapper holds one header, so a second
     * call replaces the first.
     */
    public void addHeaderView(View v) {
        HeaderFooterAdapter adapter = getHeaderFooterAdapter();
        if (adapter == null)
            return;

        adapter.setHeaderView(v);
    }

    public void addFooterView(View v) {
        HeaderFooterAdapter adapter = getHeaderFooterAdapter();
        if (adapter == null)
            return;

        adapter.setFooterView(v);
    }

    /**
     * Uses the wrapper's count, so a header or footer alone is enough to scroll.
     */
    public void scrollToTop() {
        HeaderFooterAdapter adapter = getHeaderFooterAdapter();
        if (adapter == null || adapter.getItemCount() <= 0)
            return;

        scrollToPosition(0);
    }

    /**
     * Returns the inner adapter. Code that needs positions matching getChildAdapterPosition must
     * use getHeaderFooterAdapter instead.
     */
    @Override
    public Adapter getAdapter() {
        HeaderFooterAdapter headerFooterAdapter = getHeaderFooterAdapter();
        if (headerFooterAdapter == null)
            return null;
        return headerFooterAdapter.wrappedAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Every adapter is wrapped, so super.getAdapter always holds a HeaderFooterAdapter after
        // this call.
        super.setAdapter(new HeaderFooterAdapter(adapter));
    }

    /**
     * Returns null before setAdapter, and callers treat null as there being no list yet.
     */
    HeaderFooterAdapter getHeaderFooterAdapter() {
        Adapter adapter = super.getAdapter();
        if (adapter instanceof HeaderFooterAdapter)
            return (HeaderFooterAdapter) adapter;
        return null;
    }


    public static class HeaderFooterAdapter extends Adapter {
        final Adapter wrappedAdapter;
        /**
         * The inner adapter's own view types must avoid these two values, because
         * onCreateViewHolder treats them as header/footer containers.
         */
        static final int FOOTER_VIEW_TYPE = -1001;
        static final int HEADER_VIEW_TYPE = -1000;

        HeaderFooterAdapter(Adapter adapter) {
            wrappedAdapter = adapter;
        }

        private View headerView;

        private View footerView;

        /**
         * Returns 0 or 1 instead of a boolean, so it can be added straight into counts and
         * position shifts.
         */
        private int hasHeader() {
            return headerView == null ? 0 : 1;
        }

        private int hasFooter() {
            return footerView == null ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position, List payloads) {
            // RecyclerView.Adapter's default implementation forwards to the two-argument
            // onBindViewHolder, so payload binds take the same header/footer routing.
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int headerFooterViewType) {
            // The container is an empty vertical LinearLayout that matches the parent's width. The
            // actual header or footer view is added at bind time.
            if (headerFooterViewType == FOOTER_VIEW_TYPE || headerFooterViewType == HEADER_VIEW_TYPE) {
                LinearLayout layout = new LinearLayout(parent.getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(params);
                return new HeaderFooterViewHolder(layout);
            } else {
                return wrappedAdapter.onCreateViewHolder(parent, headerFooterViewType);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            wrappedAdapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public boolean onFailedToRecycleView(ViewHolder holder) {
            // The inner adapter decides for every holder, including the header/footer containers.
            return wrappedAdapter.onFailedToRecycleView(holder);
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            wrappedAdapter.onViewAttachedToWindow(holder);
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            wrappedAdapter.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);
            wrappedAdapter.onViewRecycled(holder);
        }

        @Override
        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            // Observers are registered on both adapters, so change notifications fired by the
            // inner adapter reach the RecyclerView too.
            super.registerAdapterDataObserver(observer);
            wrappedAdapter.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            super.unregisterAdapterDataObserver(observer);
            wrappedAdapter.unregisterAdapterDataObserver(observer);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
        }

        void setHeaderView(View header) {
            headerView = header;
        }

        void setFooterView(View header) {
            footerView = header;
        }

        // Header and footer containers get their own negative view types
        @Override
        public int getItemViewType(int adapterPosition) {
            // The footer is checked first. With a header, 3 items and a footer, the count is 5:
            // position 4 is the footer, 0 is the header, and 2 maps to inner position 1. With only
            // a footer and an empty inner adapter, position 0 is the footer.
            if (hasFooter() > 0 && adapterPosition == getItemCount() - 1) {
                return FOOTER_VIEW_TYPE;
            } else if (hasHeader() > 0) {
                if (adapterPosition == 0) {
                    return HEADER_VIEW_TYPE;
                } else {
                    return wrappedAdapter.getItemViewType(adapterPosition - hasHeader());
                }
            } else {
                return wrappedAdapter.getItemViewType(adapterPosition);
            }
        }

        // Container views are bound directly, data item views are processed by wrapped adapter
        @Override
        public void onBindViewHolder(ViewHolder holder, int adapterPosition) {
            if (hasFooter() > 0 && adapterPosition == getItemCount() - 1) {
                // A view can have only one parent. If the footer still sits in another container,
                // such as one from an older holder, that container is emptied before the footer is
                // added here. When the footer is already in this container, nothing is moved.
                ViewParent parent = footerView.getParent();
                ViewGroup container = (LinearLayout) holder.itemView;
                if (parent != container) {
                    if (parent instanceof LinearLayout)
                        ((LinearLayout) parent).removeAllViews();
                    container.removeAllViews();
                    container.addView(footerView);
                }
            } else if (hasHeader() > 0 && adapterPosition == 0) {
                // Moves the header the same way as the footer, so it always ends up in the
                // container currently bound at position 0.
                ViewParent parent = headerView.getParent();
                ViewGroup container = (LinearLayout) holder.itemView;
                if (parent != container) {
                    if (parent instanceof LinearLayout)
                        ((LinearLayout) parent).removeAllViews();
                    container.removeAllViews();
                    container.addView(headerView);
                }
            } else {
                // Subtracts the header slot so the inner adapter sees its own positions. For
                // example, wrapper position 1 binds inner item 0.
                wrappedAdapter.onBindViewHolder(holder, hasHeader() > 0 ? adapterPosition - hasHeader() : adapterPosition);
            }
        }

        // Shift adapter position and delegate to wrapped
        @Override
        public long getItemId(int adapterPosition) {
            if (hasFooter() > 0 && adapterPosition == getItemCount() - 1) {
                // Header and footer slots use the base Adapter id, which is NO_ID by default.
                return super.getItemId(adapterPosition);
            } else if (hasHeader() > 0) {
                if (adapterPosition == 0) {
                    return super.getItemId(adapterPosition);
                } else {
                    return wrappedAdapter.getItemId(adapterPosition - hasHeader());
                }
            } else {
                return wrappedAdapter.getItemId(adapterPosition);
            }
        }

        // Adjust wrapped item count
        @Override
        public int getItemCount() {
            // For example, 3 inner items plus a header and a footer give 5 positions.
            return wrappedAdapter.getItemCount() + hasFooter() + hasHeader();
        }

    }

    /**
     * A plain holder for the LinearLayout containers that host the header and footer.
     */
    private static class HeaderFooterViewHolder extends ViewHolder {
        public HeaderFooterViewHolder(View view) {
            super(view);
        }
    }

}
