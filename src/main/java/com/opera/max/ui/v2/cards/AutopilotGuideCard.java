/*
 * Explains autopilot with a fixed title, icon and message, and no primary button. refresh resets
 * the message to a default built from a string resource with the upper-cased save label in green,
 * and enlarges the message's bottom padding to fill the space the hidden button leaves. Callers
 * may replace the message with setCardMessage, and by calling bindHideMenu they add a menu whose
 * hide item is forwarded to the listener given to setListener.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.ImageView;

import com.opera.max.global.R;
import com.opera.max.util.TextUtil;

public class AutopilotGuideCard extends BaseCard {
    @Keep
    public AutopilotGuideCard(Context context) {
        super(context);
    }

    public AutopilotGuideCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutopilotGuideCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutopilotGuideCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private CharSequence cardMessage;

    /**
     * The message's bottom padding as first read, with -1 meaning not yet read, so repeated
     * refreshes add to the original value instead of compounding.
     */
    private int messageBasePaddingBottom = -1;

    public interface HideListener {
        void onHide();
    }

    /**
     * May be null; the hide item then only consumes the click.
     */
    private HideListener hideListener;

    public void setListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    @Override
    protected void refresh() {
        super.refresh();

        // Any message set through setCardMessage is replaced by the default on every refresh.
        cardMessage = getDefaultCardMessage();

        titleView.setText(R.string.v2_autopilot_guide_card_title);
        iconView.setImageResource(R.drawable.ic_drone_card);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        setImageBgColorResource(R.color.v2_material_green_primary);
        messageView.setText(cardMessage);

        primaryButton.setVisibility(GONE);

        // Bottom padding grows by the title's top padding plus a quarter padding, added to the
        // original value. The primary button under the message is gone.
        if (messageBasePaddingBottom < 0) {
            messageBasePaddingBottom = messageView.getPaddingBottom();
        }
        messageView.setPadding(
            messageView.getPaddingLeft(),
            messageView.getPaddingTop(),
            messageView.getPaddingRight(),
            messageBasePaddingBottom + titleView.getPaddingTop() + getResources().getDimensionPixelSize(R.dimen.v2_padding_quarter));
    }

    /**
     * refresh does not install this menu, so it appears only after this call. The hide item
     * returns true whether or not a listener is set, and any other item returns false.
     */
    public void bindHideMenu() {
        setMenu(R.menu.v2_menu_autopilot_guide_card, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.hide:
                        if (hideListener != null) {
                            hideListener.onHide();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Stores and shows the message at once; it lasts until the next refresh.
     */
    public void setCardMessage(CharSequence cardMessage) {
        this.cardMessage = cardMessage;
        this.messageView.setText(cardMessage);
    }

    private CharSequence getDefaultCardMessage() {
        SpannableStringBuilder builder = new SpannableStringBuilder(getContext().getString(R.string.v2_autopilot_guide_card_message));
        // %1$s in the message resource becomes the save label in upper case, colored green.
        TextUtil.applySpans(builder, "%1$s",
                getContext().getString(R.string.v2_save).toUpperCase(),
                new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.v2_boost_green)));
        return builder;
    }
}
