/*
 * Abstract holder for one native ad's assets, filled through final setters and read back through
 * final getters. Subclasses must implement trackViews and may override the no-op lifecycle hooks
 * (destroy, view tracking start and stop), the video time getters, and the media, aspect-ratio,
 * video-content and AdChoices getters to supply their own values. Nothing here validates values or
 * copies them: whatever a setter receives, the matching getter returns.
 */
package ads.mediation;

import adsdk.VideoController;

import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;

import adformats.NativeImage;

public abstract class NativeAdData {

    /**
     * Raw list of image assets; null until setImages is called.
     */
    private List images;

    /**
     * Boxed so that null can mean no rating, as opposed to a rating of 0.
     */
    private Double starRating;
    private NativeImage icon;
    private VideoController videoController;

    /**
     * Opaque value a subclass or caller can attach; this class only stores and returns it.
     */
    private Object customObject;

    /**
     * Neither view has a setter here, so subclasses that have such views override the getters.
     */
    private View adChoicesView;
    private View mediaView;

    private boolean hasVideoContent;
    private boolean overrideImpressionRecording;
    private boolean overrideClickHandling;
    private float mediaAspectRatio;
    private String headline;
    private String body;
    private String callToAction;
    private String price;
    private String store;

    /**
     * Created up front so getExtras never returns null and callers can put values straight into
     * it; with no setter, the same Bundle lives as long as this object.
     */
    private Bundle extras = new Bundle();
    private String advertiser;

    public final String getAdvertiser() {
        return this.advertiser;
    }

    public final String getBody() {
        return this.body;
    }

    public final String getCallToAction() {
        return this.callToAction;
    }

    /**
     * Defaults to 0 seconds; ads with video override this and getVideoDuration.
     */
    public float getVideoCurrentTime() {
        return 0.0F;
    }

    public float getVideoDuration() {
        return 0.0F;
    }

    /**
     * Returns the live Bundle, so changes by the caller are stored in this ad.
     */
    public final Bundle getExtras() {
        return this.extras;
    }

    public final String getHeadline() {
        return this.headline;
    }

    public final NativeImage getIcon() {
        return this.icon;
    }

    /**
     * Returns the stored list reference itself, which may be null.
     */
    public final List getImages() {
        return this.images;
    }

    /**
     * Non-final so a subclass can report its own ratio; the base field stays at its default of 0.
     */
    public float getMediaAspectRatio() {
        return this.mediaAspectRatio;
    }

    public boolean getHasVideoContent() {
        return this.hasVideoContent;
    }

    public final boolean getOverrideImpressionRecording() {
        return this.overrideImpressionRecording;
    }

    public final boolean getOverrideClickHandling() {
        return this.overrideClickHandling;
    }

    public final String getPrice() {
        return this.price;
    }

    public final Double getStarRating() {
        return this.starRating;
    }

    public final String getStore() {
        return this.store;
    }

    /**
     * No-op by default; subclasses release their resources here.
     */
    public void destroy() {

    }

    /**
     * Subclasses register the ad's container view together with the asset views keyed in the two
     * maps, one for views that take clicks and one for views that don't.
     */
    public abstract void trackViews(View view, Map clickableAssets, Map nonClickableAssets);

    /**
     * No-op hook, paired with onViewTrackingStop, for subclasses that track the view themselves.
     */
    public void onViewTrackingStart(View view) {

    }

    public void onViewTrackingStop(View view) {

    }

    public View getAdChoicesView() {
        return this.adChoicesView;
    }

    public final VideoController getVideoController() {
        return this.videoController;
    }

    public final Object getCustomObject() {
        return this.customObject;
    }

    public final void setCustomObject(Object customObject) {
        this.customObject = customObject;
    }

    public final void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final void setHeadline(String headline) {
        this.headline = headline;
    }

    public final void setIcon(NativeImage icon) {
        this.icon = icon;
    }

    public final void setImages(List images) {
        this.images = images;
    }

    /**
     * When true, the ad reports impressions itself rather than leaving that to the caller.
     */
    public final void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
        this.overrideImpressionRecording = overrideImpressionRecording;
    }

    public final void setOverrideClickHandling(boolean overrideClickHandling) {
        this.overrideClickHandling = overrideClickHandling;
    }

    public final void setPrice(String price) {
        this.price = price;
    }

    public final void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    public final void setStore(String store) {
        this.store = store;
    }

    public View getMediaView() {
        return this.mediaView;
    }

    public final void setVideoController(VideoController videoController) {
        this.videoController = videoController;
    }
}
