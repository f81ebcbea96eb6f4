// Stand-in for the Vungle SDK's event listener.
package com.vungle.publisher;

public interface EventListener {
    void onAdEnd(boolean wasSuccessfulView, boolean wasClicked);

    void onAdPlayableChanged(boolean isAdPlayable);

    void onAdStart();

    void onAdUnavailable(String unavailableReason);

    void onVideoView(boolean wasSuccessfulView, int watchedDuration, int totalDuration);
}
