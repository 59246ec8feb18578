package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ui.listeners.DelayedClickListener;

import com.opera.max.ui.v2.custom.RibbonView;

import res.Colors;
import res.Drawables;
import res.Ids;
import res.Layouts;

// Базовый класс карточек: иконка, заголовок, описание, сообщение, кнопка и лента.
public abstract class BaseCard extends LinearLayout {

    // Иконка карточки.
    protected ImageView iconView;

    // Заголовок карточки.
    protected TextView titleView;

    // Текст описания.
    protected TextView descriptionView;

    protected FrameLayout badgeContainer;

    // Лента (ribbon) с текстом.
    protected RibbonView ribbonView;

    protected FrameLayout footerContainer;

    // Текст сообщения.
    protected TextView messageView;

    // Кнопка действий.
    protected TextView primaryButton;

    // Разделитель.
    protected View divider;

    // Текущий слушатель нажатия.
    private View.OnClickListener primaryClickListener;

    // Конструкторы.
    public BaseCard(Context context) {
        super(context);
        initViews();
    }

    public BaseCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BaseCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    // Invokes the listener immediately.
    public static void performClick(View.OnClickListener listener, View view) {
        performClickDirect(listener, view);
    }

    // Invokes the listener on the given card after a 250 ms delay.
    public static void postClickDelayed(BaseCard baseCard, View.OnClickListener onClickListener, View view) {
        baseCard.postDelayedClickListener(onClickListener, view);
    }

    // Invokes the listener on the given card after a 250 ms delay.
    public static void postClickWithView(BaseCard baseCard, View.OnClickListener onClickListener, View view) {
        baseCard.postDelayedClickWithView(onClickListener, view);
    }

    // Invokes the listener immediately.
    public static void clickImmediately(View.OnClickListener onClickListener, View view) {
        dispatchClick(onClickListener, view);
    }

    private static void dispatchClick(View.OnClickListener onClickListener, View view) {
        onClickListener.onClick(view);
    }

    private void postDelayedClickListener(View.OnClickListener onClickListener, View view) {
        // A fresh runnable is posted on each call, so two quick calls fire the listener twice,
        // each 250 ms later.
        postDelayed(new ClickRunnable(onClickListener, view), 250);
    }

    private static void performClickDirect(View.OnClickListener onClickListener, View view) {
        onClickListener.onClick(view);
    }

    private void postDelayedClickWithView(View.OnClickListener onClickListener, View view) {
        postDelayed(new ClickListenerRunnable(onClickListener, view), 250);
    }

    // Resets button style to default accent-colored text on transparent background.
    public void resetPrimaryButtonStyle() {
        // A null background removes the drawable set by applyPrimaryButtonStyle or
        // setEnabledPrimaryButton.
        this.primaryButton.setBackground(null);
        this.primaryButton.setTextColor(ContextCompat.getColor(getContext(), Colors.accentColor));
    }

    public void clickPrimaryButton() {
        // Calls the stored listener directly, with the card as the view, and skips the delay
        // wrapper. Does nothing if no listener is set.
        View.OnClickListener onClickListener = this.primaryClickListener;
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }

    public void applyPrimaryButtonStyle() {
        this.primaryButton.setBackgroundResource(Drawables.primaryButtonBackground);
        this.primaryButton.setTextColor(ContextCompat.getColor(getContext(), Colors.buttonTextColor));
    }

    // Hides the ribbon view (View.GONE).
    public void hideRibbon() {
        this.ribbonView.setVisibility(View.GONE);
    }

    // Initializes card view hierarchy and sets up default text directions.
    // Called from all three constructors to ensure consistent setup.
    protected void initViews() {
        // This runs inside the superclass constructor, so overrides execute before subclass field
        // initializers. A subclass field assigned in an override is reset afterwards by its own
        // initializer.
        LayoutInflater.from(getContext()).inflate(Layouts.cardLayout, this, true);

        this.iconView = (ImageView) findViewById(Ids.cardIcon);
        this.titleView = (TextView) findViewById(Ids.cardTitle);
        this.descriptionView = (TextView) findViewById(Ids.cardDescription);
        this.messageView = (TextView) findViewById(Ids.cardMessage);
        this.primaryButton = (TextView) findViewById(Ids.cardPrimaryButton);
        this.divider = findViewById(Ids.cardDivider);
        this.badgeContainer = (FrameLayout) findViewById(Ids.cardBadgeContainer);
        this.ribbonView = (RibbonView) findViewById(Ids.cardRibbon);
        this.footerContainer = (FrameLayout) findViewById(Ids.cardFooter);

        // 5 is View.TEXT_DIRECTION_LOCALE. Title and message follow the locale's direction, not
        // the first strong character of their text.
        this.titleView.setTextDirection(5);
        this.messageView.setTextDirection(5);
    }

    // Clears the stored listener and the card's own click listener.
    public void clearClickListener() {
        this.primaryClickListener = null;
        setOnClickListener(null);
    }

    public void setPrimaryButtonText(int textRes, View.OnClickListener onClickListener) {
        this.primaryButton.setText(textRes);
        setPrimaryButtonOnClickListener(onClickListener);
    }

    // Sets the card's click listener, debounced for 3 s if the flag is set, otherwise 1 s.
    public void setPrimaryClickListenerWithDebounce(View.OnClickListener onClickListener, boolean isRepeated) {
        this.primaryClickListener = onClickListener;
        DelayedClickListener delayedClickListener = new DelayedClickListener(onClickListener, isRepeated ? 3000L : 1000L);
        // The wrapper is set on the card itself, not on primaryButton. A tap on the card, or on
        // any child that is not clickable, triggers it.
        setOnClickListener(new CardClickDelegate(this, delayedClickListener));
    }

    // Sets custom colors for the ribbon.
    public void setRibbonColors(int backgroundColor, int textColor) {
        this.ribbonView.setColors(backgroundColor, textColor);
    }

    public void setEnabledPrimaryButton(int textRes, View.OnClickListener onClickListener) {
        this.primaryButton.setEnabled(true);
        this.primaryButton.setText(textRes);
        this.primaryButton.setBackgroundResource(Drawables.enabledButtonBackground);
        this.primaryButton.setTextColor(ContextCompat.getColor(getContext(), Colors.buttonTextColor));
        // Stored here too, so clickPrimaryButton calls whichever listener either setter installed
        // last.
        this.primaryClickListener = onClickListener;
        DelayedClickListener enabledButtonClickListener = new DelayedClickListener(onClickListener, 1000L);
        // This setter puts the wrapper on the button itself with a fixed 1000L value.
        // clearClickListener does not remove it.
        this.primaryButton.setOnClickListener(new ButtonTimeoutClickListener(this, enabledButtonClickListener));
    }

    // Adjusts the top margin of the message view.
    // Layout params are only re-applied when the margin actually changes.
    public void setMessageTopMargin(int marginDimenRes) {
        ViewGroup.LayoutParams layoutParams = this.messageView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            int dimensionPixelOffset = this.messageView.getResources().getDimensionPixelOffset(marginDimenRes);
            // Skipped when the margin is unchanged, to avoid a needless layout pass. Params that
            // are not margin params leave the view untouched.
            if (marginLayoutParams.topMargin != dimensionPixelOffset) {
                marginLayoutParams.topMargin = dimensionPixelOffset;
                this.messageView.setLayoutParams(marginLayoutParams);
            }
        }
    }

    // Same as setPrimaryClickListenerWithDebounce(listener, false).
    public void setPrimaryButtonOnClickListener(View.OnClickListener onClickListener) {
        setPrimaryClickListenerWithDebounce(onClickListener, false);
    }

    // Shows the ribbon view and sets its text content.
    public void showRibbon(int textRes) {
        // hideRibbon changes only visibility, so the text set here remains when the ribbon is
        // shown again.
        this.ribbonView.setVisibility(View.VISIBLE);
        this.ribbonView.setText(textRes);
    }

    public void setIconTint(int colorRes) {
        this.iconView.setColorFilter(ContextCompat.getColor(getContext(), colorRes));
    }
}
