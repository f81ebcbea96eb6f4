/*
 * Turns a VAST XML string into a VASTModel, and process returns 0 or a VAST error code. Each pass
 * of its loop parses one document and checks the root, the version and, if asked, the schema
 * rules. It then adds the first ad's impression, error, click-tracking and tracking URLs to lists
 * shared across passes. An inline ad ends the loop in buildModel, while a wrapper has its tag URI
 * fetched and the result becomes the next document. The model is stored only when the media picker
 * accepts one of the inline ad's files.
 */
package com.peltabex.mediation.vast.processor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.vast.model.VASTMediaFile;
import com.peltabex.mediation.vast.model.VASTModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a VAST 2/3 document, follows its wrapper tags to the inline ad and builds the
 * {@link VASTModel} of the first linear ad. Failures are answered with the standard VAST error
 * codes.
 */
public class VASTProcessor {
    private static final String TAG = "VASTProcessor";

    private static final int ERROR_XML_PARSING = 100;
    private static final int ERROR_SCHEMA_VALIDATION = 101;
    private static final int ERROR_VERSION_NOT_SUPPORTED = 102;
    private static final int ERROR_WRAPPER = 300;
    private static final int ERROR_WRAPPER_TIMEOUT = 301;
    private static final int ERROR_WRAPPER_LIMIT = 302;
    private static final int ERROR_NO_ADS_AFTER_WRAPPER = 303;
    private static final int ERROR_NO_SUPPORTED_MEDIA = 403;
    private static final int ERROR_UNDEFINED = 900;

    /**
     * With depth running from 0 to this value, at most six documents are read: the first one and
     * five fetched behind wrappers.
     */
    private static final int MAX_WRAPPER_DEPTH = 5;

    // What the VAST schema requires of the elements read here; any match makes the document
    // invalid.
    private static final String[] SCHEMA_VIOLATIONS = {
            "Ad[count(InLine | Wrapper) != 1]",
            "Ad/InLine[not(AdSystem) or not(AdTitle) or not(Impression) or not(Creatives)]",
            "Ad/Wrapper[not(AdSystem) or not(VASTAdTagURI) or not(Impression)]",
            "Ad//MediaFile[not(@delivery) or not(@type) or not(@width) or not(@height)]",
    };

    @NonNull private final VASTMediaPicker mediaPicker;
    @NonNull private final XPath xPath = XPathFactory.newInstance().newXPath();
    /**
     * Set only by a successful process call and cleared at the start of each one, so after a
     * failure getModel returns null.
     */
    @Nullable private VASTModel model;

    public VASTProcessor(@NonNull VASTMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    @Nullable
    public VASTModel getModel() {
        return model;
    }

    /**
     * Reads the document and up to five wrappers behind it, each fetched within what is left of
     * timeoutMs (no limit when it is 0 or less). Returns 0 once the model is built, otherwise the
     * VAST error code.
     */
    public int process(@NonNull Context context, @NonNull String xml, boolean validateSchema, long timeoutMs) {
        model = null;
        // One deadline covers all wrapper fetches: with timeoutMs 3000 started at time 1000, a
        // fetch begun at 3500 has 500 ms left.
        final long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
        // These lists gather URLs from every wrapper and from the inline ad, and all of them are
        // passed into the model.
        List<String> impressions = new ArrayList<>();
        HashMap<String, List<String>> tracking = new HashMap<>();
        List<String> clickTracking = new ArrayList<>();
        List<String> errorUrls = new ArrayList<>();

        for (int depth = 0; depth <= MAX_WRAPPER_DEPTH; depth++) {
            Element ad;
            try {
                // trim drops whitespace before the XML declaration, which the parser would reject.
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8"))).getDocumentElement();
                if (!"VAST".equals(root.getNodeName())) {
                    return ERROR_SCHEMA_VALIDATION;
                }
                String version = root.getAttribute("version");
                // A missing version attribute reads as "" and fails both tests, so it gives 102
                // just as "4.0" does.
                if (!version.startsWith("2") && !version.startsWith("3")) {
                    return ERROR_VERSION_NOT_SUPPORTED;
                }
                if (validateSchema) {
                    for (String violation : SCHEMA_VIOLATIONS) {
                        // Each rule is wrapped in boolean(), so any matching node makes it true.
                        if ((Boolean) xPath.evaluate("boolean(" + violation + ")", root, XPathConstants.BOOLEAN)) {
                            FuseLog.d(TAG, "VAST document breaks the schema: " + violation);
                            return ERROR_SCHEMA_VALIDATION;
                        }
                    }
                }
                // Only the first Ad that holds an InLine or a Wrapper is used; any other ads in
                // the document are ignored.
                ad = (Element) xPath.evaluate("Ad[InLine or Wrapper][1]", root, XPathConstants.NODE);
                if (ad == null) {
                    // No usable ad after following a wrapper gives 303; in the first document it
                    // gives 900.
                    return depth > 0 ? ERROR_NO_ADS_AFTER_WRAPPER : ERROR_UNDEFINED;
                }
                impressions.addAll(texts(ad, "*/Impression"));
                errorUrls.addAll(texts(ad, "*/Error"));
                clickTracking.addAll(texts(ad, "*//Linear/VideoClicks/ClickTracking"));
                NodeList events = (NodeList) xPath.evaluate("*//Linear/TrackingEvents/Tracking", ad, XPathConstants.NODESET);
                for (int i = 0; i < events.getLength(); i++) {
                    Element event = (Element) events.item(i);
                    String url = event.getTextContent().trim();
                    if (!url.isEmpty()) {
                        // Events are grouped by their event attribute, in document order across
                        // wrappers, and empty URLs are skipped.
                        if (!tracking.containsKey(event.getAttribute("event"))) {
                            tracking.put(event.getAttribute("event"), new ArrayList<String>());
                        }
                        tracking.get(event.getAttribute("event")).add(url);
                    }
                }

                // An inline ad ends the loop whether or not buildModel succeeds.
                Node inline = (Node) xPath.evaluate("InLine", ad, XPathConstants.NODE);
                if (inline != null) {
                    return buildModel(inline, impressions, tracking, clickTracking, errorUrls);
                }
            } catch (Exception e) {
                FuseLog.w(TAG, "Could not read VAST document", e);
                return ERROR_XML_PARSING;
            }

            try {
                // A wrapper without VASTAdTagURI yields an empty URL, so the fetch fails and gives
                // 300.
                xml = fetch(xPath.evaluate("Wrapper/VASTAdTagURI", ad).trim(), deadline);
            } catch (SocketTimeoutException e) {
                // Running out of time against the deadline, before or during the fetch, gives 301
                // rather than 300.
                return ERROR_WRAPPER_TIMEOUT;
            } catch (IOException | XPathExpressionException e) {
                FuseLog.w(TAG, "Could not fetch the VAST tag behind a wrapper", e);
                return ERROR_WRAPPER;
            }
        }
        // Reached only when the document read at depth 5 was also a wrapper.
        return ERROR_WRAPPER_LIMIT;
    }

    /**
     * Collects every MediaFile under the inline ad's Linear elements, but only the first
     * ClickThrough and the first Duration count.
     */
    private int buildModel(@NonNull Node inline, @NonNull List<String> impressions, @NonNull HashMap<String, List<String>> tracking,
                           @NonNull List<String> clickTracking, @NonNull List<String> errorUrls) throws XPathExpressionException {
        List<VASTMediaFile> mediaFiles = new ArrayList<>();
        NodeList files = (NodeList) xPath.evaluate(".//Linear/MediaFiles/MediaFile", inline, XPathConstants.NODESET);
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            mediaFiles.add(new VASTMediaFile(file.getTextContent().trim(), file.getAttribute("delivery"), file.getAttribute("type"),
                    toInt(file.getAttribute("width")), toInt(file.getAttribute("height"))));
        }
        List<String> clickThrough = texts(inline, ".//Linear/VideoClicks/ClickThrough");
        List<String> duration = texts(inline, ".//Linear/Duration");
        VASTModel built = new VASTModel(mediaFiles, impressions, tracking, clickTracking, errorUrls,
                clickThrough.isEmpty() ? null : clickThrough.get(0), duration.isEmpty() ? -1 : toMillis(duration.get(0)));
        // The picker's choice is not kept: it only decides whether the ad is playable, and on null
        // the built model is dropped with 403.
        if (mediaPicker.pickVideo(mediaFiles) == null) {
            return ERROR_NO_SUPPORTED_MEDIA;
        }
        model = built;
        return 0;
    }

    @NonNull
    private List<String> texts(@NonNull Node context, @NonNull String path) throws XPathExpressionException {
        List<String> texts = new ArrayList<>();
        NodeList nodes = (NodeList) xPath.evaluate(path, context, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    @NonNull
    private static String fetch(@NonNull String url, long deadline) throws IOException {
        // The time left is measured against the shared deadline; with none left, this fails before
        // connecting, which process reports as a timeout.
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            throw new SocketTimeoutException("No time left to fetch " + url);
        }
        URLConnection connection = new URL(url).openConnection();
        // The int setters need a clamp: with no deadline, the time left is near Long.MAX_VALUE.
        connection.setConnectTimeout((int) Math.min(left, Integer.MAX_VALUE));
        connection.setReadTimeout((int) Math.min(left, Integer.MAX_VALUE));
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is read whole and decoded as UTF-8 before it is parsed as the next
            // document.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * A missing attribute comes back from getAttribute as "", which turns into 0 here.
     */
    private static int toInt(@NonNull String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds; -1 when it is not in that form. */
    private static int toMillis(@NonNull String duration) {
        String[] parts = duration.split(":");
        try {
            if (parts.length == 3) {
                // Hours and minutes must be whole numbers, while seconds may have a fraction.
                // "00:01:30.500" gives (0 + 60 + 30.5) * 1000 = 90500, and "1:30" has only two
                // parts, so it gives -1.
                return (int) ((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2])) * 1000);
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        return -1;
    }
}
