// Stand-in for the Vungle SDK: caches an ad after init and after each play; when a test sets adLost, the
// next play finds its cached ad gone, reports it unavailable, and a new ad is cached a second later.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
    /** Set by a test to make the next play find its cached ad gone. */
    public static boolean adLost;

    private static final VunglePub instance = new VunglePub();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private boolean playable;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        cacheAd();
    }

    public void addEventListeners(EventListener... eventListeners) {
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public boolean isAdPlayable() {
        return playable;
    }

    public void onResume() {
    }

    public void playAd(AdConfig config) {
        if (!playable || adLost) {
            playable = adLost = false;
            for (EventListener listener : listeners) {
                listener.onAdUnavailable("No cached ad");
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cacheAd();
                }
            }, 1000);
            return;
        }
        playable = false;
        for (EventListener listener : listeners) {
            listener.onAdStart();
        }
        // Nothing plays: the end comes on the next main-loop turn, as a full view without a click.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onAdEnd(true, false);
                }
                cacheAd();
            }
        });
    }

    private void cacheAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!playable) {
                    playable = true;
                    for (EventListener listener : listeners) {
                        listener.onAdPlayableChanged(true);
                    }
                }
            }
        });
    }
}
