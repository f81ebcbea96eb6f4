/*
 * Connects server responses to the VAST cache. handleResponse hands the cache configuration and
 * priority list to the cache manager. onPostHandle records which adapter ids are VAST providers
 * along with their per-provider limits, builds one ModelParsingInfo for each matching parameter
 * entry that has a script, and passes the list to a VastTagParserTask. The task reports back
 * through the Listener methods: parsed objects are added to the cache, and parsing errors go to
 * the cache manager with the tag URL when one can be formed.
 */
package com.peltabex.mediation.api.handlers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.caching.vast.CacheableVastObjectFactory;
import com.peltabex.mediation.caching.vast.ModelParsingInfo;
import com.peltabex.mediation.caching.vast.VastTagParserTask;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parse VAST tags.
 */
public class VastTagHandler implements ResponseHandler, VastTagParserTask.Listener {

    private static final String TAG = "VastTagHandler";
    /**
     * Ids of adapters flagged as VAST. Entries are only added, so parameters in a later response
     * still match providers configured by an earlier one.
     */
    private Set<Integer> vastProviderIds = new HashSet<>();
    /**
     * Subset of the VAST provider ids whose tags are parsed with schema validation.
     */
    private Set<Integer> providerIdsThatShouldValidateSchema = new HashSet<>();
    @NonNull public final VastCacheManager vastCacheManager;
    @NonNull private final ActivityProvider mActivityProvider;

    public VastTagHandler(@NonNull ActivityProvider activityProvider,
                          @NonNull VastCacheManager vastCacheManager) {
        mActivityProvider = activityProvider;
        this.vastCacheManager = vastCacheManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean handled = false;

        // Either field on its own marks the response handled.
        if (response.vastCacheConfig != null) {
            handled = true;
            vastCacheManager.setVastCacheConfig(response.vastCacheConfig);
        }
        if (response.vastPriorityList != null) {
            handled = true;
            vastCacheManager.setPriorityList(response.vastPriorityList);
        }

        return handled;
    }

    @Override
    public void onParsingError(int error, int httpError, ModelParsingInfo modelParsingInfo) {
        URL vastTagUrl = null;
        try {
            // xmlOrUrl may hold a URL or inline XML, so it becomes a URL only when URLUtil accepts
            // it; otherwise null is passed on.
            vastTagUrl = URLUtil.isValidUrl(modelParsingInfo.xmlOrUrl) ? new URL(modelParsingInfo.xmlOrUrl) : null;
        } catch (MalformedURLException e) {
            //Ignore, ModelParsingInfo.xmlOrUrl may contain the XML payload.
        }

        // Forwards both error codes along with the provider, campaign and serve ids taken from the
        // parsing info.
        vastCacheManager.onVastProcessingError(modelParsingInfo.providerId, error, httpError, vastTagUrl,
                modelParsingInfo.campaignId, modelParsingInfo.serveId);
        FuseLog.w(TAG, "Vast parsing error: " + error + " " + modelParsingInfo);
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        // The provider ids must be recorded from the configs first, because the parameter loop
        // below only matches ids already in these sets.
        if (response.adAdapterConfigs != null && response.adAdapterConfigs.length > 0) {
            for (AdAdapterConfig adAdapterConfig : response.adAdapterConfigs) {
                if (adAdapterConfig.isVast) {
                    vastProviderIds.add(adAdapterConfig.id);
                    if (adAdapterConfig.shouldValidateSchema) {
                        providerIdsThatShouldValidateSchema.add(adAdapterConfig.id);
                    }
                    // Stored for every VAST provider and read back further down when each parse
                    // entry is built.
                    vastCacheManager.setProviderDownloadTimeLimit(adAdapterConfig.id,
                            adAdapterConfig.vastCacheTimeout);
                    //setup the provider max file size.
                    if (!StringUtil.isNullOrEmpty(adAdapterConfig.maxVastFileSize)) {
                        try {
                            // The configured size is read as megabytes and stored in bytes using a
                            // factor of 1,000,000, so "2.5" becomes 2,500,000. An unparsable value
                            // makes no call, and the cache manager's limit for that provider stays
                            // as it was.
                            float maxFileMB = Float.parseFloat(adAdapterConfig.maxVastFileSize);
                            vastCacheManager.setProviderMaxFileSize(adAdapterConfig.id,
                                    (long)(maxFileMB * 1000000));
                        } catch (NumberFormatException nfe) {  //Defaults used if config is messed up.
                        }
                    }
                }
            }
        }

        List<ModelParsingInfo> modelParsingInfos = new ArrayList<>();
        if (response.adAdapterParameters != null) {
            for (AdAdapterParameters parameter : response.adAdapterParameters) {
                // Parameters for providers not flagged as VAST, in this response or an earlier
                // one, are skipped.
                if (vastProviderIds.contains(parameter.id)) {
                    String xmlOrUrl = parameter.values.get("script");
                    if (xmlOrUrl != null) { //A script must be passed
                        String serveId = parameter.values.get("serve_id");

                        Integer campaignId = null;
                        try {
                            // Integer.parseInt also throws NumberFormatException on a null string,
                            // so a missing or non-numeric campaign_id leaves campaignId null.
                            campaignId = Integer.parseInt(parameter.values.get("campaign_id"));
                        } catch (NumberFormatException e) {}

                        Integer ttlSec = null;
                        try {
                            // As with campaign_id, a missing or non-numeric ttl_s leaves ttlSec
                            // null.
                            ttlSec = Integer.parseInt(parameter.values.get("ttl_s"));
                        } catch (NumberFormatException e) {}

                        boolean validateSchema = providerIdsThatShouldValidateSchema.contains(parameter.id);
                        // Uses the limit that the config loop above stored for this provider.
                        long urlDownloadTimeout = vastCacheManager.getProviderDownloadTimeLimit(parameter.id);

                        // Only the exact string "1" marks a post-roll; a missing value or any
                        // other value means false.
                        boolean isPostRoll = "1".equals(parameter.values.get("postroll"));
                        String endCardXml = parameter.endCard.get("script");
                        String encodedClickThroughUrl = parameter.values.get("cta");

                        // Stays -1 when cb_ms is missing or not numeric.
                        int endCardMaxWait = -1;
                        try {
                            endCardMaxWait = Integer.parseInt(parameter.values.get("cb_ms"));
                        } catch (NumberFormatException e) {}

                        modelParsingInfos.add(new ModelParsingInfo(parameter.id, xmlOrUrl, validateSchema,
                                serveId, campaignId, ttlSec, isPostRoll, endCardXml, encodedClickThroughUrl,
                                endCardMaxWait, urlDownloadTimeout));
                    }
                }
            }
        }

        // Parsing starts only when at least one entry was built.
        if (modelParsingInfos.size() > 0) {
            Activity rootActivity = mActivityProvider.get();

            VastTagParserTask parserTask = new VastTagParserTask(rootActivity, new CacheableVastObjectFactory(
                    new DefaultMediaPicker(rootActivity)), this);
            // doInBackground is invoked directly here. Results come back to this handler through
            // onTagParsed and onParsingError.
            parserTask.doInBackground(modelParsingInfos);
        }
    }

    @Override
    public void onTagParsed(CacheableVastObject vastCacheObject) {
        // Each parsed tag goes into the cache manager.
        vastCacheManager.addVastCacheObject(vastCacheObject);
    }
}
