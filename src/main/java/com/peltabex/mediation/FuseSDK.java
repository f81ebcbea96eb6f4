/*
 * All methods share two static fields, the core and the Application it was built for, and each of
 * them except isSessionStarted dereferences the core directly. startSession is the only method
 * that assigns either field. It builds a new core only when none exists or the Activity's
 * Application differs; otherwise it keeps the existing core with its managers and their state.
 * Every other method is a one-line pass-through that holds no state and returns what the manager
 * returns. Friends and game data calls also fetch the login manager's account at call time and
 * hand it along.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.login.AccountType;
import com.peltabex.mediation.player.Gender;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;

/**
 * The game's entry to the SDK. startSession creates the application's one FuseCore and starts a
 * session; every other method forwards to the manager that does the job, so call startSession
 * first. The logged-in account goes wherever a manager asks for one.
 */
public class FuseSDK {
    private static final String TAG = "FuseSDK";

    /**
     * Null until a startSession call constructs a FuseCore without throwing.
     */
    @Nullable private static FuseCore sCore;
    /**
     * The Application the current core was built for; startSession compares it by identity, not
     * equality.
     */
    @Nullable private static Application sApplication;

    //region Session

    /**
     * @param appID    the game's id on the API server
     * @param activity the game's current Activity
     * @param options  options for the SDK, or null
     * @param listener the game's listener, or null
     */
    public static void startSession(@NonNull String appID, @NonNull Activity activity,
                                    @Nullable HashMap<String, String> options, @Nullable FuseSDKListener listener) {
        // A new core is built the first time, and again whenever the Activity belongs to a
        // different Application object; otherwise the old core and its managers are reused.
        if (sCore == null || sApplication != activity.getApplication()) {
            try {
                sCore = new FuseCore(activity, appID, null, options, listener);
                // Set only after the constructor returns, so a throwing constructor leaves both
                // statics unchanged.
                sApplication = activity.getApplication();
            } catch (ParserConfigurationException e) {
                // On this path no session is started and sCore keeps its previous value, which may
                // still be null or may be a core built for another Application.
                FuseLog.e(TAG, "Could not start the SDK", e);
                return;
            }
        } else {
            // When the core is reused, only the listener is replaced, and it may be null; the
            // options map is passed only to the constructor, so here it has no effect.
            sCore.setListener(listener);
        }
        // Runs on both paths, so a repeated startSession with the same Application starts a
        // session on the existing core using the new Activity.
        sCore.startSession(activity);
    }

    public static boolean isSessionStarted() {
        // The only method that checks sCore for null, so it can be called before startSession and
        // then returns false.
        return sCore != null && sCore.isSessionStarted();
    }

    public static void endSession() {
        sCore.endSession();
    }

    public static void setListener(@Nullable FuseSDKListener listener) {
        sCore.setListener(listener);
    }

    public static void setGameDataListener(@Nullable GameDataListener gameDataListener) {
        sCore.setGameDataListener(gameDataListener);
    }

    //endregion

    //region Login

    public static void loginWithDevice(@Nullable String session) {
        // Each login call only forwards its arguments; the account the login manager ends up
        // holding is what getAccount later hands to the friends and game data managers.
        sCore.mLoginManager.loginWithDevice(session);
    }

    public static void loginWithEmail(@Nullable String email, @Nullable String alias) {
        sCore.mLoginManager.loginWithEmail(email, alias);
    }

    public static void loginWithFacebook(@Nullable String facebookID, @Nullable String alias, @Nullable String session) {
        sCore.mLoginManager.loginWithFacebook(facebookID, alias, session);
    }

    public static void loginWithFuse(@Nullable String fuseID, @Nullable String alias) {
        sCore.mLoginManager.loginWithFuse(fuseID, alias);
    }

    public static void loginWithGooglePlay(@Nullable String session, @Nullable String accountId) {
        sCore.mLoginManager.loginWithGooglePlay(session, accountId);
    }

    public static void loginWithTwitter(@Nullable String accountId, @Nullable String alias) {
        sCore.mLoginManager.loginWithTwitter(accountId, alias);
    }

    @Nullable
    public static String getLoggedInFuseID() {
        // Answers from whatever the login manager currently holds; this method makes no server
        // call of its own.
        return sCore.mLoginManager.getLoggedInFuseID();
    }

    @Nullable
    public static String getOriginalAccountAlias() {
        return sCore.mLoginManager.getOriginalAccountAlias();
    }

    @Nullable
    public static String getOriginalAccountID() {
        return sCore.mLoginManager.getOriginalAccountID();
    }

    @Nullable
    public static AccountType getOriginalAccountType() {
        return sCore.mLoginManager.getOriginalAccountType();
    }

    //endregion

    //region Friends

    public static void addFriend(@NonNull String friendID) {
        // The account is read from the login manager at the moment of the call, so a friend call
        // made before any login passes whatever getAccount returns then.
        sCore.mFriendsListManager.addFriend(sCore.mLoginManager.getAccount(), friendID);
    }

    public static void acceptFriend(@NonNull String friendID) {
        sCore.mFriendsListManager.acceptFriend(sCore.mLoginManager.getAccount(), friendID);
    }

    public static void rejectFriend(@NonNull String friendID) {
        sCore.mFriendsListManager.rejectFriend(sCore.mLoginManager.getAccount(), friendID);
    }

    public static void removeFriend(@NonNull String friendID) {
        sCore.mFriendsListManager.removeFriend(sCore.mLoginManager.getAccount(), friendID);
    }

    public static void migrateFriends(@NonNull String newFuseID) {
        // newFuseID goes to the manager as the migration target, together with the current
        // account.
        sCore.mFriendsListManager.migrateFriends(sCore.mLoginManager.getAccount(), newFuseID);
    }

    public static void updateFriendsList() {
        sCore.mFriendsListManager.updateFriendsList(sCore.mLoginManager.getAccount());
    }

    @Nullable
    public static ArrayList<Player> getFriendsList() {
        // Unlike the other friends calls, this passes no account; it returns the manager's list as
        // is, and it may be null.
        return sCore.mFriendsListManager.getFriendsList();
    }

    public static void sendNotificationToFriend(@NonNull String recipientFuseID, @NonNull String pushMessage) {
        // The message goes to the single recipient id; sendNotificationToAllFriends below takes no
        // recipient and leaves the audience to the manager.
        sCore.mFriendsListManager.sendNotificationToFriend(sCore.mLoginManager.getAccount(), recipientFuseID, pushMessage);
    }

    public static void sendNotificationToAllFriends(@NonNull String pushMessage) {
        sCore.mFriendsListManager.sendNotificationToAllFriends(sCore.mLoginManager.getAccount(), pushMessage);
    }

    //endregion

    //region Game data and configuration

    /** @return the request id that gameDataSetAcknowledged or gameDataError names, -1 when refused */
    public static int setGameData(@Nullable String userId, @Nullable String userIdType, @NonNull HashMap<String, String> gameData) {
        // userId and userIdType are passed alongside the logged-in account, so the manager
        // receives both the caller's identity and the user being written.
        return sCore.mGameDataManager.setGameData(sCore.mLoginManager.getAccount(), userId, userIdType, gameData);
    }

    /** @return the request id that gameDataReceived or gameDataError names, -1 when refused */
    public static int getGameData(@Nullable String userId, @Nullable String userIdType, @Nullable ArrayList<String> keysToGet) {
        // A null keysToGet is passed through unchanged to the manager.
        return sCore.mGameDataManager.getGameData(sCore.mLoginManager.getAccount(), userId, userIdType, keysToGet);
    }

    /** @return the game configuration's value for this key */
    @Nullable
    public static String getValue(@NonNull String key) {
        return sCore.mGameConfigManager.getValue(key);
    }

    //endregion

    //region Events, purchases, player

    public static boolean registerCustomEvent(int eventId, int value) {
        // The boolean result comes straight from the custom event manager; the int and String
        // overloads differ only in the value's type.
        return sCore.mCustomEventManager.registerCustomEvent(eventId, value);
    }

    public static boolean registerCustomEvent(int eventId, @NonNull String value) {
        return sCore.mCustomEventManager.registerCustomEvent(eventId, value);
    }

    public static void registerEvent(@NonNull String event) {
        sCore.mAnalyticsEventManager.registerEvent(event);
    }

    public static void registerEvent(@NonNull String firstEvent, @NonNull String secondEvent, @NonNull String thirdEvent,
                                     @NonNull String fourthEvent, @NonNull String value) {
        // The four names and the value are forwarded in the same order they are given.
        sCore.mAnalyticsEventManager.registerEvent(firstEvent, secondEvent, thirdEvent, fourthEvent, value);
    }

    public static void registerEvent(@NonNull String firstEvent, @NonNull String secondEvent, @NonNull String thirdEvent,
                                     @Nullable JSONObject dictionary) {
        sCore.mAnalyticsEventManager.registerEvent(firstEvent, secondEvent, thirdEvent, dictionary);
    }

    public static void registerInAppPurchase(@NonNull VerifiedPurchase purchase, float price, @NonNull String currency) {
        // The price and currency travel beside the verified purchase and are not taken from it.
        sCore.mAnalyticsEventManager.registerInAppPurchase(purchase, price, currency);
    }

    public static void registerVirtualGoodsPurchase(int virtualGoodsId, int amount, int currencyId) {
        sCore.mAnalyticsEventManager.registerVirtualGoodsPurchase(virtualGoodsId, amount, currencyId);
    }

    public static void registerAge(int age) {
        sCore.mUserInfoManager.registerAge(age);
    }

    public static void registerBirthday(@NonNull String birthday) {
        sCore.mUserInfoManager.registerBirthday(birthday);
    }

    public static void registerGender(@NonNull Gender gender) {
        sCore.mUserInfoManager.registerGender(gender);
    }

    public static void registerParentalConsent(boolean consent) {
        sCore.mUserInfoManager.registerParentalConsent(consent);
    }

    public static void setOptOut(boolean optOut) {
        sCore.mUserInfoManager.setOptOut(optOut);
    }

    public static boolean getOptOut() {
        // Returns the user info manager's current opt-out flag, the same one setOptOut changes.
        return sCore.mUserInfoManager.getOptOut();
    }

    public static int gamesPlayed() {
        return sCore.mGameProgressManager.gamesPlayed();
    }

    public static void registerResource(int type, int value) {
        // type and value are forwarded as raw ints to the game progress manager.
        sCore.mGameProgressManager.registerResource(type, value);
    }

    public static void updateServerTime() {
        sCore.mServerTimeManager.updateServerTime();
    }

    //endregion

    //region Notifications

    public static boolean isNotificationAvailable() {
        return sCore.mNotificationManager.isNotificationAvailable();
    }

    public static void showNotifications() {
        sCore.mNotificationManager.showNotifications();
    }

    public static void registerForPush(@Nullable Intent intent, int notificationIconResourceId, int largeIconResourceId,
                                       String... senderIds) {
        // senderIds is a varargs array passed on unchanged; when no ids are given it is an empty
        // array, not null.
        sCore.mPushManager.registerForPush(intent, notificationIconResourceId, largeIconResourceId, senderIds);
    }

    //endregion

    //region Ads

    public static void preloadAd(@Nullable String zoneName) {
        // Ad calls forward the zone name as given, and it may be null.
        sCore.mAdManager.preloadAd(zoneName);
    }

    public static boolean isAdAvailable(@Nullable String zoneName) {
        return sCore.mAdManager.isAdAvailable(zoneName);
    }

    public static void showAd(@Nullable String zoneName, @Nullable HashMap<String, String> options) {
        sCore.mAdManager.showAd(zoneName, options);
    }

    //endregion
}
