/*
 * Turns every zone_config/zone element into an AdZone and adds it to the builder, one call per
 * element in document order. A zone is described only by its attributes, such as id, name, w, freq
 * and enabled, which AdZone.createFromValues reads; child elements are not read. An XPath failure
 * is logged and stops the loop, and zones already added stay on the builder.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the ad zones; w is the zone's waterfall of provider ids.
 *
 * <pre>
 * &lt;xml&gt;&lt;zone_config&gt;&lt;zone id="1" name="Default" w="3,5" freq="0" enabled="1"/&gt;&lt;/zone_config&gt;&lt;/xml&gt;
 * </pre>
 */
public class ZoneConfigParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + ZoneConfigParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public ZoneConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/zone_config/zone");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            NodeList nodes = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // The w attribute, such as 3,5, is passed on unsplit as a string in the attribute
                // map.
                builder.addAdZones(AdZone.createFromValues(getAttributes(node)));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse ZoneConfigParser", e);
        }
    }
}
