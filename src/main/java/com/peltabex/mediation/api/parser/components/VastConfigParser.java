/*
 * Reads two VAST settings from a response: a priority list from the vast_precache attribute of
 * /xml/zone_config, and an expiry in days from the vastVideoExpiry attribute of
 * /xml/bootstrap/vastconfig. Both expressions are compiled in compileExpressions, which must run
 * before parse. The two steps sit in separate try blocks, so an XPath failure in the first is
 * logged and the expiry step still runs. A setting that is missing leaves the builder unchanged.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VastConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + VastConfigParser.class.getSimpleName();

    private XPathExpression xPathExpression;
    private XPathExpression xPathZoneConfig;

    public VastConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/vastconfig/@vastVideoExpiry");
        xPathZoneConfig = mXPath.compile("/xml/zone_config");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        // Extract and set the priority list for VAST videos
        try {
            // Extract attributes
            final Node zoneConfig = (Node) xPathZoneConfig.evaluate(document, XPathConstants.NODE);

            if (zoneConfig != null) {
                // getAttributes comes from the base component, and a missing attribute yields null
                // here, so the builder keeps its previous list.
                String vastPrecache = getAttributes(zoneConfig).get("vast_precache");
                if (vastPrecache != null) {
                    // The attribute text is split on the comma separator by StringUtil.toIntArray,
                    // and the resulting array is passed on as-is.
                    final int[] vastPriorityList = StringUtil.toIntArray(vastPrecache, ",");
                    builder.setVastPriorityList(vastPriorityList);
                }
            }

        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse VAST priority list");
        }

        // Parse and set vast expiry days
        try {
            // An XPath NUMBER result is a Double and never null. A missing attribute or
            // non-numeric text gives NaN, whose intValue() is 0, so the positive check below skips
            // it. For example, "7.9" becomes 7, and an absent attribute becomes NaN, then 0, and
            // is skipped.
            final Number expiryDays = (Number) xPathExpression.evaluate(document, XPathConstants.NUMBER);
            if (expiryDays != null && expiryDays.intValue() > 0) {
                builder.setVastExpiryDays(expiryDays.intValue());
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse VastConfigParser", e);
        }
    }
}
