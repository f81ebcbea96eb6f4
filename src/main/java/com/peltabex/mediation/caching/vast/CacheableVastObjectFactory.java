/*
 * Turns a parsed VAST model into a cache entry. It picks one media file through the injected
 * picker, records that file's location and delivery type on the model, then sends a HEAD request
 * to learn the file's size before building the CacheableVastObject from the network result and the
 * fields of the ModelParsingInfo passed in. Each detected failure is thrown as a
 * VastParsingException that carries a VAST error number and the HTTP status, or -1 when no
 * response was received.
 */
package com.peltabex.mediation.caching.vast;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.vast.model.VASTMediaFile;
import com.peltabex.mediation.vast.model.VASTModel;
import com.peltabex.mediation.vast.processor.VASTMediaPicker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheableVastObjectFactory {
    private static final String TAG = "VastCache - CacheableVastObjectFactory";

    /**
     * Checked exception that pairs a VAST error number with the HTTP status behind it; callers
     * read both public fields to report the failure.
     */
    class VastParsingException extends Exception {
        public int vastError;
        public int httpResponseCode;

        public VastParsingException(String message, int vastError, int httpResponseCode) {
            super(message);
            this.vastError = vastError;
            this.httpResponseCode = httpResponseCode;
        }

        /**
         * Same as the shorter constructor, but keeps the I/O failure as the cause.
         */
        public VastParsingException(String message, int vastError, int httpResponseCode, IOException e) {
            super(message, e);
            this.httpResponseCode = httpResponseCode;
            this.vastError = vastError;
        }
    }

    @NonNull
    private final VASTMediaPicker mediaPicker;

    public CacheableVastObjectFactory(@NonNull VASTMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }


    @NonNull
    public CacheableVastObject getCacheableObject(VASTModel model, ModelParsingInfo info) throws VastParsingException {
        // The picker alone decides which file is used; a null result means none qualified and is
        // reported as 403 with no HTTP status.
        VASTMediaFile picked = mediaPicker.pickVideo(model.getMediaFiles());
        if(picked == null) {
            throw new VastParsingException("No media file found", 403, -1);
        }
        String fileLocation = picked.getValue();
        String deliveryType = picked.getDelivery();
        // A null or empty location is also reported as 403, since there is no URL to probe.
        if(TextUtils.isEmpty(fileLocation)) {
            throw new VastParsingException("No file location for found media file", 403, -1);
        }

        // The model is changed before the network probe, so the caller's model keeps the chosen
        // location and delivery type even if the HEAD request fails.
        model.setPickedMediaFileLocation(fileLocation);
        model.setPickedMediaFileDeliveryType(deliveryType);
        try {
            URL video = new URL(fileLocation);

            // HEAD request to get the content length
            HttpURLConnection connection = (HttpURLConnection) video.openConnection();

            // Redirects are followed so the status and length come from the final location, and
            // HEAD fetches only headers, not the video body.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("HEAD");
            // Only connecting is limited to five seconds; no read timeout is set here.
            connection.setConnectTimeout(5000);
            connection.connect();

            // Any status other than 200, other 2xx codes included, counts as failure. 404 maps to
            // VAST error 401 and every other status to 400, and the real status is passed along.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                int error;

                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    error = 401;
                }
                else {
                    error = 400;
                }
                FuseLog.w(TAG, "Problem creating CacheableVastObject.  Server returned non 200 response code: " + connection.getResponseCode() + " for url: " + fileLocation);

                throw new VastParsingException("HEAD request returned non 200 response code " + connection.getResponseCode(), error, connection.getResponseCode());
            }

            // getContentLength gives -1 when the server sends no usable length header, and that
            // value is passed on unchanged.
            int contentLength = connection.getContentLength();
            connection.disconnect();

            String fileName = fileLocation.substring(fileLocation.lastIndexOf('/') + 1);
            // The status passed here has already been checked to be 200.
            return new CacheableVastObject(video, info.providerId, fileName, contentLength, model, info.serveId, info.campaignId, connection.getResponseCode(), info.ttl, info.shouldShowPostroll, info.endcardScript, info.callToAction, info.closeButtonDelay);
        }
        catch(IOException e) {
            // A malformed URL or a network failure lands here as VAST error 400 with no HTTP
            // status. The exception thrown for a non-200 status is not an IOException, so it
            // passes this handler untouched.
            FuseLog.w(TAG, "Problem creating CachableVastObject for url: " + fileLocation, e);
            throw new VastParsingException("Error occurred getting file info", 400, -1, e);
        }


    }

}
