/*
 * Converts the cache's AssetList to and from the JSON manifest text: a top-level object with a
 * version number and an assets array holding one object per asset. deserializeManifest streams the
 * input with JsonReader and calls readAsset for each array element. A read error, a malformed or
 * unexpected field, a version mismatch or a missing version makes it return an empty list instead
 * of throwing. serializeManifest builds the same layout with org.json and stamps the current
 * version, so a manifest written by it reads back.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.Log;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManifest {

    private static final String TAG = "Cache - CacheManifest";
    /**
     * A stored version must equal this value exactly; changing it makes every existing manifest
     * load as an empty list.
     */
    public static int MANIFEST_VERSION = 1;

    /**
     * Precondition: the reader is positioned at the start of one asset object inside the assets
     * array.
     */
    private Asset readAsset(final JsonReader reader) throws IOException, ManifestException {
        try {
            reader.beginObject();

            String id = null;
            // Sentinels for absent fields. ttl -1 is a valid never-expires value, so the missing
            // marker is -2, below it. filesize -1 marks a missing size, since 0 is allowed.
            long ttl = -2;
            String file = null;
            long filesize = -1;
            Long downloadTimestamp = null;
            Long lastUpdateTimestamp = null;
            Long lastDisplayedTimestamp = null;
            Asset.NullProofHashSet<String> serveIds = new Asset.NullProofHashSet<String>();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    id = reader.nextString();

                } else if (name.equals("ttl")) {
                    ttl = reader.nextLong();

                } else if (name.equals("file")) {
                    file = reader.nextString();
                } else if (name.equals("filesize")) {
                    filesize = reader.nextLong();
                } else if (name.equals("downloadTimestamp")) {
                    downloadTimestamp = reader.nextLong();
                } else if (name.equals("lastUpdateTimestamp")) {
                    lastUpdateTimestamp = reader.nextLong();
                } else if (name.equals("lastDisplayedTimestamp")) {
                    lastDisplayedTimestamp = reader.nextLong();
                } else if (name.equals("serveIds")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        serveIds.add(reader.nextString());
                    }
                    reader.endArray();
                } else {
                    // An unrecognized key inside an asset throws, and the exception reaches
                    // deserializeManifest, so the whole manifest loads as empty, not just this
                    // asset.
                    throw new ManifestException();
                }
            }

            reader.endObject();


            // Examples: ttl -1 passes and -2 fails; filesize 0 passes and -1 fails. Missing
            // timestamps are allowed and stay null.
            if (StringUtil.isNullOrEmpty(id) || StringUtil.isNullOrEmpty(file) || ttl <= -2 || filesize < 0) {
                throw new ManifestException();
            }

            return new Asset(
                    id,
                    ttl,
                    file,
                    filesize,
                    downloadTimestamp,
                    lastUpdateTimestamp,
                    lastDisplayedTimestamp,
                    serveIds
            );
        } catch (final IllegalStateException e) {
            // JsonReader throws IllegalStateException when a token is not of the type asked for;
            // wrapping it gives the caller one exception type for bad data.
            throw new ManifestException(e);
        }
    }

    @NonNull
    public AssetList deserializeManifest(@NonNull final InputStream in) {
        AssetList assets = new AssetList();
        JsonReader reader;

        try {
            boolean versionFound = false;

            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("version")) {
                    int manifestVersion = reader.nextInt();
                    if (manifestVersion != MANIFEST_VERSION) {
                        Log.d(TAG, "Cache manifest version mismatch.  Expected: " + MANIFEST_VERSION + " found: " + manifestVersion);
                        // A mismatch stops parsing at once, even if assets were already read.
                        throw new ManifestException();
                    }
                    versionFound = true;
                } else if (name.equals("assets")) {
                    reader.beginArray();

                    while (reader.hasNext()) {
                        Asset a = readAsset(reader);
                        assets.put(a.id, a);
                    }

                    reader.endArray();
                } else {
                    // Unknown top-level keys are skipped, unlike keys inside an asset, which
                    // reject the manifest.
                    reader.skipValue();
                }
            }

            if (!versionFound) {
                // Assets read without any version key are discarded as well.
                assets = new AssetList();
            }
        } catch (IOException ioe) {
            FuseLog.w(TAG, "Could not read manifest file", ioe);
            assets = new AssetList();
        } catch (ManifestException me) {
            FuseLog.w(TAG, "Could not read manifest file", me);
            assets = new AssetList();
        } catch (IllegalStateException | NumberFormatException e) {
            // JsonReader's answer to a value of another type than the one asked for.
            FuseLog.w(TAG, "Could not read manifest file", e);
            // NumberFormatException covers numbers that JsonReader cannot fit into the requested
            // int or long.
            assets = new AssetList();
        }
        return assets;
    }

    @NonNull
    public String serializeManifest(final AssetList assets) {
        JSONObject manifest = null;
        try {
            manifest = new JSONObject();
            manifest.put("version", MANIFEST_VERSION);
            JSONArray assetArray = new JSONArray();

            for (final String k : assets.keySet()) {
                Asset e = assets.get(k);
                JSONObject assetObj = new JSONObject();
                // The map key is written as id, and readAsset uses it as the asset id on load.
                assetObj.put("id", k);
                assetObj.put("ttl", e.ttl);
                assetObj.put("file", e.file);
                assetObj.put("filesize", e.fileSize);
                // Null and empty serve id sets are both written as an empty array, so readAsset
                // always finds an array under serveIds.
                if (e.serveIds != null && e.serveIds.size() > 0) {
                    assetObj.put("serveIds", new JSONArray(e.serveIds));
                } else {
                    assetObj.put("serveIds", new JSONArray());
                }

                // JSONObject.put with a null value removes the key, so null timestamps are left
                // out and read back as null.
                assetObj.put("downloadTimestamp", e.downloadTimestamp);
                assetObj.put("lastUpdateTimestamp", e.lastUpdateTimestamp);
                assetObj.put("lastDisplayedTimestamp", e.lastDisplayedTimestamp);

                assetArray.put(assetObj);
            }
            manifest.put("assets", assetArray);

        } catch (JSONException je) {
            je.printStackTrace();
            manifest = null;
        }
        return manifest == null ? null : manifest.toString();
    }

    /**
     * Signals manifest content that parses as JSON but breaks the expected layout or values;
     * deserializeManifest turns it into an empty list.
     */
    public static class ManifestException extends Exception {

        public ManifestException() {}

        public ManifestException(Exception e) {
            super(e);
        }
    }
}
