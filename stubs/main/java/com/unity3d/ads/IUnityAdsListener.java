// Stand-in for the Unity Ads SDK's listener.
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsError(UnityAds.UnityAdsError error, String message);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);
}
