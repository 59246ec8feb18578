/*
 * Shows two lists of apps, unblocked and blocked, under a header card. Tapping a row moves that
 * app to the other list and animates both its removal and its arrival. Each list has its own
 * BlockAdapter subclass, and each adapter keeps its items sorted by a comparator so a binary
 * search can find where a moving app belongs. A tap removes the item from one adapter, asks the
 * other adapter to reveal it, and then tells the BlockAppsListener. Row text comes from the
 * listener and icons from an optional AppIconCache. Taps are ignored without a listener and while
 * a layout transition of this container is running.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import androidx.core.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.global.R;
import app.resources.Styleable;
import app.ui.BitUtils;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Listening to this layout's own LayoutTransition is what keeps the transitioning flag current.
 */
public class BlockAppsLists extends LinearLayout implements
		LayoutTransition.TransitionListener {

	/**
	 * Applied only when a row view is first inflated in getView. Recycled rows keep the style they
	 * were created with, and a style must be set before any rows are created because getView reads
	 * its fields directly.
	 */
	public static class ItemStyle {
		public final int textColor;
		public final Drawable compoundDrawable;
		public final int backgroundRes;

		public ItemStyle(int textColor, Drawable compoundDrawable,
				int backgroundRes) {
			this.textColor = textColor;
			this.compoundDrawable = compoundDrawable;
			this.backgroundRes = backgroundRes;
		}
	}

	/**
	 * Milliseconds used for every shift, slide and fade in both lists. An XML attribute can
	 * replace this 200 default.
	 */
	private int animationDuration = 200;

	private LayoutInflater inflater;

	/**
	 * A tap here blocks the app. The order is: take the row out of this list, reveal it in the
	 * blocked list, then notify the listener. With no listener set, a tap changes nothing.
	 */
	BlockAdapter unblockedAdapter = new BlockAdapter() {
		@Override
		public void onItemClick(View card, AppManager.AppInfo item) {
			if (blockAppsListener != null) {
				removeItem(item, card);
				blockedAdapter.revealItem(item);
				blockAppsListener.onAppBlocked(item);
			}
		}

		@Override
		protected ListView getListView() {
			return unblockedList;
		}
	};

	/**
	 * The mirror of the unblocked adapter: a tap here moves the app back to the unblocked list and
	 * reports it as unblocked.
	 */
	BlockAdapter blockedAdapter = new BlockAdapter() {
		@Override
		public void onItemClick(View card, AppManager.AppInfo item) {
			if (blockAppsListener != null) {
				removeItem(item, card);
				unblockedAdapter.revealItem(item);
				blockAppsListener.onAppUnblocked(item);
			}
		}

		@Override
		protected ListView getListView() {
			return blockedList;
		}
	};

	private BlockAppsListHeader header;
	ListView unblockedList;
	ListView blockedList;
	BlockAppsListener blockAppsListener;
	private AppIconCache appIconsCache;
	/**
	 * True between startTransition and endTransition; the click guard reads it.
	 */
	private boolean transitioning;

	public BlockAppsLists(Context context) {
		super(context);
		init(context, null);
	}

	public BlockAppsLists(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public BlockAppsLists(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@SuppressLint("NewApi")
	public BlockAppsLists(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);

		// This is non-null only when a LayoutTransition was set on this layout during
		// construction, for example through animateLayoutChanges in XML. Without one, the flag
		// never turns on.
		LayoutTransition layoutTransition = getLayoutTransition();
		if (layoutTransition != null) {
			layoutTransition.addTransitionListener(this);
		}

		inflater = LayoutInflater.from(context);

		// With attachToRoot true, the layout's children are added to this view, so root is this
		// view itself.
		View root = inflater.inflate(R.layout.v2_block_apps_view, this, true);
		header = (BlockAppsListHeader) root
				.findViewById(R.id.v2_app_block_header);
		unblockedList = (ListView) root.findViewById(R.id.v2_unblocked_apps);
		unblockedList.setEmptyView(root.findViewById(R.id.v2_unblocked_apps_empty));
		unblockedList.setAdapter(unblockedAdapter);
		// Installs the adapter's scroll listener, which finishes deferred reveals once a smooth
		// scroll settles.
		unblockedAdapter.registerScrollListener();

		blockedList = (ListView) root.findViewById(R.id.v2_blocked_apps);
		blockedList.setEmptyView(root.findViewById(R.id.v2_blocked_apps_empty));
		blockedList.setAdapter(blockedAdapter);
		blockedAdapter.registerScrollListener();

		readAttributes(context, attrs);
	}

	public void playBlockedAnimation() {
		Animation fadeIn =
				AnimationUtils.loadAnimation(getContext(), R.anim.v2_bg_blocking);
		LayoutAnimationController controller = new LayoutAnimationController(fadeIn);
		blockedList.setLayoutAnimation(controller);
		blockedList.startLayoutAnimation();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}

		TypedArray a =
				context
						.obtainStyledAttributes(attrs, Styleable.BlockAppsLists);

		try {
			// Index 0 is the first attribute in Styleable.BlockAppsLists. If it is absent, the
			// value stays 200. The finally block makes sure the TypedArray is recycled even if the
			// read throws.
			animationDuration = a.getInteger(0, 200);
		} finally {
			a.recycle();
		}

	}

	public BlockAppsListHeader getHeader() {
		return header;
	}

	public void setBlockAppsListener(BlockAppsListener listener) {
		this.blockAppsListener = listener;
	}

	public void setAppIconsCache(AppIconCache appIconsCache) {
		this.appIconsCache = appIconsCache;
	}

	/**
	 * Both lists are re-sorted at once. Later insert positions are searched with this comparator,
	 * so the items stay sorted by it.
	 */
	public void setAppsOrder(Comparator<AppManager.AppInfo> comparator) {
		blockedAdapter.setComparator(comparator);
		unblockedAdapter.setComparator(comparator);
	}

	/**
	 * The list passed in is kept and sorted in place, not copied. Later moves add and remove
	 * entries in that same list.
	 */
	public void setUnblockedApps(ArrayList<AppManager.AppInfo> items) {
		unblockedAdapter.setItems(items);
	}

	public void setBlockedApps(ArrayList<AppManager.AppInfo> items) {
		blockedAdapter.setItems(items);
	}

	public void setItemStyles(ItemStyle unblockedStyle, ItemStyle blockedStyle) {
		unblockedAdapter.setStyle(unblockedStyle);
		blockedAdapter.setStyle(blockedStyle);
	}

	public boolean isUnblockedEmpty() {
		return unblockedAdapter.isEmpty();
	}

	public boolean isBlockedEmpty() {
		return blockedAdapter.isEmpty();
	}

	/**
	 * Invariant: items is always sorted by comparator, because insertionPosition's binary search
	 * depends on it. An app found already present is never inserted a second time.
	 */
	abstract class BlockAdapter extends BaseAdapter {
		protected ArrayList<AppManager.AppInfo> items =
				new ArrayList<AppManager.AppInfo>();
		protected ItemStyle style;
		private TimeInterpolator interpolator =
				new AccelerateDecelerateInterpolator();

		public void setStyle(ItemStyle style) {
			this.style = style;
		}

		public void registerScrollListener() {
			getListView().setOnScrollListener(scrollListener);
		}

		protected abstract void onItemClick(View v, AppManager.AppInfo item);

		/**
		 * Holds one app waiting to be revealed after a smooth scroll brings its slot into view.
		 * Separately, the armed flag asks for the last row to be faded in once the list reaches
		 * its bottom.
		 */
		private class PendingScrollListener implements AbsListView.OnScrollListener {

			private AppManager.AppInfo pendingItem = null;
			private boolean armed = false;

			public void setArmed(boolean armed) {
				this.armed = armed;
			}

			/**
			 * If another app is still waiting, it is inserted at its sorted slot without
			 * animation, so it is not lost, and then it is replaced. Setting an item also disarms
			 * the bottom fade.
			 */
			public void setPendingItem(AppManager.AppInfo item) {
				if (pendingItem != null) {
					cancelAnimations();
					clearAnimationListeners();
					int pos = insertionPosition(pendingItem);
					if (pos >= 0) {
						items.add(pos, pendingItem);
						notifyDataSetChanged();
					}
				}

				pendingItem = item;
				armed = false;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Once the user starts dragging, any waiting app is placed immediately and nothing
				// stays pending.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					setPendingItem(null);
				}

				// When scrolling stops, the app is revealed only if its slot is now on screen.
				// Otherwise it keeps waiting for the next idle state.
				if (pendingItem != null && scrollState == SCROLL_STATE_IDLE) {
					int position = insertionPosition(pendingItem);
					int firstPosition = getListView().getFirstVisiblePosition();
					int lastPosition = getListView().getLastVisiblePosition();
					if (firstPosition <= position && position <= lastPosition) {
						revealItem(pendingItem);
						pendingItem = null;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// This fires once the last row is visible. insertItem arms it after appending at
				// the end, so the last item is the new one.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& armed) {

					fadeInItem((AppManager.AppInfo) getItem(totalItemCount - 1));
					armed = false;
				}
			}
		};

		private PendingScrollListener scrollListener =
				new PendingScrollListener();

		/**
		 * The default order is by label ignoring case, with the app id breaking ties. Apps
		 * labelled "Mail" and "mail" therefore still get a fixed order, which the binary search
		 * needs.
		 */
		private Comparator<AppManager.AppInfo> comparator =
				new Comparator<AppManager.AppInfo>() {

					@Override
					public int compare(AppManager.AppInfo lhs, AppManager.AppInfo rhs) {
						int compareName =
								lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
						return compareName != 0 ? compareName : BitUtils
								.compare(lhs.getId(), rhs.getId());
					}
				};

		private View.OnClickListener itemClickListener =
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps are rejected during a layout transition, for rows detached from the
						// list, for disabled rows, and when the list has no children. removeItem
						// disables the tapped card so that a second tap cannot move the same app
						// twice.
						if (!isTransitioning()
								&& v.getParent() != null
								&& v.getParent().getParent() != null
								&& v.isEnabled()
								&& getListView().getChildCount() != 0) {

							int position = getListView().getPositionForView(v);
							// The bounds check skips views that still show data for a position the
							// items list no longer has.
							if (position != AbsListView.INVALID_POSITION
									&& position < items.size()) {

								AppManager.AppInfo item =
										(AppManager.AppInfo) getItem(position);

								BlockAdapter.this.onItemClick(v, item);
							}
						}
					}
				};

		public void setComparator(Comparator<AppManager.AppInfo> comparator) {
			this.comparator = comparator;

			Collections.sort(items, this.comparator);
			notifyDataSetChanged();
		}

		public void setItems(ArrayList<AppManager.AppInfo> newItems) {
			this.items = newItems;

			Collections.sort(items, this.comparator);
			notifyDataSetChanged();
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
			// Ids come from the app id. removeItem and fadeInItem match on-screen rows to apps by
			// comparing these ids.
			return stableIdOf((AppManager.AppInfo) getItem(position));
		}

		public long stableIdOf(AppManager.AppInfo item) {
			return item.getId();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		protected int binarySearchIndex(AppManager.AppInfo item) {
			return Collections.binarySearch(items, item, comparator);
		}

		/**
		 * binarySearch returns -(insertion point) - 1 for a missing item, and this converts it
		 * back. For example, with items [A, C], inserting B gives -2, and (-2 + 1) * -1 = 1. An
		 * item that is already present yields -1, which every caller treats as "skip".
		 */
		protected int insertionPosition(AppManager.AppInfo item) {
			int pos = binarySearchIndex(item);

			return pos >= 0 ? -1 : (pos + 1) * -1;
		}

		/**
		 * Cancelling can call onAnimationCancel on attached listeners, which is why those
		 * listeners guard against running twice. Clearing the listeners afterwards keeps reused
		 * row views from calling stale callbacks.
		 */
		private void cancelAnimations() {
			getListView().animate().cancel();
			for (int i = 0; i < getListView().getChildCount(); ++i) {
				getListView().getChildAt(i).animate().cancel();
			}
		}

		private void clearAnimationListeners() {
			for (int i = 0; i < getListView().getChildCount(); ++i) {
				getListView().getChildAt(i).animate().setListener(null);
			}
		}

		private void resetView(View view) {
			view.setVisibility(VISIBLE);
			view.setTranslationY(0);
			view.setAlpha(1.0f);
		}

		/**
		 * There are three cases. For example, with rows 3..9 visible: a slot at 5 shifts rows 5..9
		 * down and inserts; a slot equal to the count is appended through insertItem; a slot at 20
		 * is scrolled to and revealed later by the scroll listener.
		 */
		protected void revealItem(AppManager.AppInfo item) {
			cancelAnimations();
			clearAnimationListeners();

			int pos = insertionPosition(item);
			if (pos >= 0) {
				int firstPosition = getListView().getFirstVisiblePosition();
				int lastPosition = getListView().getLastVisiblePosition();
				if (firstPosition <= pos && pos <= lastPosition) {
					animateShiftDown(item, pos);
					getListView().smoothScrollToPosition(pos);
				} else if (pos == getListView().getCount()) {
					insertItem(item, pos);
				} else {
					deferScrollTo(item, pos);
				}
			}
		}

		private void deferScrollTo(AppManager.AppInfo item, int position) {
			scrollListener.setPendingItem(item);
			getListView().smoothScrollToPosition(position);
		}

		private void insertItem(AppManager.AppInfo item, final int position) {
			int itemCount = getListView().getChildCount();
			int listCount = getListView().getCount();
			int lastVisiblePosition = getListView().getLastVisiblePosition();
			// The first path is taken when the slot lies past the last visible row (at least row
			// 0) and the list does not already show all its rows. For example, with count 30, last
			// visible row 9 and 10 children, 30 - 9 = 21 > 1, so the app is appended and the fade
			// waits for scrolling. With 5 rows all visible (last visible 4), appending at 5 gives
			// 5 - 4 = 1 and 5 children equal 5 rows, so it fades in right away.
			if (position > Math.max(lastVisiblePosition, 0)
					&& (listCount - lastVisiblePosition > 1 || itemCount != listCount)) {
				// The item is far below the visible rect,
				// insert it at the bottom and wait for the user to scroll
				// before fading it in.
				items.add(position, item);
				notifyDataSetChanged();

				scrollListener.setArmed(true);
				getListView().smoothScrollToPosition(position);
			} else {
				// The item is in the visible rect or the last invisible item,
				// fade it in immediately
				items.add(position, item);
				notifyDataSetChanged();
				fadeInItem(item);

				// This waits for the layout pass after the data change, so the first visible
				// position already includes the new row.
				final ViewTreeObserver observer =
						getListView().getViewTreeObserver();
				observer
						.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								observer.removeOnPreDrawListener(this);
								int first =
										getListView()
												.getFirstVisiblePosition();
								// Scroll to the item unless it lies above
								// the first visible row.
								if (position >= first) {
									getListView()
											.smoothScrollToPosition(
													position);
								}

								return true;
							}
						});
			}
		}

		/**
		 * Each row from position to the last visible row slides down by the tallest row height met
		 * so far. With equal 120 px rows, every row moves 120 px. Only the animation started last
		 * carries the listener that inserts the item. Callers pass a visible position, so the loop
		 * runs at least once.
		 */
		private void animateShiftDown(final AppManager.AppInfo item,
				int position) {

			int firstPosition = getListView().getFirstVisiblePosition();
			int lastPosition = getListView().getLastVisiblePosition();
			int delta = 0;
			ViewPropertyAnimator lastAnim = null;
			for (int i = position; i <= lastPosition; ++i) {
				View child = getListView().getChildAt(i - firstPosition);
				delta = Math.max(delta, child.getHeight());
				lastAnim =
						child.animate().setDuration(animationDuration)
								.translationYBy(delta)
								.setInterpolator(interpolator).setListener(null);
			}

			lastAnim.setListener(new Animator.AnimatorListener() {

				// cancelled stops the cancel handling from re-entering through its own
				// cancelAnimations call. added makes sure the item is inserted only once, even if
				// both end and cancel arrive.
				boolean cancelled = false;
				boolean added = false;

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				// A normal finish inserts the item and fades it in. A cancel, handled below, only
				// inserts it.
				@Override
				public void onAnimationEnd(Animator animation) {
					insertOnce(item);
					fadeInItem(item);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					if (!cancelled) {
						cancelled = true;
						cancelAnimations();
						clearAnimationListeners();
						insertOnce(item);
					}
				}

				private void insertOnce(AppManager.AppInfo item) {
					// Offsets are cleared before the data change, so shifted rows do not stay
					// displaced after they are rebound.
					for (int i = 0; i < getListView().getChildCount(); ++i) {
						resetView(getListView().getChildAt(i));
					}
					if (!added) {
						int pos = insertionPosition(item);
						if (pos >= 0) {
							items.add(pos, item);
							notifyDataSetChanged();
						}
						added = true;
					}
				}
			});
		}

		/**
		 * After the next layout, this finds the on-screen row whose id matches the item and fades
		 * it from alpha 0 to 1. If that row is not visible during that pass, nothing is animated.
		 */
		private void fadeInItem(final AppManager.AppInfo item) {
			cancelAnimations();
			clearAnimationListeners();

			final ViewTreeObserver observer =
					getListView().getViewTreeObserver();
			observer
					.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							observer.removeOnPreDrawListener(this);
							int first =
									getListView().getFirstVisiblePosition();
							for (int i = 0; i < getListView()
									.getChildCount(); ++i) {

								final View child =
										getListView().getChildAt(i);
								// first + i turns a child index into an adapter position. For
								// example, child 2 with first visible 7 is position 9.
								if (getItemId(first + i) == stableIdOf(item)) {
									child.setVisibility(VISIBLE);
									child.setAlpha(0.0f);
									child.animate()
											.setDuration(animationDuration)
											.alpha(1.0f)
											.setInterpolator(interpolator)
											.setListener(
													new Animator.AnimatorListener() {
														@Override
														public void onAnimationStart(
																Animator animation) {
														}

														@Override
														public void onAnimationRepeat(
																Animator animation) {
														}

														@Override
														public void onAnimationEnd(
																Animator animation) {
															resetView(child);
														}

														@Override
														public void onAnimationCancel(
																Animator animation) {
															resetView(child);
														}
													});
									break;
								}
							}

							return true;
						}
					});
		}

		/**
		 * Records each visible row's top by id, removes the item, and then before the next draw
		 * moves every surviving row back to its old top and animates it into its new place. Rows
		 * that had no recorded top are newly bound and slide in from next to a neighbour.
		 */
		protected void removeItem(AppManager.AppInfo item, View cardView) {
			cancelAnimations();
			clearAnimationListeners();

			// The disabled card fails the click guard until getView re-enables it when the view is
			// rebound.
			cardView.setEnabled(false);
			final Map<Long, Integer> preTops = snapshotItemTops();
			items.remove(item);
			notifyDataSetChanged();

			final ViewTreeObserver observer =
					getListView().getViewTreeObserver();
			observer
					.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							observer.removeOnPreDrawListener(this);
							int childCount = getListView().getChildCount();
							int itemCount = items.size();
							int firstPosition =
									getListView()
											.getFirstVisiblePosition();
							ViewPropertyAnimator lastAnim = null;
							for (int i = 0; i < childCount
									&& firstPosition < itemCount; ++i, ++firstPosition) {
								View child = getListView().getChildAt(i);

								long childId = getItemId(firstPosition);
								Integer preTop = preTops.get(childId);

								int top = child.getTop();

								// For example, a row that was at top 300 and is now at 180 starts
								// at translation 120, then slides up to 0.
								if (preTop != null) {
									if (preTop.intValue() != top) {
										child.setTranslationY(preTop.intValue()
												- top);

										lastAnim =
												child.animate()
														.setDuration(
																animationDuration)
														.translationY(0)
														.setInterpolator(
																interpolator)
														.setListener(
																null);
									}
								} else {
									// A new row at child index 0 appeared above and starts one row
									// height plus divider higher; any other new row starts that
									// far lower. With a 100 px row and a 2 px divider, it starts
									// 102 px away.
									int deletedHeight =
											child.getHeight()
													+ getListView()
															.getDividerHeight();
									int hiddenTop =
											(i <= 0) ? top - deletedHeight
													: top
															+ deletedHeight;

									child.setTranslationY(Integer.valueOf(hiddenTop)
											.intValue()
											- top);

									lastAnim =
											child.animate()
													.setDuration(
															animationDuration)
													.translationY(0)
													.setInterpolator(
															interpolator)
													.setListener(null);
								}
							}

							// The listener sits on the animation started last; all of them share
							// the same duration. When it ends or is cancelled, every row's offset
							// and alpha are reset.
							if (lastAnim != null) {
								lastAnim.setListener(new Animator.AnimatorListener() {

									boolean cancelled = false;

									@Override
									public void onAnimationStart(
											Animator animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animator animation) {
									}

									@Override
									public void onAnimationEnd(
											Animator animation) {
										clearAnimationListeners();
										for (int i = 0; i < getListView().getChildCount(); ++i) {
											resetView(getListView()
													.getChildAt(i));
										}
									}

									@Override
									public void onAnimationCancel(
											Animator animation) {
										if (!cancelled) {
											cancelled = true;
											cancelAnimations();
											for (int i = 0; i < getListView().getChildCount(); ++i) {
												resetView(getListView()
														.getChildAt(i));
											}
										}
									}
								});
							}
							preTops.clear();

							return true;
						}
					});
		}

		@SuppressLint("UseSparseArrays")
		private Map<Long, Integer> snapshotItemTops() {
			HashMap<Long, Integer> preTops = new HashMap<Long, Integer>();
			int childCount = getListView().getChildCount();
			int itemCount = items.size();

			int firstPosition = getListView().getFirstVisiblePosition();

			for (int i = 0; i < childCount && firstPosition < itemCount; ++i, ++firstPosition) {
				long childId = getItemId(firstPosition);
				preTops.put(childId, getListView().getChildAt(i).getTop());
			}

			return preTops;
		}

		protected abstract ListView getListView();

		/**
		 * Style and click handling are attached only when a view is first inflated. A recycled
		 * view is re-enabled instead, undoing removeItem's disable. A listener must be set before
		 * rows are built, because describe is called on it directly.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView =
						inflater.inflate(R.layout.v2_block_apps_item, parent,
								false);
				viewHolder = ViewHolder.from(convertView);
				viewHolder.card.setOnClickListener(itemClickListener);
				viewHolder.card.setBackgroundResource(style.backgroundRes);
				viewHolder.description.setTextColor(style.textColor);
				TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(viewHolder.description,
						style.compoundDrawable, null, null, null);
			} else {
				viewHolder = ViewHolder.from(convertView);
				viewHolder.card.setEnabled(true);
			}

			final AppManager.AppInfo listItem =
					(AppManager.AppInfo) getItem(position);

			if (appIconsCache != null) {
				viewHolder.icon
						.setImageDrawable(appIconsCache.getIcon(listItem.getId()));
			}
			viewHolder.title.setText(listItem.getLabel());

			CharSequence description = blockAppsListener.describe(listItem);
			// A null description hides the line completely, so the row takes up no space for it.
			if (description == null) {
				viewHolder.description.setVisibility(View.GONE);
			} else {
				viewHolder.description.setVisibility(View.VISIBLE);
				viewHolder.description.setText(description);
			}

			// Clears any translation, alpha or visibility left on a reused view by an earlier
			// animation.
			resetView(convertView);

			return convertView;
		}
	}

	private static class ViewHolder {
		private LinearLayout card;
		private ImageView icon;
		private TextView title;
		private TextView description;

		/**
		 * The holder is cached in the view's tag. It is created on first use and reused for every
		 * later bind of that view.
		 */
		public static ViewHolder from(View convertView) {
			if (convertView.getTag() == null) {
				convertView.setTag(new ViewHolder(convertView));
			}

			return (ViewHolder) convertView.getTag();
		}

		private ViewHolder(View itemView) {
			card = (LinearLayout) itemView.findViewById(R.id.v2_app_block_card);
			icon = (ImageView) itemView.findViewById(R.id.v2_block_app_icon);
			title =
					(TextView) itemView.findViewById(R.id.v2_block_app_title);
			description =
					(TextView) itemView
							.findViewById(R.id.v2_block_app_description);
		}
	}

	/**
	 * Receives completed moves between the lists and supplies each row's second line of text, or
	 * null to hide that line.
	 */
	public interface BlockAppsListener {
		public void onAppUnblocked(AppManager.AppInfo item);

		public void onAppBlocked(AppManager.AppInfo item);

		public CharSequence describe(AppManager.AppInfo item);
	}

	private synchronized void setTransitionState(boolean isTransitioning) {
		transitioning = isTransitioning;
	}

	private synchronized boolean isTransitioning() {
		return transitioning;
	}

	/**
	 * Any transition start sets the flag and any end clears it. With overlapping transitions, the
	 * first end already clears it.
	 */
	@Override
	public void startTransition(LayoutTransition transition,
			ViewGroup container, View view, int transitionType) {
		setTransitionState(true);
	}

	@Override
	public void endTransition(LayoutTransition transition, ViewGroup container,
			View view, int transitionType) {
		setTransitionState(false);
	}
}
