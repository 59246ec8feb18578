/*
 * Shows a horizontal list of recommended apps with their icons and savings, and opens an app's
 * store page when it is tapped. The adapter loads the list from RecommendationStore and prefetches
 * icons into a small in-memory cache. While the card is attached, the adapter listens to
 * AppManager and drops apps that become installed. When the adapter's count is zero, the card asks
 * its host, if that host is a CardHost, to remove it. The two spec objects tell the card
 * registries when and where the card appears.
 */
package com.opera.max.ui.v2.cards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import com.opera.max.core.AppEvents;
import com.opera.max.global.R;
import com.opera.max.recommendations.RecommendationStore;
import com.opera.max.recommendations.RecommendedApp;
import app.adapters.ClickListenerWrapper;
import com.opera.max.ui.v2.AnalyticsTracker;
import com.opera.max.ui.v2.IntentLauncher;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.RequestQueueHolder;
import com.opera.max.util.TextUtil;
import com.opera.max.web.AppManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecommendedAppsCards extends LinearLayout implements Card {
	/**
	 * Always reports priority -1, whatever the context, options or extras.
	 */
	public static CardRegistry.Spec CARD_SPEC = new CardRegistry.BaseSpec(RecommendedAppsCards.class) {
		@Override
		public int getPriority(Context context, CardRegistry.Options state, CardRegistry.Extras extra) {
			return -1;
		}

		@Override
		public CardRegistry.Type getType() {
			return CardRegistry.Type.Other;
		}
	};

	/**
	 * In launcher mode the card is placed only in the Launcher slot; otherwise it uses the base
	 * placements. Its score is always 0.
	 */
	public static ReportCardRegistry.Spec CARD_DEFINITION = new ReportCardRegistry.BaseSpec(RecommendedAppsCards.class) {
		@Override
		public List<ReportCardRegistry.Placement> getPlacements(ReportActivity.Params reportSpec) {
			if (reportSpec.isLauncherMode()) {
				return Arrays.asList(ReportCardRegistry.Placement.Launcher);
			}

			return super.getPlacements(reportSpec);
		}

		@Override
		public float getScore(Context context, ReportActivity.Params reportSpec) {
			return 0.0f;
		}
	};

	private AppsAdapter adapter;
	/**
	 * Stays null until bindHost is called; removal is requested only when it holds a CardHost.
	 */
	private Object cardHost;

	private static final class BitmapLruCache implements ImageLoader.ImageCache {
		/**
		 * This LruCache keeps the default size of one per entry, so it holds at most six bitmaps,
		 * keyed by URL.
		 */
		private final android.util.LruCache<String, Bitmap> cache = new android.util.LruCache<>(6);

		@Override
		public Bitmap getBitmap(String url) {
			return this.cache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			this.cache.put(url, bitmap);
		}
	}

	// Ignores the requested size and always loads icons unscaled, fitted inside the view
	private static final class CachingImageLoader extends ImageLoader {
		public CachingImageLoader(RequestQueue requestQueue) {
			super(requestQueue, new BitmapLruCache());
		}

		@Override
		public ImageLoader.ImageContainer get(String requestUrl, ImageLoader.ImageListener imageListener, int maxWidth,
				int maxHeight, ImageView.ScaleType scaleType) {
			return super.get(requestUrl, imageListener, 0, 0, ImageView.ScaleType.CENTER_INSIDE);
		}
	}

	public final class AppsAdapter extends RecyclerView.a_2 implements AppEvents.Listener {
		private final Context context;
		private final String savingsLabel;
		private final List<RecommendedApp> apps;
		private final ImageLoader imageLoader;

		public AppsAdapter(Context context) {
			this.context = context;
			// This list is later changed in place by onAppsChanged through clear, addAll and
			// remove.
			this.apps = RecommendationStore.getInstance(context).getApps(6);
			this.savingsLabel = context.getString(R.string.v2_savings_lower_case);
			this.imageLoader = new CachingImageLoader(RequestQueueHolder.getInstance().getRequestQueue());
			// Requests every icon up front so it is cached before the items are bound
			for (RecommendedApp app : this.apps) {
				this.imageLoader.get(app.iconUrl, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					}

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
			}
		}

		private CharSequence formatSavings(float savings) {
			// savings is a fraction: 0.237 becomes 23.7, which is truncated to 23 before it is
			// formatted as a percent. Only the percent text gets the bold green span, not the
			// label after it.
			String percent = TextUtil.formatPercent((int)(savings * 100.0f));
			SpannableString spannable = new SpannableString(percent + " " + this.savingsLabel);
			spannable.setSpan(new TextAppearanceSpan(this.context, R.style.v2_bold_green), 0, percent.length(), 33);
			return spannable;
		}

		private void trackLaunch(RecommendedApp app) {
			Analytics.create(AnalyticsEvent.CARD_RECOMMENDED_APPS_APP_LAUNCH).put(AnalyticsParam.APP_NAME, app.name).put(AnalyticsParam.APP_PACKAGE_NAME, app.packageName).send();
		}

		/**
		 * Returns true once startActivity returns, and false only when no activity can handle the
		 * URL.
		 */
		private boolean tryOpenUrl(String url) {
			boolean z = false;
			try {
				this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				z = true;
			} catch (ActivityNotFoundException e) {
			}
			return z;
		}

		// Drops installed apps; reloads the whole list when fewer than three would remain
		@Override
		public void onAppsChanged() {
			AppManager appManager = AppManager.getInstance(RecommendedAppsCards.this.getContext());
			List<Integer> indexes = new ArrayList<>();
			// Scanning from the end collects the indexes in descending order, so the later
			// removals never shift an index that is still to be removed.
			for (int i = this.apps.size() - 1; i >= 0; i--) {
				if (appManager.isInstalled(this.apps.get(i).packageName)) {
					indexes.add(Integer.valueOf(i));
				}
			}
			// Example with six apps: apps installed at positions 1 and 4 give indexes [4, 1] and
			// leave 4 apps, so item 4 and then item 1 are removed. Four installed apps would leave
			// 2, which is below 3, so the list is refilled from the store instead.
			if (this.apps.size() - indexes.size() < 3) {
				this.apps.clear();
				this.apps.addAll(RecommendationStore.getInstance(this.context).getApps(6));
				d();
				return;
			}
			for (Integer index : indexes) {
				int i = index;
				this.apps.remove(i);
				e(i);
			}
		}

		@Override
		public int a() {
			return this.apps.size();
		}

		public void bindHolder(AppViewHolder holder, int position) {
			final RecommendedApp app = this.apps.get(position);
			holder.nameView.setText(app.name);
			holder.savingsView.setText(formatSavings(app.savings));
			// The default icon is shown while the icon loads, or if it fails.
			holder.iconView.setDefaultImageResId(android.R.drawable.sym_def_app_icon);
			holder.iconView.setImageUrl(app.iconUrl, this.imageLoader);
			holder.a.setOnClickListener(new ClickListenerWrapper(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The tap is handled 250 ms later on the card's own queue. app is final, so
					// the runnable uses the app bound at click time.
					RecommendedAppsCards.this.postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean launched;
							// With no app URL, the market scheme is tried first, and the web store
							// page only if no app handles it. A launch is tracked only when an
							// activity was started; otherwise a toast reports the failure.
							if (TextUtils.isEmpty(app.url)) {
								launched = AppsAdapter.this.tryOpenUrl("market://details?id=" + app.packageName)
										|| AppsAdapter.this.tryOpenUrl("https://play.google.com/store/apps/details?id=" + app.packageName);
							} else {
								launched = AppsAdapter.this.tryOpenUrl(app.url);
							}
							if (launched) {
								AppsAdapter.this.trackLaunch(app);
							} else {
								Toast.makeText(IntentLauncher.getToastContext(v.getContext()), R.string.v2_install_recommended_app_failed_message, 0).show();
							}
						}
					}, 250);
				}
			}));
		}

		public AppViewHolder createHolder(ViewGroup parent, int viewType) {
			return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_recommended_app_item, parent, false));
		}

		@Override
		public RecyclerView.x a(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void a(RecyclerView.x holder, int position) {
			bindHolder((AppViewHolder)holder, position);
		}

		protected void registerListener() {
			AppManager.getInstance(RecommendedAppsCards.this.getContext()).addListener(this);
			// Running onAppsChanged right away drops apps that were installed while the card was
			// detached.
			onAppsChanged();
		}

		protected void unregisterListener() {
			AppManager.getInstance(RecommendedAppsCards.this.getContext()).removeListener(this);
		}

		public final class AppViewHolder extends RecyclerView.x {
			private NetworkImageView iconView;
			private TextView nameView;
			private TextView savingsView;

			public AppViewHolder(View itemView) {
				super(itemView);
				this.iconView = (NetworkImageView)itemView.findViewById(R.id.v2_recommended_app_icon);
				this.nameView = (TextView)itemView.findViewById(R.id.v2_recommended_app_name);
				this.savingsView = (TextView)itemView.findViewById(R.id.v2_recommended_app_savings);
			}
		}
	}

	@Keep
	public RecommendedAppsCards(Context context) {
		super(context);
		setupViews();
	}

	public RecommendedAppsCards(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public RecommendedAppsCards(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews();
	}

	private void setupViews() {
		setOrientation(VERTICAL);
		((LayoutInflater)getContext().getSystemService("layout_inflater")).inflate(R.layout.v2_card_recommended_apps, this, true);
		RecyclerView appsView = (RecyclerView)findViewById(R.id.v2_card_recommended_apps_view);
		appsView.setHasFixedSize(true);
		appsView.setLayoutManager(new LinearLayoutManager(getContext(), 0, false) {
			@Override
			protected int b(RecyclerView.u state) {
				return z();
			}
		});
		this.adapter = new AppsAdapter(getContext());
		appsView.setAdapter(this.adapter);
		// Whenever this observer's callback finds the adapter count at zero, the card requests its
		// own removal.
		this.adapter.a(new RecyclerView.c() {
			@Override
			public void a() {
				if (RecommendedAppsCards.this.adapter.a() == 0) {
					RecommendedAppsCards.this.requestRemoval();
				}
			}
		});
		final int itemSpacing = getResources().getDimensionPixelSize(R.dimen.v2_recommended_apps_item_spacing);
		appsView.a(new RecyclerView.h() {
			@Override
			public void a(Rect outRect, View view, RecyclerView parent, RecyclerView.u state) {
				// Adds itemSpacing to the right of each item unless parent.f(view) equals the
				// adapter count minus one, so no gap trails the final item.
				if (parent.f(view) != parent.getAdapter().a() - 1) {
					outRect.right = itemSpacing;
				}
			}
		});
		// Usage and display are recorded each time the card is constructed, not on each attach.
		AnalyticsTracker.getInstance().record(AnalyticsTracker.Feature.RECOMMENDED_APPS_CARD);
		Analytics.report(AnalyticsEvent.CARD_RECOMMENDED_APPS_DISPLAYED);
	}

	private void requestRemoval() {
		if (this.cardHost instanceof CardHost) {
			// Posting defers the removal until the current callback has returned, instead of
			// removing the card from inside it.
			post(new Runnable() {
				@Override
				public void run() {
					((CardHost)RecommendedAppsCards.this.cardHost).requestCardRemoval(RecommendedAppsCards.this);
				}
			});
		}
	}

	@Override
	public void onAttached() {
		if (this.adapter != null) {
			// adapter is set by every constructor; the check only guards the listener calls.
			this.adapter.registerListener();
		}
	}

	@Override
	public void onDetached() {
		if (this.adapter != null) {
			this.adapter.unregisterListener();
		}
	}

	@Override
	public void onRecycled() {
	}

	@Override
	public void bindHost(Object host) {
		this.cardHost = host;
	}
}
