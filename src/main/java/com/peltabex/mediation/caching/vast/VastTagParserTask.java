/*
 * Parses a batch of VAST tags concurrently. Each ModelParsingInfo becomes a runnable on a fixed
 * pool of three threads. The runnable gets the XML, fetching it when the input is a valid URL and
 * using it as-is otherwise, processes it into a VASTModel, and asks the shared factory for a cache
 * entry. Success reaches onTagParsed and caught failures reach onParsingError, both called on the
 * pool thread, so the listener must cope with calls from several threads.
 */
package com.peltabex.mediation.caching.vast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.vast.model.VASTModel;
import com.peltabex.mediation.vast.processor.VASTMediaPicker;
import com.peltabex.mediation.vast.processor.VASTProcessor;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VastTagParserTask {

    public interface Listener {
        void onTagParsed(CacheableVastObject tag);
        /**
         * originalErrorCode is the HTTP status when one was received, 0 for XML processing
         * failures and -1 when there was no response.
         */
        void onParsingError(int vastErrorCode, int originalErrorCode, ModelParsingInfo tag);
    }


    @NonNull
    private final ExecutorService mThreadPool;
    @NonNull
    private final Listener mListener;
    @NonNull
    private final Context mContext;
    @NonNull
    private final CacheableVastObjectFactory mCacheableVastObjectFactory;

    public VastTagParserTask(@NonNull Context context, @NonNull CacheableVastObjectFactory cacheableVastObjectFactory, @NonNull Listener listener) {
        mContext = context;
        mListener = listener;
        // At most three tags are processed at once; further submissions wait in the pool's queue.
        mThreadPool = Executors.newFixedThreadPool(3);
        mCacheableVastObjectFactory = cacheableVastObjectFactory;
    }

    private class ProcessorRunnable implements Runnable {

        private final ModelParsingInfo info;

        public ProcessorRunnable(ModelParsingInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            String xml;
            // Any string that URLUtil does not accept as a URL is treated as XML text.
            if(URLUtil.isValidUrl(info.xmlOrUrl)) {
                xml = loadVastXmlFromUrl(info);
                // A failed fetch has already been reported.
                if (xml == null) {
                    return;
                }
            }
            else {
                xml = info.xmlOrUrl;
            }
            VASTModel model = loadModelFromXml(xml, info);
            // A null model means loadModelFromXml has already reported the error, so nothing more
            // is sent.
            if(model != null) {
                try {
                    CacheableVastObject cacheable = mCacheableVastObjectFactory.getCacheableObject(model, info);
                    mListener.onTagParsed(cacheable);
                }
                catch (CacheableVastObjectFactory.VastParsingException e) {
                    mListener.onParsingError(e.vastError, e.httpResponseCode, info);
                }


            }
        }
    }

    @Nullable
    private VASTModel loadModelFromXml(@NonNull String xml, @NonNull ModelParsingInfo info) {
        // A fresh picker and processor are built for each tag, so worker threads share no parser
        // state; this picker is separate from the factory's.
        VASTMediaPicker mediaPicker = new DefaultMediaPicker(mContext);

        VASTProcessor processor = new VASTProcessor(mediaPicker);

        int errorResId = processor.process(mContext, xml, info.shouldValidateSchema, info.processingTimeout);
        // process returns 0 on success; any other value is forwarded as the VAST error code, with
        // 0 as the original code.
        if (errorResId == 0) {
            return processor.getModel();
        }
        else {
            mListener.onParsingError(errorResId, 0, info);
            return null;
        }

    }

    @Nullable
    private String loadVastXmlFromUrl(@NonNull ModelParsingInfo info) {
        BufferedReader in = null;

        try {
            URL url = new URL(info.xmlOrUrl);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuffer stringBuffer = new StringBuffer();
            String line;

            while ((line = in.readLine()) != null) {
                // readLine strips line endings, so each line gets the platform separator back; the
                // result therefore ends with a separator.
                stringBuffer.append(line).append(System.getProperty("line.separator"));
            }

            return stringBuffer.toString();
        } catch (Exception ex) {
            // Any exception, a malformed URL included, is reported as VAST error 100 with no HTTP
            // status, and the method then returns null.
            mListener.onParsingError(100, -1, info);
        } finally {
            // The reader is closed whether or not reading succeeded; a failure to close is ignored
            // because the result has already been returned or reported.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return null;
    }

    /**
     * Only queues work and returns at once on the caller's thread; results arrive later through
     * the listener, and an empty list submits nothing.
     */
    public void doInBackground(List<ModelParsingInfo> vastInfos) {
        for (ModelParsingInfo info : vastInfos) {
            mThreadPool.submit(new ProcessorRunnable(info));
        }
    }
}
