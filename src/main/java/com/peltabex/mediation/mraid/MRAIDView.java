package com.peltabex.mediation.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltabex.mediation.log.FuseLog;

/**
 * A WebView showing one HTML creative. The creative asks for things by loading mraid:// URLs
 * (the mraid object put in front of it does that for close() and open(url)); this view turns them
 * into calls on its {@link MRAIDInterstitial}.
 */
@SuppressLint("ViewConstructor")
public class MRAIDView extends WebView {
    private static final String TAG = "MRAIDView";
    private static final String SCHEME = "mraid";

    /** The live view (created and not yet destroyed), for debugging tools that run script in it. */
    @Nullable
    private static MRAIDView currentView;

    @NonNull
    private final MRAIDInterstitial mInterstitial;

    @SuppressLint("SetJavaScriptEnabled")
    MRAIDView(@NonNull Context context, String baseUrl, String data, @NonNull String[] supportedNativeFeatures,
              @NonNull MRAIDInterstitial interstitial) {
        super(context);
        mInterstitial = interstitial;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new Client());
        currentView = this;
        // The bridge script goes before the creative's markup so that window.mraid exists before
        // any creative script runs; baseUrl is what relative URLs in the creative resolve against.
        loadDataWithBaseURL(baseUrl, bridgeScript(supportedNativeFeatures) + data, "text/html", "UTF-8", null);
    }

    @Nullable
    public static MRAIDView getCurrentView() {
        return currentView;
    }

    public void injectJavaScript(@NonNull String js) {
        evaluateJavascript(js, null);
    }

    @Override
    public void destroy() {
        // The reference is cleared only when this view is still the current one, so destroying an
        // older view does not drop a newer view's reference.
        if (currentView == this) {
            currentView = null;
        }
        super.destroy();
    }

    private static String bridgeScript(String[] features) {
        StringBuilder list = new StringBuilder();
        for (String feature : features) {
            // Single quotes are removed from each name so that it cannot end the JavaScript string
            // early. Features sms and tel give 'sms','tel', and an empty array makes supports
            // return false for everything.
            list.append(list.length() == 0 ? "'" : ",'").append(feature.replace("'", "")).append('\'');
        }
        return "<script>window.mraid={"
                + "close:function(){location.href='mraid://close';},"
                + "open:function(u){location.href='mraid://open?url='+encodeURIComponent(u);},"
                + "supports:function(f){return [" + list + "].indexOf(f)>=0;}"
                + "};</script>";
    }

    /**
     * Runs one mraid:// request: close, open?url=..., accept, reject or replay.
     */
    boolean handleRequest(@NonNull String url) {
        Uri uri = Uri.parse(url);
        if (!SCHEME.equals(uri.getScheme())) {
            return false;
        }
        String command = uri.getHost();
        FuseLog.d(TAG, "Creative request: " + command);
        if ("close".equals(command)) {
            mInterstitial.dismiss();
        } else if ("open".equals(command)) {
            mInterstitial.onOpenRequested(uri.getQueryParameter("url"));
        } else if ("accept".equals(command)) {
            mInterstitial.onAccept();
        } else if ("reject".equals(command)) {
            mInterstitial.onReject();
        } else if ("replay".equals(command)) {
            mInterstitial.onReplay();
        }
        // Every mraid URL counts as handled, including an unknown command, so none of them is ever
        // loaded as a page.
        return true;
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleRequest(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This can fire more than once, but MRAIDInterstitial.onLoaded reports loading only
            // the first time.
            mInterstitial.onLoaded();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mInterstitial.onFailedToLoad();
        }
    }
}
