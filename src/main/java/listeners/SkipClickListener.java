package listeners;

import android.view.View;

import com.opera.max.ui.grace.intro.PrivacyIntroductionActivity;

/**
 * The skip button of the replayed privacy introduction: closes the held activity.
 */
public final class SkipClickListener implements View.OnClickListener {
    public final PrivacyIntroductionActivity owner;

    public SkipClickListener(PrivacyIntroductionActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        PrivacyIntroductionActivity.onCloseClick(owner, v);
    }
}
