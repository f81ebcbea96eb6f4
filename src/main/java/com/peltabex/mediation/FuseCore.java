/*
 * Builds and wires together the SDK's collaborators in one constructor, then exposes listener
 * setters and session start and end. The constructor first creates device, storage and timing
 * helpers, reads manifest metadata to pick the protocol and an optional API URL, and builds the
 * XML response parser and an initially empty handler collection. It hands both to the
 * RequestBuilder, which the API object wraps. The ad, login, analytics, push and VAST cache
 * managers are all built on that API and on one shared listener wrapper. The response handlers are
 * created and registered last, because they take those finished fields as arguments.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mopub.volley.RequestQueue;
import com.mopub.volley.toolbox.Volley;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.AdDisplayHandler;
import com.peltabex.mediation.ads.AdDisplayRequest;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.AdZoneCollection;
import com.peltabex.mediation.ads.DialogFactory;
import com.peltabex.mediation.ads.MRaidInterstitialFactory;
import com.peltabex.mediation.ads.PostRollFactory;
import com.peltabex.mediation.ads.PrerollFactory;
import com.peltabex.mediation.ads.loading.AdLoader;
import com.peltabex.mediation.ads.loading.AdZoneLoaderTask;
import com.peltabex.mediation.ads.loading.PrioritizedLoadReasonQueue;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.analytics.AnalyticsEventManager;
import com.peltabex.mediation.analytics.GameProgressManager;
import com.peltabex.mediation.analytics.ServerTimeManager;
import com.peltabex.mediation.analytics.UserInfoManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.APIBase;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Endpoint;
import com.peltabex.mediation.api.RequestBuilder;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.api.ResponseHandlerCollection;
import com.peltabex.mediation.api.handlers.ActionBlockHandler;
import com.peltabex.mediation.api.handlers.AdAdapterHandler;
import com.peltabex.mediation.api.handlers.AdZoneHandler;
import com.peltabex.mediation.api.handlers.DNSHandler;
import com.peltabex.mediation.api.handlers.GameConfigHandler;
import com.peltabex.mediation.api.handlers.InAppNotificationHandler;
import com.peltabex.mediation.api.handlers.NewSessionHandler;
import com.peltabex.mediation.api.handlers.RTATimingReporter;
import com.peltabex.mediation.api.handlers.UpdateAvailableHandler;
import com.peltabex.mediation.api.handlers.VastExpiryHandler;
import com.peltabex.mediation.api.handlers.VastTagHandler;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.api.parser.components.APIParser;
import com.peltabex.mediation.api.parser.components.AccountParser;
import com.peltabex.mediation.api.parser.components.ActionsConfigParser;
import com.peltabex.mediation.api.parser.components.AdAdapterParametersParser;
import com.peltabex.mediation.api.parser.components.AdConfigParser;
import com.peltabex.mediation.api.parser.components.AdProviderParser;
import com.peltabex.mediation.api.parser.components.DNSParser;
import com.peltabex.mediation.api.parser.components.FriendActionParser;
import com.peltabex.mediation.api.parser.components.FriendsParser;
import com.peltabex.mediation.api.parser.components.GameConfigParser;
import com.peltabex.mediation.api.parser.components.GameDataParser;
import com.peltabex.mediation.api.parser.components.MessagesParser;
import com.peltabex.mediation.api.parser.components.OffersParser;
import com.peltabex.mediation.api.parser.components.RegisterIapParser;
import com.peltabex.mediation.api.parser.components.RewardParser;
import com.peltabex.mediation.api.parser.components.RootAttributesParser;
import com.peltabex.mediation.api.parser.components.SessionIDParser;
import com.peltabex.mediation.api.parser.components.UTCTimeParser;
import com.peltabex.mediation.api.parser.components.VastConfigParser;
import com.peltabex.mediation.api.parser.components.ZoneConfigParser;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.data.APIVersion;
import com.peltabex.mediation.data.PlayServicesAdvertisingIdTask;
import com.peltabex.mediation.events.CustomEventManager;
import com.peltabex.mediation.gameconfig.GameConfigManager;
import com.peltabex.mediation.gameconfig.GameDataManager;
import com.peltabex.mediation.location.LocationService;
import com.peltabex.mediation.login.FriendsListManager;
import com.peltabex.mediation.login.LoginManager;
import com.peltabex.mediation.notifications.NotificationManager;
import com.peltabex.mediation.push.PushNotificationManager;
import com.peltabex.mediation.util.DebugSettings;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;
import com.peltabex.mediation.util.OrientationProvider;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.mediation.util.Provider;
import com.peltabex.mediation.util.TimestampProvider;
import com.peltabex.mediation.util.TimezoneInfo;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wires up dependencies for the Fuse SDK and serves as the
 * "god class" to pass dependencies to the Fuse sub managers.
 */
public class FuseCore {
    /**
     * Platform string sent to the RequestBuilder whenever the constructor receives a null
     * platform.
     */
    public static final String DEFAULT_PLATFORM   = "native-android";

    private       boolean                internalLoggingChecked = false;
    @NonNull
    private final DebugSettings          mDebugSettings;
    /**
     * Holds the options passed to the constructor; a null argument is replaced by a new empty map,
     * so this field is never null.
     */
    @NonNull
    final         HashMap<String,String> mOptions;

    private final LocationService mLocationService;
    private final TimestampProvider mTimestampProvider;
    private final ActivityProvider mActivityProvider;
    private final AdLoader mAdLoader;
    private final OrientationProvider mOrientationProvider;
    /**
     * The one wrapper instance is passed to many managers. setListener and setGameDataListener
     * only change its target, so those managers see the new listener without being rebuilt.
     */
    private final FuseSDKListenerWrapper mListener;
    private final TimezoneInfo mTimezoneInfo;
    private final PersistentStorage mPersistentStorage;
    /**
     * Holds the session ID and advertising details used by later requests; isSessionStarted and
     * startSession both work through it.
     */
    private final RequestBuilder mRequestBuilder;
    private final ActivityMonitor mActivityMonitor;
    private final API mApi;
    private final InAppBillingConnection mInAppBillingConnection;
    private final APIVersion mSdkVersion;

    final DeviceInfo             mDeviceInfo;
    final NotificationManager    mNotificationManager;
    final AdZoneCollection       mAdZoneCollection;
    final AdAdapterCollection    mAdAdapterCollection;


    @NonNull
    private final AdBodyRequestManager mAdBodyRequestManager;
    final AdManager mAdManager;
    final LoginManager           mLoginManager;
    @NonNull
    final FriendsListManager     mFriendsListManager;
    @NonNull
    final CustomEventManager     mCustomEventManager;
    @NonNull
    final UserInfoManager        mUserInfoManager;
    @NonNull
    final GameConfigManager      mGameConfigManager;
    @NonNull
    final GameDataManager        mGameDataManager;
    @NonNull
    final GameProgressManager    mGameProgressManager;
    @NonNull
    final PushNotificationManager mPushManager;
    @NonNull
    final ServerTimeManager      mServerTimeManager;
    @NonNull
    final AnalyticsEventManager  mAnalyticsEventManager;

    @NonNull
    private final VastCacheManager mVastCacheManager;
    @NonNull
    private final FuseDebug         mFuseDebug;

    public FuseCore(@NonNull Activity activity,
                    @NonNull String appID,
                    @Nullable String platform,
                    @Nullable HashMap<String, String> options,
                    @Nullable FuseSDKListener listener) throws ParserConfigurationException
    {
        // A null options map becomes an empty map here so later reads need no null check.
        mOptions             = options != null ? options : new HashMap<String, String>();
        mDebugSettings       = new DebugSettings(activity);
        mActivityProvider    = new ActivityProvider(activity);
        mOrientationProvider = new OrientationProvider(activity);
        mTimestampProvider   = new TimestampProvider();
        mListener            = new FuseSDKListenerWrapper();
        // The wrapper is created before any manager so that all of them share it, even while the
        // supplied listener is null.
        mListener.setListener(listener);
        mPersistentStorage   = new PersistentStorage(activity);
        mTimezoneInfo        = new TimezoneInfo();
        mLocationService     = new LocationService();
        mDeviceInfo          = new DeviceInfo(activity, mPersistentStorage, mActivityProvider);

        // The SDK version is given in two forms, dotted text and the digits-only string below, and
        // both go to the RequestBuilder; changing one without the other sends mismatched values.
        mSdkVersion = new APIVersion("2.8.0");
        String sdkVersion = String.valueOf(280);
        if (platform == null) {
            platform = DEFAULT_PLATFORM;
        }
        String userAgent = mDeviceInfo.getUserAgent();

        // Start tracking the number of times this application has been run
        int playNumber = mPersistentStorage.getInt(PersistentStorage.PLAY_NUMBER, 0) + 1;
        // Each construction counts as one play: a stored 4 (or 0 when absent) becomes 5 (or 1) and
        // is saved back. The new number also goes to NotificationManager and GameProgressManager.
        mPersistentStorage.setValue(PersistentStorage.PLAY_NUMBER, playNumber);
        // Passing a null stack lets Volley choose its default HTTP stack for this queue.
        RequestQueue requestQueue = Volley.newRequestQueue(activity, null);

        // Throws ParserConfigurationException out of the constructor if no DocumentBuilder can be
        // made, before the request builder or API exist.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // Each get() returns a new ResponseBuilder, so separate parses never share builder state.
        ResponseParser responseParser = new ResponseParser(documentBuilder, new Provider<ResponseBuilder>(){

            @Override
            public ResponseBuilder get() {
                return new ResponseBuilder();
            }} );
        // The parser components must be added before the parser is handed to the RequestBuilder.
        responseParser.addComponents(createResponseParserComponents());

        // Empty for now; it is filled at the end of the constructor, once every field the handlers
        // need has been assigned.
        ResponseHandlerCollection handlerCollection = new ResponseHandlerCollection();
        // These defaults (SSL on, https, no custom URL) remain in effect if the package lookup
        // below throws NameNotFoundException.
        boolean isUseSSL = true;
        Bundle bundle;
        String protocol = "https";
        String apiUrl = null;
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            bundle = applicationInfo.metaData;
            // A missing metadata bundle or a missing key both leave SSL on; only an explicit false
            // in the manifest switches the protocol to http.
            isUseSSL = bundle == null || bundle.getBoolean("com.peltabex.mediation.usessl", true);
            // The custom API URL is read only when metadata exists; otherwise it stays null and
            // the default endpoint is kept.
            apiUrl = bundle != null ? bundle.getString("com.peltabex.mediation.apiurl") : null;
            if (isUseSSL) {
                Log.i("FuseAPI", "SSL has been enabled");
            } else {
                protocol = "http";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Adds the live window geometry, orientation, a "1"/"0" Wi-Fi flag and the screen scale to
        // a request as strings. The values are read each time appendParams runs, not when the
        // provider is created.
        RequestBuilder.DynamicPropertiesProvider dynamicPropertiesProvider = new RequestBuilder.DynamicPropertiesProvider() {
            @Override
            public JSONObject appendParams(JSONObject request) throws JSONException {

                DeviceInfo.Rect visibleWindowSize = mDeviceInfo.getVisibleWindowSize();

                request.put("h", String.valueOf(visibleWindowSize.height));
                request.put("w", String.valueOf(visibleWindowSize.width));
                request.put("t", String.valueOf(visibleWindowSize.top));
                request.put("b", String.valueOf(visibleWindowSize.bottom));
                request.put("o", String.valueOf(mOrientationProvider.getOrientation()));
                request.put("wifi", mDeviceInfo.isConnectedToWifi() ? "1" : "0");
                request.put("scale", String.valueOf(mDeviceInfo.getScreenScale()));
                return request;
            }
        };

        // The server is chosen from debug settings: staging when shouldUseStaging is true,
        // production otherwise.
        mRequestBuilder = new RequestBuilder(appID,
                    mDeviceInfo.getGameVersion(),
                     null,
                     mDeviceInfo.getMacAddress(),
                     mDeviceInfo.getDeviceIdentifier(),
                     true,
                     mSdkVersion.toString(),
                     sdkVersion,
                     platform,
                     userAgent,
                     protocol,
                     mDebugSettings.shouldUseStaging() ? RequestBuilder.Server.Staging : RequestBuilder.Server.Production,
                     dynamicPropertiesProvider,
                     responseParser,
                     handlerCollection);
        // The API endpoint is overridden only when the manifest supplied a URL.
        if (apiUrl != null) {
            mRequestBuilder.setEndpointUrl(Endpoint.API, apiUrl);
        }

        // The API gets a Handler on the main looper, so work it posts through that Handler runs on
        // the UI thread.
        mApi                  = new API(activity,
                requestQueue,
                mRequestBuilder,
                new Handler(Looper.getMainLooper()),
                new APIBase.ActionBlocker());

        // Receives the play number computed above, so the count includes the current run.
        mNotificationManager     = new NotificationManager(playNumber, mPersistentStorage, mApi, mActivityProvider, mListener);
        mInAppBillingConnection  = new InAppBillingConnection();
        // The billing connection is started here, before the adapter factory that takes it is
        // created.
        mInAppBillingConnection.initConnection(activity);
        mAdZoneCollection        = new AdZoneCollection();
        AdAdapterFactory adapterFactory = new AdAdapterFactory(mActivityProvider, mInAppBillingConnection, mDeviceInfo);
        mAdAdapterCollection     = new AdAdapterCollection(adapterFactory);
        mAdBodyRequestManager    = new AdBodyRequestManager(mApi, new Handler(Looper.getMainLooper()), mOrientationProvider, mDeviceInfo,
                mTimezoneInfo);
        // Shares the same API, adapter collection and ad body request manager that the AdManager
        // below receives.
        mActivityMonitor	 = new ActivityMonitor(activity, mActivityProvider, mApi, mDeviceInfo, mLocationService, mAdAdapterCollection
                , mAdBodyRequestManager);
        // The loader works from the adapter collection, with a prioritized queue of load reasons.
        mAdLoader                = new AdLoader(mAdAdapterCollection, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue());

        // One MRAID factory and one dialog factory are shared by both the preroll and postroll
        // factories.
        final MRaidInterstitialFactory mraidFactory = new MRaidInterstitialFactory();
        DialogFactory dialogFactory = new DialogFactory();
        AdDisplayHandler adDisplayHandler = new AdDisplayHandler(activity,
                mAdAdapterCollection,
                new AdDisplayRequest.Factory(new PrerollFactory(mraidFactory, dialogFactory),
                        new PostRollFactory(mraidFactory, dialogFactory)),
                mTimestampProvider);

        // Built after the loader, display handler and activity monitor, since it takes all three.
        mAdManager = new AdManager(mAdZoneCollection, mAdAdapterCollection, mAdLoader, adDisplayHandler,
                mDeviceInfo, mOrientationProvider, mTimezoneInfo, mListener, mApi, mAdBodyRequestManager, mActivityMonitor);

        mLoginManager            = new LoginManager(mApi, mListener);
        mFriendsListManager      = new FriendsListManager(mApi, mListener);
        mCustomEventManager      = new CustomEventManager(mApi);
        mUserInfoManager         = new UserInfoManager(mApi, mPersistentStorage);
        mGameConfigManager       = new GameConfigManager();
        mGameDataManager         = new GameDataManager(mApi, mListener);
        mGameProgressManager     = new GameProgressManager(playNumber, mApi);
        // Obtained through a static init call rather than a constructor, using the same API,
        // storage and listener wrapper as the other managers.
        mPushManager             = PushNotificationManager.init(mApi, mPersistentStorage, mActivityProvider, mDeviceInfo, mListener);
        mServerTimeManager       = new ServerTimeManager(mApi, mListener);
        mAnalyticsEventManager   = new AnalyticsEventManager(mApi, mListener);
        
        // Forwards cache events to the API, always passing a null listener, so these reports get
        // no callback.
        mVastCacheManager = VastCacheManager.createInstance(activity, new VastCacheManager.Listener() {
            @Override
            public void onFileDeleted(@NonNull String serveId,
                                      float currentCacheSize, float cacheLimit, float fileSize,
                                      long deletionTimestamp, long downloadTimestamp, long lastUpdateTimestamp,
                                      boolean wasViewed, int reason) {
                // Sizes are divided by 1,000,000 before reporting, so a fileSize of 2,500,000 is
                // sent as 2.5.
                mApi.registerVastDelete(serveId, currentCacheSize / 1000000.0f, cacheLimit / 1000000.0f, fileSize / 1000000.0f,
                        deletionTimestamp, downloadTimestamp, lastUpdateTimestamp, wasViewed, reason, null);
            }

            @Override
            public void onStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration,
                                       float fileSize, int errorCode, int statusCode,
                                       @NonNull String host, @NonNull String path,
                                       @Nullable Integer campaignId, @Nullable String serveId) {
                // Null optional values are sent as empty strings: a null downloadTimestamp,
                // campaignId or serveId each becomes "".
                mApi.registerVastStatus(providerId, downloadTimestamp != null ? downloadTimestamp.toString() : "", downloadDuration,
                        fileSize / 1000000.0f, errorCode, statusCode, host, path,
                        campaignId != null ? campaignId.toString() : "", serveId != null ? serveId : "", null);
            }

            @Override
            public void onVastContentExpired(int providerId,
                                             @NonNull String serveId,
                                             long expiryTime,
                                             long ttl) {
                // Both times are divided by 1000 with integer division, so an expiryTime of
                // 1,699,999 becomes 1699, and a ttl of 90,500 becomes 90 before the cast to int.
                mApi.contentExpired(providerId, serveId, expiryTime / 1000L, (int)(ttl / 1000L), null);
            }
        });
        // The cache is initialized only after its listener is in place, so events raised during
        // initialization reach the API.
        mVastCacheManager.initialize();
        // The map passed in is an anonymous HashMap subclass, built with an instance initializer,
        // that holds one entry under the key "API".
        mFuseDebug = new FuseDebug(mAdAdapterCollection, mAdZoneCollection, mAdManager, mVastCacheManager,
                new HashMap<String, Object>()
                {
                    {
                        put("API", mApi);
                    }
                }
        );

        // Gives the API the user info manager, which the API does not receive through its
        // constructor.
        mApi.setUserInfoManager(mUserInfoManager);
        // Handlers are created only now, because createResponseHandlers reads fields that would
        // still be null earlier in the constructor.
        ResponseHandler[] handlers = createResponseHandlers();
        handlerCollection.addHandlers(handlers);
    }

    /**
     * Builds twelve handlers from the fields set in the constructor; mServerTimeManager is passed
     * as a handler itself. Calling this before those fields are assigned would give the handlers
     * null collaborators.
     */
    private ResponseHandler[] createResponseHandlers() {
        return new ResponseHandler[] {
                new AdAdapterHandler(mAdAdapterCollection, mAdLoader, mVastCacheManager),
                new AdZoneHandler(mAdZoneCollection),
                new InAppNotificationHandler(mNotificationManager),
                new NewSessionHandler(mRequestBuilder, mListener, mFuseDebug, mPushManager, mAdManager, mAdBodyRequestManager),
                new GameConfigHandler(mGameConfigManager, mListener),
                new UpdateAvailableHandler(mSdkVersion),
                mServerTimeManager,
                new DNSHandler(mRequestBuilder),
                new RTATimingReporter(mApi),
                new ActionBlockHandler(mApi),
                new VastTagHandler(mActivityProvider, mVastCacheManager),
                new VastExpiryHandler(mActivityProvider)
        };
    }

    /**
     * All twenty parser components share the single XPath instance created here.
     */
    private ResponseParser.Component[] createResponseParserComponents() {
        XPath xPath = XPathFactory.newInstance().newXPath();

        return new ResponseParser.Component[] {
                new AccountParser(xPath),
                new AdAdapterParametersParser(xPath),
                new AdProviderParser(xPath),
                new APIParser(xPath),
                new GameConfigParser(xPath),
                new MessagesParser(xPath),
                new GameDataParser(xPath),
                new FriendActionParser(xPath),
                new FriendsParser(xPath),
                new RegisterIapParser(xPath),
                new OffersParser(xPath),
                new RewardParser(xPath),
                new SessionIDParser(xPath),
                new UTCTimeParser(xPath),
                new ZoneConfigParser(xPath),
                new ActionsConfigParser(xPath),
                new RootAttributesParser(xPath),
                new DNSParser(xPath),
                new VastConfigParser(xPath),
                new AdConfigParser(xPath),
        };
    }

    /**
     * A session counts as started only while the request builder holds a non-null session ID.
     */
    public boolean isSessionStarted() {
        return mRequestBuilder.getSessionID() != null;
    }

    /**
     * Only changes the target inside the shared wrapper; the managers keep using the same wrapper.
     */
    public void setGameDataListener(@Nullable GameDataListener gameDataListener) {
        mListener.setGameDataListener(gameDataListener);
    }

    /**
     * Replaces the main listener inside the shared wrapper; null is accepted.
     */
    public void setListener(@Nullable FuseSDKListener listener) {
        mListener.setListener(listener);
    }



    /**
     * Collects device details synchronously, fetches the advertising ID in a
     * PlayServicesAdvertisingIdTask, and sends the session request when that task finishes.
     */
    public void startSession(Activity currentActivity) {
        // If the user has opted out of sharing data, then only send these
        // non-identifying items.
        final boolean isOptOut = mUserInfoManager.getOptOut();
        final String  deviceBuildUser = isOptOut ? null : mDeviceInfo.getDeviceName();
        final String  deviceModel = isOptOut ? null : mDeviceInfo.getDeviceModel();
        final String  deviceSDKLevel = isOptOut ? null : mDeviceInfo.getDeviceSDKLevel();
        final String  deviceHardwareName = isOptOut ? null : mDeviceInfo.getDeviceHardwareName();
        final String  localeCountry = isOptOut ? null : mDeviceInfo.getLocaleCountry();
        final String  localeLanguage = isOptOut ? null : mDeviceInfo.getLocaleLanguage();
        // Orientation, window size, Wi-Fi state, screen scale, bundle ID and Android ID are sent
        // whether or not the user has opted out.
        final int     currentOrientation = mOrientationProvider.getOrientation();
        final String  timezone = isOptOut ? null : mTimezoneInfo.getTimezoneAbbreviation();
        final String  timezoneOffset = isOptOut ? null : String.valueOf(mTimezoneInfo.getTimezoneOffset());
        final DeviceInfo.Rect windowRect = mDeviceInfo.getVisibleWindowSize();
        final boolean isWifi = mDeviceInfo.isConnectedToWifi();

        // The location is read even for opted-out users, but the three values below are nulled
        // when isOptOut is true.
        final Location lastKnownLocation = mLocationService.getRawLastKnownLocation(currentActivity);
        final Double latitude = isOptOut ? null : (lastKnownLocation != null ? lastKnownLocation.getLatitude() : null);
        final Double longitude = isOptOut ? null : (lastKnownLocation != null ? lastKnownLocation.getLongitude() : null);
        // The location's float accuracy is widened to a double so that it fits the nullable Double
        // parameter.
        final Double locationAccuracy = isOptOut ? null : (lastKnownLocation != null ? (double)lastKnownLocation.getAccuracy() : null);

        final double screenScale = mDeviceInfo.getScreenScale();

        final String networkCarrier = isOptOut  ? null : "";

        final String gameBundleID = mDeviceInfo.getApplicationBundleName();
        final String deviceIdentifier = mDeviceInfo.getAndroidID();

        // All values above are captured before the task starts, so the request reflects device
        // state at the moment startSession was called.
        new PlayServicesAdvertisingIdTask(currentActivity) {
            @Override
            protected void onPostExecute(String[] result) {
                // A null result sends an empty advertising ID with limited tracking false.
                // Otherwise result[1] goes through Boolean.parseBoolean, so only "true", in any
                // letter case, enables limited tracking.
                String advertisingId = (result != null) ? result[0] : "";
                boolean limitedAdTracking = (result != null && Boolean.parseBoolean(result[1]));
                // Both values are stored on the request builder before startSession is called, so
                // they are in place when the session request is built.
                mRequestBuilder.setAdvertisingId(advertisingId);
                mRequestBuilder.setLimitedAdTracking(limitedAdTracking);
                mApi.startSession(
                        deviceBuildUser,
                        deviceModel,
                        deviceSDKLevel,
                        deviceHardwareName,
                        localeCountry,
                        localeLanguage,
                        currentOrientation,
                        timezone,
                        timezoneOffset,
                        windowRect.height,
                        windowRect.width,
                        windowRect.top,
                        windowRect.bottom,
                        isWifi,
                        false,
                        false,
                        latitude,
                        longitude,
                        locationAccuracy,
                        screenScale,
                        isOptOut,
                        networkCarrier,
                        gameBundleID,
                        deviceIdentifier,
                        new Action.ActionListener<FuseSDKListener>(mListener) {
                            // A successful session request triggers no callback from this
                            // listener.
                            @Override
                            public void onActionRequestCompleted(FuseSDKListener listener, @NonNull Response response) {
                            }

                            @Override
                            public void onActionRequestFailed(FuseSDKListener listener, @NonNull FuseError error) {
                                // A failed session request reaches the app's listener as
                                // sessionLoginError.
                                listener.sessionLoginError(error);
                            }
                        });
            }
        }.execute();
    }

    /**
     * Ends the session with a null listener, so no completion or failure callback is delivered
     * from here.
     */
    public void endSession() {
        mApi.endSession(null);
    }
}
