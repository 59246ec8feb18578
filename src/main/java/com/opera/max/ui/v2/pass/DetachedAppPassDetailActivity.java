/*
 * A pass detail screen that can be chained: opening another pass from it starts a new instance
 * that carries the ids of the passes above it in a parent_pass_ids extra. Back in a chained
 * instance closes it and reopens the nearest parent with that list shortened. An instance without
 * the extra is standalone, behaves as a normal activity and finishes toward home.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.util.Analytics;

import java.util.ArrayList;

public class DetachedAppPassDetailActivity extends AppPassDetailActivity {

	public static void startFromDetails(Context context, String passId, Analytics.LaunchContext launchContext) {
		Intent intent = new Intent(context, DetachedAppPassDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("pass_id", passId);
		intent.putExtra("launch_context", launchContext.name());
		try {
			context.startActivity(intent);
		} catch (Throwable t) {
			// no-op
		}
	}

	@Override
	protected void launchForPass(String passId) {
		Intent intent = new Intent(this, DetachedAppPassDetailActivity.class);
		intent.putExtra("pass_id", passId);
		intent.putExtra("launch_context", Analytics.LaunchContext.CONTEXT_FROM_DETAILS.name());

		// The list is rebuilt, not edited in place: opening D from C, which was itself opened with
		// [A, B], sends [A, B, C].
		ArrayList<String> parentPasses = isStandalone()
				? new ArrayList<String>()
				: new ArrayList<String>(getIntent().getStringArrayListExtra("parent_pass_ids"));
		parentPasses.add(getIntent().getExtras().getString("pass_id"));

		intent.putExtra("parent_pass_ids", parentPasses);

		startActivity(intent);
	}

	private void sharePass() {
		// Reopen the parent pass
		Intent intent = new Intent(this, DetachedAppPassDetailActivity.class);
		ArrayList<String> parentPasses = getIntent().getStringArrayListExtra("parent_pass_ids");
		if (parentPasses == null || parentPasses.isEmpty()) {
			// launchForPass always adds an id, and the extra is dropped once the list empties, so
			// this fires only for intents built some other way.
			throw new RuntimeException("Impossible to show parent form here");
		}

		// Pops the nearest parent: [A, B] reopens B with [A], and [A] reopens A with no extra,
		// which makes it standalone.
		String parentActivity = parentPasses.remove(parentPasses.size() - 1);
		if (!parentPasses.isEmpty()) {
			intent.putExtra("parent_pass_ids", parentPasses);
		}
		intent.putExtra("pass_id", parentActivity);
		intent.putExtra("launch_context", Analytics.LaunchContext.CONTEXT_FROM_DETAILS.name());
		startActivity(intent);
	}

	@Override
	protected boolean shouldKeepSession() {
		return true;
	}

	@Override
	protected boolean isStandalone() {
		return !getIntent().hasExtra("parent_pass_ids");
	}

	@Override
	public void finish() {
		super.finish();
		if (!navigatingHome) {
			if (isStandalone()) {
				ActivityTransitions.finishToHome(this);
			} else {
				ActivityTransitions.finishToParent(this);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (isStandalone()) {
			// Standalone activities behave like a normal one
			super.onBackPressed();
		} else {
			// Otherwise the "Back" navigates to the parent pass
			finish();
			sharePass();
		}
	}
}
