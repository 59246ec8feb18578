/*
 * Shows a small report card whose scan mode chooses what it watches: 0 reads the mobile savings
 * setting, 1 the Wi-Fi savings setting, and 2 a privacy state built from WebConnectionManager and
 * the boost timer. Any other mode value behaves like 0 for state and report. The mode comes from
 * the scanMode layout attribute and drives the label, the icon tint (positive colour when on,
 * negative when off) and the report opened on click. onResume attaches the listeners for the
 * current mode and retints, and onPause detaches them. setScanMode wraps a mode change in that
 * pair, so a resumed card moves its listeners to the new mode.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.ui.TintUtils;

import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;
import com.opera.max.global.R;

public class ScanCard extends FrameLayout implements CardHost {
    /**
     * Mode 0, 1 or 2 as described for isScanOn; change it only through setScanMode so the
     * registered listeners stay matched to it.
     */
    private int scanMode;
    private AppCompatImageView iconView;
    private TextView labelView;
    /**
     * True between onResume and onPause; setScanMode reads it to decide whether listeners must be
     * moved.
     */
    private boolean resumed;

    /**
     * Registered with VpnStateController in every mode while resumed, because a disconnect reason
     * turns any mode off.
     */
    private final VpnStateController.StateListener networkListener = new ScanCardCallback(this);

    /**
     * Registered only in modes 0 and 1; it retints only when the key matches the mode, so a Wi-Fi
     * savings change leaves a mode 0 card alone.
     */
    private final AppSettings.SettingsListenerAdapter savingsListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey key, boolean value) {
            if (scanMode == 0 && key == AppSettings.SettingKey.MOBILE_SAVINGS) {
                updateIconTint();
            } else if (scanMode == 1 && key == AppSettings.SettingKey.WIFI_SAVINGS) {
                updateIconTint();
            }
        }
    };

    /**
     * Registered only in mode 2; any change of the active flag retints, since isScanOn re-reads
     * both of its conditions.
     */
    private final WebConnectionManager.StateListener wifiListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onActiveChanged(boolean active) {
            updateIconTint();
        }
    };

    /**
     * Only the layout constructor exists, so the card is built from XML; the default style
     * attribute and resource are both zero.
     */
    public ScanCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0, 0);
    }

    /**
     * Static bridge to the private updateIconTint, so code outside this class can retint a given
     * card.
     */
    public static void refreshIconTint(ScanCard card) {
        card.updateIconTint();
    }

    /**
     * Static bridge to the private click handler for a given card.
     */
    public static void handleCardClick(ScanCard card, View view) {
        card.onCardClick(view);
    }

    /**
     * The TypedArray is recycled in finally, even if reading fails, and scanMode defaults to 0
     * when the attribute is missing.
     */
    private void initView(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScanCard, defStyleAttr, defStyleRes);

        int mode;
        try {
            mode = a.getInt(R.styleable.ScanCard_scanMode, 0);
        } finally {
            a.recycle();
        }

        View.inflate(getContext(), R.layout.scan_card, this);

        iconView = (AppCompatImageView) findViewById(R.id.scan_icon);
        labelView = (TextView) findViewById(R.id.scan_label);

        // Must come after the view lookups, because updateLabel and updateIconTint write to
        // labelView and iconView. resumed is still false here, so no listeners are added.
        setScanMode(mode);
        findViewById(R.id.scan_card_action).setOnClickListener(new ScanCardClickListener(this));
    }

    /**
     * Reads the current state on each call rather than caching it. In mode 2, WebConnectionManager
     * must report any enabled and the boost timer level must be active; for example, enabled with
     * an inactive level gives false.
     */
    private boolean isScanOn() {
        boolean protectOn;
        switch (scanMode) {
            case 0:
                protectOn = AppSettings.getInstance(getContext()).getSetting(AppSettings.SettingKey.MOBILE_SAVINGS);
                break;
            case 1:
                protectOn = AppSettings.getInstance(getContext()).getSetting(AppSettings.SettingKey.WIFI_SAVINGS);
                break;
            case 2:
                protectOn = WebConnectionManager.ensureInstance(getContext()).isAnyEnabled()
                        && BoostTimerManager.getInstance().getTimer().isLevelActive();
                break;
            default:
                protectOn = AppSettings.getInstance(getContext()).getSetting(AppSettings.SettingKey.MOBILE_SAVINGS);
                break;
        }
        // Even with the setting on, the card reads as off while VpnStateController has a
        // disconnect reason.
        return protectOn && !VpnStateController.getInstance(getContext()).hasDisconnectReason();
    }

    private void onCardClick(View v){
        openReport();
    }

    /**
     * Result type and data mode follow the mode, and the format is ScanOnState or ScanOffState
     * from isScanOn at call time. For example, mode 2 with the scan off gives Privacy, Both and
     * ScanOffState; unknown modes get the mode 0 parameters.
     */
    private ReportActivity.ReportParams getParams() {
        boolean scanOn = isScanOn();
        switch (scanMode) {
            case 0:
                return new ReportActivity.ReportParams(ReportActivity.ResultType.Savings,
                        DataMode.Mobile, scanOn ? ReportActivity.ResultFormat.ScanOnState : ReportActivity.ResultFormat.ScanOffState);
            case 1:
                return new ReportActivity.ReportParams(ReportActivity.ResultType.Savings,
                        DataMode.Wifi, scanOn ? ReportActivity.ResultFormat.ScanOnState : ReportActivity.ResultFormat.ScanOffState);
            case 2:
                return new ReportActivity.ReportParams(ReportActivity.ResultType.Privacy,
                        DataMode.Both, scanOn ? ReportActivity.ResultFormat.ScanOnState : ReportActivity.ResultFormat.ScanOffState);
            default:
                return new ReportActivity.ReportParams(ReportActivity.ResultType.Savings,
                        DataMode.Mobile, scanOn ? ReportActivity.ResultFormat.ScanOnState : ReportActivity.ResultFormat.ScanOffState);
        }
    }

    /**
     * Modes 0 and 1 share the savings report label; any other mode value leaves the label text as
     * inflated.
     */
    private void updateLabel(){
        switch (scanMode) {
            case 0:
            case 1:
                labelView.setText(R.string.savings_report);
                break;
            case 2:
                labelView.setText(ResourceMapper.getSettingsStringId(PromoStringKey.v2_privacy_report));
                break;
        }
    }

    /**
     * Called on resume, on a mode change and from each listener, so the tint follows isScanOn
     * without polling.
     */
    private void updateIconTint() {
        if (isScanOn()) {
            final int enabledColor = ContextCompat.getColor(getContext(), R.color.positive);
            TintUtils.setImageTintColor(iconView, enabledColor);
        } else {
            final int disabledColor = ContextCompat.getColor(getContext(), R.color.negative);
            TintUtils.setImageTintColor(iconView, disabledColor);
        }
    }

    /**
     * Empty, but onFinishInflate calls it, so any host setup placed here runs right after
     * inflation.
     */
    @Override
    public void setHost(Object data) {
    }

    /**
     * Parameters are built at click time, so the report opens in the state current at that moment.
     */
    public void openReport(){
        ReportActivity.ReportParams params = getParams();
        ReportActivity.start(getContext(), params);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setHost(null);
    }

    /**
     * Removes the same listeners that onResume added for the current mode. The mode may change
     * between the two calls only through setScanMode, which pauses first.
     */
    @Override
    public void onPause() {
        resumed = false;

        VpnStateController.getInstance(getContext()).removeListener(networkListener);

        switch (scanMode) {
            case 0:
            case 1:
                AppSettings.getInstance(getContext()).removeListener(savingsListener);
                break;
            case 2:
                WebConnectionManager.ensureInstance(getContext()).removeListener(wifiListener);
                break;
        }
    }

    /**
     * Retints at the end because the state may have changed while no listeners were attached.
     */
    @Override
    public void onResume() {
        resumed = true;

        VpnStateController.getInstance(getContext()).addListener(networkListener);

        switch (scanMode) {
            case 0:
            case 1:
                AppSettings.getInstance(getContext()).addListener(savingsListener);
                break;
            case 2:
                WebConnectionManager.ensureInstance(getContext()).addListener(wifiListener);
                break;
        }

        updateIconTint();
    }

    /**
     * When resumed, it pauses under the old mode so the old listeners are removed, then resumes
     * under the new one. When not resumed, it only updates the label and the tint.
     */
    public void setScanMode(int scanMode) {
        boolean wasResumed = resumed;
        if (wasResumed) {
            onPause();
        }

        this.scanMode = scanMode;

        updateLabel();
        updateIconTint();

        if (wasResumed) {
            onResume();
        }
    }
}
