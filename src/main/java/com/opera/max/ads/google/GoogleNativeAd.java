/*
 * Wraps one Google native ad for the app's ad manager and fills a layout with it. j() receives the
 * loaded ad. If consent is restricted, it reports a failure and posts a destroy. Otherwise it
 * hands the ad to AdManagerImpl and passes itself to the ad's m and n. createView builds a frame
 * around a layout chosen by type. registerView binds the ad's texts and icon into that layout,
 * sizes the image area, sets up the choices icon, registers the views with NativeAdView and
 * reports the display. The nativeAd, rendered and destroyed fields work together so the ad is
 * released only after destroy has run and no view is registered, whichever of destroy and
 * unregisterView comes last.
 */
package com.opera.max.ads.google;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import S1.m_2;
import S1.o_2;
import S1.p_2;
import S1.q_2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.ui.TintUtils;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.opera.max.ads.AdConfig.AdPlacement;
import com.opera.max.ads.AdConsentManager;
import com.opera.max.ads.AdManager;
import com.opera.max.ads.NativeAd;
import com.opera.max.util.AdTiming;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.MainThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GoogleNativeAd extends S1.c_2 implements NativeAd, com.google.android.gms.ads.nativead.a_2.c_2, o_2, q_2
{
    /**
     * Holds the choices a user can pick from in the dialog and the picked row index. An index of
     * -1 means nothing is picked yet.
     */
    static class ChoiceModel
    {
        final List<p_2> choices;
        int selectedIndex;

        /**
         * The choice list stays empty unless k() is true and the ad has exactly one image whose
         * intrinsic size is a non-zero square. For example, a single 48x48 image qualifies, while
         * a 48x32 image or two images do not. An empty list makes registerView hide the option
         * icon.
         */
        ChoiceModel(Context context, com.google.android.gms.ads.nativead.a_2 nativeAd)
        {
            this.choices = new ArrayList<>();
            this.selectedIndex = -1;
            if (nativeAd != null && nativeAd.k()) {
                com.google.android.gms.ads.nativead.a_2.a_3 imageInfo = nativeAd.b();
                if (imageInfo != null) {
                    List<com.google.android.gms.ads.nativead.a_2.b_2> images = imageInfo.a();
                    if (images.size() == 1) {
                        Size drawableSize = getDrawableSize(context, images.get(0));
                        if (drawableSize != null) {
                            int width = drawableSize.getWidth();
                            int height = drawableSize.getHeight();
                            if (height > 0 && width == height) {
                                List<p_2> choices = nativeAd.h();
                                if (!choices.isEmpty()) {
                                    this.choices.addAll(choices);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Produces one string per choice, in the same order, so a dialog row index written to
         * selectedIndex points at the matching entry in choices. A null choice still gets an
         * entry, which keeps that alignment.
         */
        List<String> getImageUrls()
        {
            List<String> urls = new ArrayList<>(choices.size());
            for (p_2 choice : choices) {
                urls.add(StringUtils.nullToEmpty(choice != null ? choice.a() : null));
            }
            return urls;
        }

        p_2 getSelectedChoice()
        {
            // Any index outside the list, including the initial -1, yields null, so callers treat
            // it as no selection.
            return selectedIndex >= 0 && selectedIndex < choices.size() ? choices.get(selectedIndex) : null;
        }

        boolean hasNoChoices()
        {
            return choices.isEmpty();
        }
    }

    /**
     * Set in j() and cleared by releaseNativeAd. Most methods check it for null first because the
     * ad can be released while this wrapper is still referenced.
     */
    private com.google.android.gms.ads.nativead.a_2 nativeAd;
    private NativeAdListener listener;
    private boolean destroyed;
    /**
     * True from registerView until unregisterView. While it is true, destroy only marks the ad and
     * defers the release.
     */
    private boolean rendered;
    private final AdManagerImpl adManager;
    private final AdPlacement placement;

    GoogleNativeAd(AdManagerImpl adManager, AdPlacement placement)
    {
        this.adManager = adManager;
        this.placement = placement;
    }

    /**
     * Sizes the image container to the first image whose intrinsic height lies between a third of
     * the native_ad_image_height dimension and three times it. For example, with a 150 px default
     * the range is 50 to 450, so a 300x200 image sets the params to 300x200. If no image fits, the
     * params are left untouched.
     */
    private void applyMediaSize(View view)
    {
        if (nativeAd != null && view != null) {
            com.google.android.gms.ads.nativead.a_2.a_3 imageInfo = nativeAd.b();
            if (imageInfo != null) {
                List<com.google.android.gms.ads.nativead.a_2.b_2> images = imageInfo.a();
                if (!images.isEmpty()) {
                    for (com.google.android.gms.ads.nativead.a_2.b_2 image : images) {
                        Size drawableSize = getDrawableSize(view.getContext(), image);
                        if (drawableSize != null) {
                            Context context = view.getContext();
                            int width = drawableSize.getWidth();
                            int height = drawableSize.getHeight();
                            int defaultHeight = context.getResources().getDimensionPixelSize(DimenRes.native_ad_image_height);
                            if (width > 0 && height > 0 && defaultHeight / 3 <= height && height <= defaultHeight * 3) {
                                ViewGroup.LayoutParams lp = view.getLayoutParams();
                                if (lp != null && (lp.width != width || lp.height != height)) {
                                    lp.width = width;
                                    lp.height = height;
                                    view.setLayoutParams(lp);
                                }
                                // The first fitting image decides, even when the params already
                                // match and nothing is changed.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the option icon a square whose side is the height of the first image within the same
     * range applyMediaSize uses. It then draws that image to a bitmap at its intrinsic size and
     * samples its four corner pixels to choose a tint colour.
     */
    private void tintOptionIcon(AppCompatImageView view)
    {
        try {
            if (nativeAd != null && view != null) {
                com.google.android.gms.ads.nativead.a_2.a_3 imageInfo = nativeAd.b();
                if (imageInfo != null) {
                    List<com.google.android.gms.ads.nativead.a_2.b_2> images = imageInfo.a();
                    if (!images.isEmpty()) {
                        for (com.google.android.gms.ads.nativead.a_2.b_2 image : images) {
                            Size drawableSize = getDrawableSize(view.getContext(), image);
                            if (image != null && drawableSize != null) {
                                Context context = view.getContext();
                                int height = drawableSize.getHeight();
                                int defaultHeight = context.getResources().getDimensionPixelSize(DimenRes.native_ad_image_height);
                                if (height > 0 && defaultHeight / 3 <= height && height <= defaultHeight * 3) {
                                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                                    if (lp != null && (lp.width != height || lp.height != height)) {
                                        lp.width = height;
                                        lp.height = height;
                                        view.setLayoutParams(lp);
                                    }
                                    Drawable drawable = image.a();
                                    if (drawable != null) {
                                        // The bitmap is drawn at the size measured by
                                        // getDrawableSize, so the corner coordinates below refer
                                        // to that size.
                                        Bitmap bitmap = ActivityUtils.drawableToBitmap(view.getResources(), drawable,
                                                drawableSize.getWidth(), drawableSize.getHeight());
                                        if (bitmap != null) {
                                            int bitmapWidth = bitmap.getWidth();
                                            int bitmapHeight = bitmap.getHeight();
                                            // A bitmap under 2 px in either direction is left
                                            // untinted.
                                            if (bitmapWidth > 1 && bitmapHeight > 1) {
                                                // a color found in at least three of the four corners tints the icon
                                                SparseIntArray cornerColors = new SparseIntArray();
                                                int topLeft = bitmap.getPixel(0, 0);
                                                int bottomLeft = bitmap.getPixel(0, bitmapHeight - 1);
                                                int topRight = bitmap.getPixel(bitmapWidth - 1, 0);
                                                int bottomRight = bitmap.getPixel(bitmapWidth - 1, bitmapHeight - 1);
                                                // SparseIntArray.get returns 0 for a missing key, so
                                                // each put counts one more corner for that exact
                                                // colour value. For example, corners W, W, R, W give
                                                // W=3 and R=1, and W is chosen.
                                                cornerColors.put(topLeft, cornerColors.get(topLeft) + 1);
                                                cornerColors.put(bottomLeft, cornerColors.get(bottomLeft) + 1);
                                                cornerColors.put(topRight, cornerColors.get(topRight) + 1);
                                                cornerColors.put(bottomRight, cornerColors.get(bottomRight) + 1);
                                                for (int i = 0; i < cornerColors.size(); i++) {
                                                    if (cornerColors.valueAt(i) >= 3) {
                                                        int color = cornerColors.keyAt(i);
                                                        // With four corners, at most one colour can reach
                                                        // three. If it equals the ad_option_icon colour, no
                                                        // tint call is made, and the search ends either way.
                                                        if (color != ContextCompat.getColor(view.getContext(), ColorRes.ad_option_icon)) {
                                                            TintUtils.setImageTintColor(view, color);
                                                        }
                                                        return;
                                                    }
                                                }
                                                return;
                                            }
                                            return;
                                        }
                                    }
                                    // Only the first image that passes the height check is used.
                                    // Later images are not tried, even when this one yields no
                                    // drawable or bitmap.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // the icon is left untinted on failure
        }
    }

    /**
     * Measures a new drawable built from the image's ConstantState with the given context's
     * resources, not the original instance. Returns null if the image, drawable or state is
     * missing or either dimension is not positive.
     */
    private static Size getDrawableSize(Context context, com.google.android.gms.ads.nativead.a_2.b_2 image)
    {
        Size result = null;
        if (image != null) {
            Drawable drawable = image.a();
            if (drawable != null) {
                Drawable.ConstantState state = drawable.getConstantState();
                if (state != null) {
                    drawable = state.newDrawable(context.getResources());
                    int width = drawable.getIntrinsicWidth();
                    int height = drawable.getIntrinsicHeight();
                    if (width > 0 && height > 0) {
                        result = new Size(width, height);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Type 1 gives the medium layout, 2 large and 3 rounded. Types 4 to 6 share the partner
     * layout. Any other value, including 0 or a negative one, gets the default layout.
     */
    private int layoutForType(int type)
    {
        switch (type) {
        case 1:
            return LayoutRes.mop_google_native_ad_medium;
        case 2:
            return LayoutRes.mop_google_native_ad_large;
        case 3:
            return LayoutRes.mop_google_native_ad_rounded;
        case 4:
        case 5:
        case 6:
            return LayoutRes.mop_google_native_ad_partner;
        default:
            return LayoutRes.mop_google_native_ad;
        }
    }

    /**
     * Handles the submit path. It passes the picked choice to the ad's l method and does nothing
     * when no row was picked or the ad is already released.
     */
    private void onChoiceSelected(ChoiceModel choiceModel, DialogInterface dialog, int which)
    {
        if (nativeAd != null) {
            p_2 selectedChoice = choiceModel.getSelectedChoice();
            if (selectedChoice != null) {
                nativeAd.l(selectedChoice);
            }
        }
    }

    /**
     * Cancel handler. AlertDialog buttons dismiss the dialog themselves, so no further work is
     * needed.
     */
    private static void ignoreClick(DialogInterface dialog, int which)
    {
    }

    /**
     * The selection lives on the shared ChoiceModel rather than in the dialog, so the submit
     * handler can read it later.
     */
    private static void setChoiceIndex(ChoiceModel choiceModel, DialogInterface dialog, int which)
    {
        choiceModel.selectedIndex = which;
    }

    /**
     * Shows a single-choice dialog in ActivityUtils.DEFAULT_THEME that lists one row per entry of
     * getImageUrls and preselects selectedIndex. It passes choiceModel to DialogClickListener for
     * row taps, and this ad and choiceModel to OptionDialogClickListener for the submit button.
     */
    private void showChoices(View view, ChoiceModel choiceModel, View anchor)
    {
        ContextThemeWrapper styledContext = new ContextThemeWrapper(view.getContext(), ActivityUtils.DEFAULT_THEME);
        AlertDialog.Builder builder = new AlertDialog.Builder(styledContext);
        builder
                .setTitle(StringRes.mopub_ctv_ad_choices)
                .setPositiveButton(StringRes.mopub_ctv_ad_choices_submit, new OptionDialogClickListener(this, choiceModel))
                .setNegativeButton(StringRes.mopub_ctv_ad_choices_cancel, (dialog, which) -> ignoreClickFor(dialog, which));
        builder.setSingleChoiceItems(
                new ArrayAdapter(styledContext, LayoutRes.mop_google_native_option, choiceModel.getImageUrls()),
                choiceModel.selectedIndex, new DialogClickListener(choiceModel));
        builder.show();
    }

    private static String describeError(m_2 error)
    {
        int errorCode = toErrorCode(error);
        // Codes without a case, such as 4 to 7 or 12, stay as their decimal text; for example, 5
        // yields "5".
        String desc = String.valueOf(errorCode);
        switch (errorCode) {
        case 0:
            desc = "Internal error";
            break;
        case 1:
            desc = "Invalid request";
            break;
        case 2:
            desc = "Network error";
            break;
        case 3:
            desc = "No fill";
            break;
        case 8:
            desc = "App ID is missing";
            break;
        case 9:
            desc = "Mediation No fill";
            break;
        case 10:
            desc = "Request ID mismatch";
            break;
        case 11:
            desc = "Invalid ad string";
            break;
        default:
            break;
        }
        return desc;
    }

    /**
     * Builds one log line from the label plus the raw a(), c() and b() values under the names
     * code, message and domain. The raw code is not normalized here, so a raw 0 prints as code 0
     * next to the label "Network error".
     */
    static String describeAdError(m_2 error)
    {
        String desc = "AdError is null";
        if (error != null) {
            StringBuilder d2sb = new StringBuilder().
                    append("error='").append(describeError(error)).append("'");
            d2sb.append(", code='").append(error.a()).append("'");
            d2sb.append(", message='").append(error.c()).append("'");
            d2sb.append(", domain='").append(error.b()).append("'");
            desc = d2sb.toString();
        }
        return desc;
    }

    // a missing error counts as 0, an error code of 0 as 2
    private static int toErrorCode(m_2 error)
    {
        int errorCode = 0;
        if (error != null) {
            errorCode = error.a();
            if (errorCode == 0) {
                errorCode = 2;
            }
        }
        return errorCode;
    }

    /**
     * Gives reason 1 only for normalized code 2, which covers raw codes 0 and 2. Everything else,
     * including a null error (code 0), gives reason 2. For example, raw 3 gives 2 and raw 0 gives
     * 1.
     */
    static int mapErrorToReason(m_2 error)
    {
        int errorCode = toErrorCode(error);
        int reason = 1;
        if (errorCode != 2) {
            reason = 2;
        }
        return reason;
    }

    /**
     * Reached through the handler post in j(), so the destroy runs after onAdFailed has already
     * been reported for the slot.
     */
    private void destroySuppressed()
    {
        AdManager.log("destroying suppressed ad : " + this);
        destroy();
    }

    /**
     * Runs at the end of registerView. It tells the manager first, then the listener stored just
     * before, through its onAdLoaded method.
     */
    private void logDisplayed()
    {
        AdManager.log("logDisplayed: " + this);
        adManager.onAdDisplayed(this);
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    /**
     * A view missing from the inflated layout arrives as null from findViewById and is skipped. A
     * missing drawable hides the view with GONE so it takes no space.
     */
    private void bindImage(ImageView view, com.google.android.gms.ads.nativead.a_2.b_2 image) {
        if (view != null) {
            if (image != null && image.a() != null) {
                view.setVisibility(View.VISIBLE);
                view.setImageDrawable(image.a());
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text hides the view instead of leaving a blank line.
     */
    private void bindText(TextView view, String text) {
        if (view != null) {
            if (!TextUtils.isEmpty(text)) {
                view.setVisibility(View.VISIBLE);
                view.setText(text);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If both strings are empty, bindText hides the view.
     */
    private void bindTextOrFallback(TextView view, String text, String fallback) {
        if (TextUtils.isEmpty(text)) {
            text = fallback;
        }
        bindText(view, text);
    }

    /**
     * Each static ...For method forwards to the private method with the same purpose.
     * ignoreClickFor and destroySuppressedFor are called from lambdas in this class.
     */
    public static void showChoicesFor(GoogleNativeAd ad, View parent, ChoiceModel choiceModel, View anchor) {
        ad.showChoices(parent, choiceModel, anchor);
    }

    public static void onChoiceClick(GoogleNativeAd ad, ChoiceModel choiceModel, DialogInterface dialog, int which) {
        ad.onChoiceSelected(choiceModel, dialog, which);
    }

    public static void ignoreClickFor(DialogInterface dialog, int which) {
        ignoreClick(dialog, which);
    }

    public static void setChoiceIndexFor(ChoiceModel choiceModel, DialogInterface dialog, int which) {
        setChoiceIndex(choiceModel, dialog, which);
    }

    public static void destroySuppressedFor(GoogleNativeAd ad) {
        ad.destroySuppressed();
    }

    /**
     * Example: destroy while rendered only sets destroyed; the later unregisterView clears
     * rendered and this call then runs a() and drops the ad. Once nativeAd is null, repeated calls
     * do nothing.
     */
    private void releaseNativeAd() {
        if (!rendered && destroyed && nativeAd != null) {
            nativeAd.a();
            nativeAd = null;
        }
    }

    @Override
    public AdPlacement getAdInfo() {
        return placement;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public long getExpiryTime() {
        return 3600000L;
    }

    /**
     * Returns a full-width, wrap-content FrameLayout holding the chosen layout. Type 2 gets the
     * inverted background with an oval ripple; every other type gets the container background with
     * the plain ripple.
     */
    @Override
    public View createView(ViewGroup parent, int type) {
        Context context = parent.getContext();
        FrameLayout view = new FrameLayout(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(layoutForType(type), view, true);
        view.setBackgroundResource(type == 2 ? DrawableRes.mop_button_inverted_background : DrawableRes.container_background);
        // The outline is taken from the background, so setClipToOutline clips the frame's drawing
        // to the background's shape.
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(true);
        view.setForeground(ContextCompat.getDrawable(context,
                type == 2 ? DrawableRes.list_item_inverted_background_oval_ripple : DrawableRes.list_item_inverted_background_ripple));
        return view;
    }

    /**
     * Returns at once before j() has stored an ad or after it was released. The content views are
     * optional, but the NativeAdView at mh_ad_view is used without a null check, so every layout
     * passed here must contain it.
     */
    @Override
    public void registerView(View view, NativeAdListener nativeAdListener) {
        if (nativeAd == null) return;
        ImageView iconView = view.findViewById(IdRes.mh_icon_image);
        TextView titleView = view.findViewById(IdRes.mh_title);
        TextView ctaView = view.findViewById(IdRes.mh_cta);
        TextView bodyView = view.findViewById(IdRes.mh_text);
        TextView buttonView = view.findViewById(IdRes.mh_ad_button);
        MediaView mediaView = (MediaView) view.findViewById(IdRes.mop_ad_interaction);
        bindImage(iconView, nativeAd.g());
        bindText(titleView, nativeAd.f());
        bindTextOrFallback(ctaView, nativeAd.c(), nativeAd.j());
        bindText(bodyView, nativeAd.d());
        bindText(buttonView, nativeAd.e());
        applyMediaSize(view.findViewById(IdRes.mh_image_layout));
        // The icon is shown only when ChoiceModel found choices. Otherwise it is hidden and any
        // earlier click listener is removed.
        View optionIcon = view.findViewById(IdRes.mh_option_icon);
        if (optionIcon != null) {
            ChoiceModel choiceModel = new ChoiceModel(view.getContext(), nativeAd);
            if (!choiceModel.hasNoChoices()) {
                if (optionIcon instanceof AppCompatImageView) {
                    tintOptionIcon((AppCompatImageView) optionIcon);
                }
                optionIcon.setVisibility(View.VISIBLE);
                optionIcon.setOnClickListener(new ViewClickListener(this, view, choiceModel));
            } else {
                optionIcon.setVisibility(View.GONE);
                optionIcon.setOnClickListener(null);
            }
        }
        NativeAdView googleNativeAdView = (NativeAdView) view.findViewById(IdRes.mh_ad_view);
        // When AdTiming.isLimited() is true, placeholder backgrounds and the media foreground are
        // removed, the icon and title are not registered with NativeAdView, and the media view is
        // made non-clickable. Otherwise placeholders are added only where no background or
        // foreground is set yet.
        boolean noEffects = AdTiming.isLimited();
        if (noEffects) {
            if (iconView != null && iconView.getBackground() != null) {
                iconView.setBackground(null);
            }
            if (titleView != null && titleView.getBackground() != null) {
                titleView.setBackground(null);
            }
            if (mediaView != null && mediaView.getForeground() != null) {
                mediaView.setForeground(null);
            }
        } else {
            if (iconView != null) {
                if (iconView.getBackground() == null) {
                    iconView.setBackgroundResource(DrawableRes.mop_native_ad_cache);
                }
                googleNativeAdView.setIconView(iconView);
            }
            if (titleView != null) {
                if (titleView.getBackground() == null) {
                    titleView.setBackgroundResource(DrawableRes.mop_native_ad_cache);
                }
                googleNativeAdView.setHeadlineView(titleView);
            }
            if (mediaView != null && mediaView.getForeground() == null) {
                mediaView.setForeground(DrawableHelper.getDrawable(view.getContext(), DrawableRes.mop_ad_thumbnail_effect));
            }
        }
        if (buttonView != null) {
            googleNativeAdView.setCallToActionView(buttonView);
        }
        if (mediaView != null) {
            googleNativeAdView.setMediaView(mediaView);
        }
        googleNativeAdView.setNativeAd(nativeAd);
        if (mediaView != null) {
            mediaView.setClickable(!noEffects);
        }
        // From here isExpired returns true and destroy defers the release to unregisterView. The
        // listener stored next is the one logDisplayed and u() notify.
        rendered = true;
        listener = nativeAdListener;
        logDisplayed();
    }

    /**
     * Clears the listener and the rendered flag, then releases the ad only if destroy has already
     * run.
     */
    @Override
    public void unregisterView(View view) {
        listener = null;
        rendered = false;
        releaseNativeAd();
    }

    /**
     * Releases the ad now if no view is registered; otherwise the release waits for
     * unregisterView.
     */
    @Override
    public void destroy() {
        destroyed = true;
        releaseNativeAd();
    }

    /**
     * True from registerView until unregisterView.
     */
    @Override
    public boolean isExpired() {
        return rendered;
    }

    /**
     * The event callbacks from here on only log, except u, m and M, which also notify the manager,
     * and j, which takes the loaded ad.
     */
    @Override
    public void a0() {
        AdManager.log("onAdOpened: " + this);
    }

    @Override
    public void J() {
        AdManager.log("onAdClosed: " + this);
    }

    @Override
    public void u() {
        AdManager.log("onAdClicked: " + this);
        adManager.onAdClicked(this);
        if (listener != null) {
            listener.onClicked(this);
        }
    }

    /**
     * Reports the slot as failed using mapErrorToReason; for example, raw code 3 reports reason 2.
     */
    @Override
    public void M(m_2 adError) {
        AdManager.log("onAdFailedToLoad: " + describeAdError(adError) + ", ad='" + this + "'");
        adManager.onAdFailed(placement.slot, mapErrorToReason(adError));
    }

    @Override
    public void Z() {
        AdManager.log("onAdLoaded: " + this);
    }

    @Override
    public void H(S1.h_2 paidEvent) {
        AdManager.log("onPaidEvent:" + " value=" + paidEvent.c() + " " + paidEvent.a() + " (" + paidEvent.b() + ")," + " ad='" + this + "'");
    }

    @Override
    public void e0() {
        AdManager.log("onAdSwipeGestureClicked: " + this);
    }

    @Override
    public void Q() {
        AdManager.log("onAdImpression: " + this);
    }

    @Override
    public void m() {
        AdManager.log("onAdMuted: " + this);
        adManager.onAdMuted(this);
    }

    /**
     * The ad is stored before the consent check so that the posted destroy can release it; since
     * rendered is still false, releaseNativeAd then calls a() on it. With consent not restricted,
     * the manager receives the ad and the ad receives this object through m and n.
     */
    @Override
    public void j(com.google.android.gms.ads.nativead.a_2 nativeAd) {
        this.nativeAd = nativeAd;
        AdManager.log("onNativeAdLoaded: " + this);
        if (AdConsentManager.getInstance().getConsentStatus().isRestricted()) {
            adManager.onAdFailed(placement.slot, 2);
            MainThread.getInstance().getHandler().post(() -> destroySuppressedFor(this));
        } else {
            adManager.onAdLoaded(this, placement.slot);
            nativeAd.m(this);
            nativeAd.n(this);
        }
    }

    /**
     * Two wrappers are equal when both hold an ad and their getAdKey values match. When either has
     * no ad, only identity counts. hashCode follows the same switch, so an instance's hash changes
     * when its ad is set or released.
     */
    @Override
    public boolean equals(Object obj) {
        boolean eq;
        if (this == obj){
            eq = true;
        } else if (obj instanceof GoogleNativeAd) {
            GoogleNativeAd googleNativeAd = (GoogleNativeAd)obj;
            eq = nativeAd == null || googleNativeAd.nativeAd == null ? false : TextUtils.equals(getAdKey(), googleNativeAd.getAdKey());
        } else {
            eq = super.equals(obj);
        }
        return eq;
    }

    @Override
    public int hashCode()
    {
        return nativeAd == null ? super.hashCode() : Objects.hashCode(getAdKey());
    }

    /**
     * Produces G|hex identity hash|manager type|slot key|ad key, with the last part empty when no
     * ad is held.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder().
                append("G|").
                append(Integer.toHexString(System.identityHashCode(this))).
                append("|").append(adManager.getType().name()).
                append("|").append(placement.slot.key).
                append("|").append(nativeAd != null ? getAdKey() : "");
        return sb.toString();
    }

    /**
     * Uses c(), the same text registerView puts in the mh_cta view, and falls back to f(), the
     * title text, when c() is empty. The result can still be null or empty when both are.
     */
    private String getAdKey()
    {
        if (nativeAd == null) {
            return null;
        }
        String adKey = nativeAd.c();
        if (StringUtils.isEmpty(adKey)) {
            adKey = nativeAd.f();
        }
        return adKey;
    }
}
