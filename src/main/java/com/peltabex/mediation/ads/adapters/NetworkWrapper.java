/*
 * Gives each network wrapper the calls its owning adapter makes, plus protected helpers that
 * forward every event unchanged to a single Listener. setListener must run before getID or any
 * helper, since each of them dereferences the listener. The display activity is stored separately
 * and must be set before displayAd, where wrappers read it through getDisplayActivity.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

/**
 * Base of every ad network wrapper. An {@link com.peltabex.mediation.ads.AdAdapter} drives it
 * (init, load, display) and listens to what the wrapper reports through the helpers below.
 */
public abstract class NetworkWrapper {

    /**
     * What a wrapper reports to the adapter that owns it.
     */
    public interface Listener {
        int getID();

        void onAdLoaded();

        void onAdFailedToLoad(AdapterLoadError error);

        void onVastError(int vastError);

        void sendRequestToBeacon(@NonNull String beaconUrl);

        void onAdDisplayed();

        void onRewardedVideoCompleted();

        void onAdCompleted();

        void onAdClosed();

        void onAdClicked();

        void onAdFailedToDisplay();

        void onAdSkipped();

        void onVastReplay();

        void onVastSkip();

        void onVastProgress(int timeRemainingMs);

        void onOfferDisplayed(Offer offer);

        void onOfferAccepted();

        void onOfferRejected();

        void onOpenMRaidUrl(String url);
    }

    /**
     * Null until setListener is called, and every helper below calls through it without a check.
     */
    private Listener listener;

    /**
     * The activity the current display runs in, handed on by the adapter's display call before
     * each displayAd.
     */
    private Activity displayActivity;

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaced on each call, so a wrapper sees the activity from the most recent display.
     */
    public void setDisplayActivity(@NonNull Activity activity) {
        this.displayActivity = activity;
    }

    @NonNull
    protected Activity getDisplayActivity() {
        // Returns whatever was last stored, or null if nothing has been set yet.
        return displayActivity;
    }

    //region What each network implements

    public abstract void init(@NonNull Activity activity, @NonNull HashMap<String, String> config);

    /**
     * Wrappers answer through onAdLoaded or onAdFailedToLoad rather than a return value.
     * FuseVastAdAdapter may answer later, from a cache callback.
     */
    public abstract void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> config);

    public abstract boolean isAdAvailable();

    /**
     * The outcome is reported through onAdDisplayed or onAdFailedToDisplay, and UnknownNetwork
     * always reports failure.
     */
    public abstract void displayAd();

    @NonNull
    public abstract String getName();

    @Nullable
    public abstract String getSdkVersion();

    /**
     * True when the adapter tracks this wrapper's content expiry and consumed state itself.
     */
    public boolean adAdapterShouldHandleExpiryAndConsumedState() {
        // NetworkWrapperFuseInternal overrides this to true, and FuseVastAdAdapter sets it back to
        // false because its cache tracks the content.
        return false;
    }

    /**
     * Called once the game's activity is back after a display.
     */
    public void resumedAfterAdDisplay() {
    }

    //endregion

    //region Helpers for the networks

    protected int getID() {
        // The ID belongs to the listener. FuseVastAdAdapter uses it as the key under which
        // FuseVastActivity finds the adapter instance.
        return listener.getID();
    }

    protected boolean isPortrait(@NonNull Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // A square screen counts as portrait.
        return metrics.heightPixels >= metrics.widthPixels;
    }

    protected void log(String message) {
        // Log lines are tagged with the wrapper's name.
        FuseLog.d(getName(), message);
    }

    protected void logError(String message) {
        FuseLog.e(getName(), message);
    }

    protected void logError(String message, Throwable throwable) {
        FuseLog.e(getName(), message, throwable);
    }

    protected void onAdLoaded() {
        listener.onAdLoaded();
    }

    protected void onAdFailedToLoad(AdapterLoadError error) {
        listener.onAdFailedToLoad(error);
    }

    protected void onVastError(int vastError) {
        listener.onVastError(vastError);
    }

    protected void sendRequestToBeacon(@NonNull String beaconUrl) {
        listener.sendRequestToBeacon(beaconUrl);
    }

    protected void onAdDisplayed() {
        listener.onAdDisplayed();
    }

    protected void onRewardedVideoCompleted() {
        listener.onRewardedVideoCompleted();
    }

    protected void onAdCompleted() {
        listener.onAdCompleted();
    }

    protected void onAdClosed() {
        listener.onAdClosed();
    }

    protected void onAdClicked() {
        listener.onAdClicked();
    }

    protected void onAdFailedToDisplay() {
        listener.onAdFailedToDisplay();
    }

    protected void onAdSkipped() {
        listener.onAdSkipped();
    }

    protected void onVastReplay() {
        listener.onVastReplay();
    }

    protected void onVastSkip() {
        listener.onVastSkip();
    }

    protected void onVastProgress(int timeRemainingMs) {
        listener.onVastProgress(timeRemainingMs);
    }

    protected void onOfferDisplayed(Offer offer) {
        listener.onOfferDisplayed(offer);
    }

    protected void onOfferAccepted() {
        listener.onOfferAccepted();
    }

    protected void onOfferRejected() {
        listener.onOfferRejected();
    }

    protected void onOpenMRaidUrl(String url) {
        listener.onOpenMRaidUrl(url);
    }

    //endregion
}
