/*
 * Flattens groups into one RecyclerView list, where each group is a header row plus its child
 * rows, and places free-standing header views before them. Subclasses supply group and child
 * counts, view types and views. rebuildOffsets turns the counts into a table of group start rows,
 * and findGroupPosition walks that table to map a flat row back to a group and child. The item
 * view type encodes the kind of row, and onCreateViewHolder decodes it. Any change in the
 * subclass's counts must go through refreshGroups, because getItemCount and every lookup read the
 * stored offsets, not the live counts.
 */
package app.ui.listeners;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewGroupAdapter extends RecyclerView.Adapter {
    /**
     * One-entry memo of the last row looked up by getGroupPositionForItem. rebuildOffsets clears
     * it, so it never outlives the offsets it came from.
     */
    private GroupPositionCache cachedPosition;
    /**
     * Total group rows (group headers plus children) after the last rebuild. Header views are not
     * counted. It is read back through getHeaderOffsetTotal.
     */
    private int childCount;
    /**
     * Entry i holds the start row of group i + 1, so the list has one entry fewer than there are
     * groups.
     */
    private final List groupOffsets = new ArrayList();
    /**
     * When false, a group with no children takes no rows at all, not even a header row.
     */
    private boolean showHeaders = true;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the adapter.
     */
    private final Handler handler = new Handler();
    /**
     * Header views in display order. They occupy flat positions 0 to size - 1, ahead of all group
     * rows.
     */
    private final List headerViews = new ArrayList(1);

    /**
     * Start row of the given group; group 0 needs no table entry.
     */
    private int groupOffset(final int group) {
        int offset;
        if (group == 0) {
            offset = 0;
        } else {
            offset = (Integer) this.groupOffsets.get(group - 1);
        }
        return offset;
    }

    // Walks the group start offsets until the group containing the given position is found.
    private GroupPosition findGroupPosition(final int row) {
        // A linear walk over the groups. The row must be below the group-row total, because a
        // larger row is not rejected and ends up in the last group.
        final int groupCount = this.getGroupCount();
        int group = 0;
        while (true) {
            final int next = group + 1;
            // Example: offsets [3, 3] come from groups with 2, 0 and 3 children and headers
            // hidden. Row 3 is not below offset 3 for group 1 or group 2, so it lands in group 2
            // at offset 0, and the hidden empty group is stepped over.
            if (next >= groupCount || row < this.groupOffset(next)) {
                return new GroupPosition(group, row - this.groupOffset(group));
            }
            group = next;
        }
    }

    // Each visible group takes one row for its header plus one row per child.
    private void rebuildOffsets() {
        // The memo is dropped first, because after this a row may map to a different group.
        this.cachedPosition = null;
        this.groupOffsets.clear();
        final int groupCount = this.getGroupCount();
        int total = 0;
        for (int i = 0; i < groupCount; ++i) {
            final int children = this.getChildCount(i);
            // With showHeaders true, every group counts; an empty group contributes just its
            // header row.
            if (this.showHeaders || children > 0) {
                total += children + 1;
            }
            // No entry is added after the last group, and groupOffset supplies the implicit 0 for
            // group 0. Example: 2, 1 and 4 children with headers shown give offsets [3, 5] and a
            // total of 10.
            if (i + 1 < groupCount) {
                this.groupOffsets.add(total);
            }
        }
        this.childCount = total;
    }

    public abstract void bindChildView(final int groupIndex, final int childIndex, final View view, final int viewType);

    public abstract void bindGroupView(final int groupIndex, final View view, final int viewType);

    /**
     * Inserts a header view at index among the existing headers. The view must have no parent, and
     * at most 1000 headers are allowed; either failure is thrown as an AssertionError.
     */
    public void addHeaderView(final int index, final View view) {
        if (view.getParent() == null) {
            if (this.headerViews.size() + 1 <= 1000) {
                this.headerViews.add(index, view);
                // Headers sit at the front of the list, so the header index is also its adapter
                // position.
                this.notifyItemInserted(index);
            } else {
                throw new AssertionError("RecyclerViewGroupAdapter: Too many headers, should be less than " + Integer.toString(1000));
            }
        } else {
            throw new AssertionError("RecyclerViewGroupAdapter: Header view must not have parent.");
        }
    }

    public abstract View createChildView(final ViewGroup parent, final int viewType);

    public abstract View createGroupView(final ViewGroup parent, final int viewType);

    /**
     * Read only inside rebuildOffsets, so a changed count takes effect at the next refreshGroups.
     */
    public abstract int getChildCount(final int groupIndex);

    /**
     * Must not be negative. onCreateViewHolder subtracts the group header type count, so a
     * negative child type would decode as a group type.
     */
    public abstract int getChildViewType(final int groupIndex, final int childIndex);

    /**
     * Returns null for rows outside the group rows; position here excludes the header views.
     */
    public GroupPosition getGroupPositionForItem(final int position) {
        GroupPosition groupPosition;
        // The bound is the group-row total, so callers must already have subtracted the header
        // view count.
        if (position >= 0 && position < this.getHeaderOffsetTotal()) {
            if (this.cachedPosition != null && this.cachedPosition.index == position) {
                groupPosition = this.cachedPosition.position;
            } else {
                groupPosition = this.findGroupPosition(position);
                // The memo object is reused rather than allocated on every lookup.
                if (this.cachedPosition == null) {
                    this.cachedPosition = new GroupPositionCache(groupPosition, position);
                } else {
                    this.cachedPosition.set(groupPosition, position);
                }
            }
        } else {
            groupPosition = null;
        }
        return groupPosition;
    }

    public int getHeaderCount() {
        return this.headerViews.size();
    }

    public abstract int getGroupCount();

    /**
     * getGroupViewType must return values below this count, or onCreateViewHolder decodes the type
     * as a child type.
     */
    public abstract int getGroupHeaderTypeCount();

    public abstract int getGroupViewType(final int groupIndex);

    /**
     * Only getItemId calls this, and only when hasStableIds() is true. Subclasses that enable
     * stable ids must override it, and a negative return falls back to the default id.
     */
    public long getChildId(final int groupIndex, final int childIndex) {
        throw new AssertionError("RecyclerViewGroupAdapter: getItemId(int groupPos, int childPos) must be implemented if stableIds == true.");
    }

    /**
     * Returns the group-row total stored by the last rebuildOffsets. Header views are not
     * included.
     */
    public int getHeaderOffsetTotal() {
        return this.childCount;
    }

    /**
     * Offsets and the cache are rebuilt before notifyDataSetChanged(), and getItemCount() and every
     * lookup read them.
     */
    public void refreshGroups() {
        this.rebuildOffsets();
        this.notifyDataSetChanged();
    }

    public void bindViewHolder(final GroupViewHolder groupViewHolder, final int position) {
        // Positions below the header count bind a header view. Later positions map to a group row
        // and go to bindGroupView or bindChildView with the holder's local view type.
        final int headerCount = this.getHeaderCount();
        if (position < headerCount) {
            // A View can have only one parent, so the header is taken out of the LinearLayout that
            // held it before. That container is cleared entirely, since this method only ever puts
            // one header into each container.
            final ViewParent parent = ((View) headerViews.get(position)).getParent();
            if (parent instanceof LinearLayout) {
                ((LinearLayout)parent).removeAllViews();
            }
            // Type-0 holders are always the LinearLayout containers created in onCreateViewHolder.
            final LinearLayout linearLayout = (LinearLayout)groupViewHolder.getView();
            linearLayout.removeAllViews();
            linearLayout.addView((View) headerViews.get(position));
        } else {
            final int groupRow = position - headerCount;
            final GroupPosition groupPosition = this.findGroupPosition(groupRow);
            if (groupPosition.isGroupHeader()) {
                this.bindGroupView(groupPosition.getGroup(), groupViewHolder.getView(), groupViewHolder.getIndex());
            } else {
                this.bindChildView(groupPosition.getGroup(), groupPosition.getChild(), groupViewHolder.getView(), groupViewHolder.getIndex());
            }
            // Ask for more data when binding close to the end of the list.
            if (groupRow >= this.getHeaderOffsetTotal() - 5) {
                // Example: with 20 group rows, binding any of rows 15 to 19 posts a task.
                // onLoadMore can therefore run several times in a row and must tolerate repeated
                // calls; posting makes it run after the current bind returns.
                handler.post(new AdapterLoadMoreTask(this));
            }
        }
    }

    @Override
    public GroupViewHolder onCreateViewHolder(final ViewGroup viewGroup, int childViewType) {
        GroupViewHolder groupViewHolder;
        if (childViewType == 0) {
            final LinearLayout linearLayout = new LinearLayout(viewGroup.getContext());
            // 1 is LinearLayout.VERTICAL; -1 and -2 are MATCH_PARENT width and WRAP_CONTENT
            // height.
            linearLayout.setOrientation(1);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            groupViewHolder = new GroupViewHolder(linearLayout, childViewType);
        } else {
            // getItemViewType never produces types 1 to 999, so seeing one means the type methods
            // disagree.
            if (childViewType < 1000) {
                throw new AssertionError("RecyclerViewGroupAdapter: Inconsistency in viewtypes");
            }
            childViewType -= 1000;
            if (childViewType < this.getGroupHeaderTypeCount()) {
                final View groupView = this.createGroupView(viewGroup, childViewType);
                groupViewHolder = new GroupViewHolder(groupView, childViewType);
            } else {
                // Example: with 2 group header types, an encoded 1003 becomes 3, and 3 - 2 gives
                // child type 1.
                final View childView = this.createChildView(viewGroup, childViewType - this.getGroupHeaderTypeCount());
                groupViewHolder = new GroupViewHolder(childView, childViewType - this.getGroupHeaderTypeCount());
            }
        }
        return groupViewHolder;
    }

    public void removeHeaderView(final View view) {
        // Compares by identity, removes only the first match and notifies its position. A view
        // that is not a header is ignored.
        int index = -1;
        for (int i = 0; i < this.headerViews.size(); ++i) {
            if (this.headerViews.get(i) == view) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            this.headerViews.remove(index);
            this.notifyItemRemoved(index);
        }
    }

    public void setShowHeaders(final boolean showHeaders) {
        // Only an actual change triggers the rebuild and full refresh.
        if (this.showHeaders != showHeaders) {
            this.showHeaders = showHeaders;
            this.refreshGroups();
        }
    }

    @Override
    public int getItemCount() {
        // Header views come first, then every group row.
        return this.getHeaderOffsetTotal() + this.getHeaderCount();
    }

    @Override
    public long getItemId(final int position) {
        if (this.hasStableIds()) {
            if (position < this.getHeaderCount()) {
                return position;
            }
            // The memoised lookup lets repeated queries for the same row skip the walk.
            final GroupPosition groupPositionForItem = this.getGroupPositionForItem(position - this.getHeaderCount());
            if (groupPositionForItem != null) {
                if (groupPositionForItem.isGroupHeader()) {
                    return this.getHeaderCount() + groupPositionForItem.getGroup();
                }
                final long childId = this.getChildId(groupPositionForItem.getGroup(), groupPositionForItem.getChild());
                if (childId >= 0L) {
                    return this.getHeaderCount() + this.getGroupCount() + childId;
                }
            }
        }
        return super.getItemId(position);
    }

    // Type 0 is the header container; group and child types are shifted by 1000.
    @Override
    public int getItemViewType(final int position) {
        final int headerCount = this.getHeaderCount();
        if (position < headerCount) {
            return 0;
        }
        final GroupPosition groupPosition = this.findGroupPosition(position - headerCount);
        int viewType;
        if (groupPosition.isGroupHeader()) {
            viewType = this.getGroupViewType(groupPosition.getGroup()) + 1000;
        } else {
            // Child types sit after the group header types: with 2 group header types and child
            // type 1, this gives 1000 + 2 + 1 = 1003.
            viewType = this.getGroupHeaderTypeCount() + 1000 + this.getChildViewType(groupPosition.getGroup(), groupPosition.getChild());
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        this.bindViewHolder((GroupViewHolder) holder, position);
    }

    public abstract void onLoadMore();

    /**
     * Mutable memo entry: index is the group row last looked up, and position is its result.
     */
    private static class GroupPositionCache
    {
        private int index;
        private GroupPosition position;
        
        GroupPositionCache(final GroupPosition position, final int index) {
            this.position = position;
            this.index = index;
        }
        
        public void set(final GroupPosition position, final int index) {
            this.position = position;
            this.index = index;
        }
    }
    
    /**
     * Offset 0 is the group's header row; offset k above 0 is child k - 1.
     */
    public static class GroupPosition
    {
        private final int group;
        private final int offset;
        
        GroupPosition(final int group, final int offset) {
            this.group = group;
            this.offset = offset;
        }
        
        public int getChild() {
            return this.offset - 1;
        }
        
        public int getGroup() {
            return this.group;
        }
        
        public boolean isGroupHeader() {
            return this.offset == 0;
        }
    }
    
    /**
     * index holds the local view type decoded in onCreateViewHolder, not a list position.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder
    {
        private final int index;
        private final View view;
        
        public GroupViewHolder(final View view, final int index) {
            super(view);
            this.view = view;
            this.index = index;
        }
        
        public int getIndex() {
            return this.index;
        }
        
        public View getView() {
            return this.view;
        }
    }
}
