/*
 * Copies two attributes of the first xml element into the builder: et_ms as a float server
 * response time and ad_bodies_ms as an int auto-fetch delay. Because it uses DOM tag lookup rather
 * than XPath, compileExpressions has nothing to compile. Each attribute is applied only when
 * present, and a missing one leaves the builder as it was.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RootAttributesParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + SessionIDParser.class.getSimpleName();

    public RootAttributesParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override protected void compileExpressions() throws XPathExpressionException {
        // No expressions to compile
    }

    @Override public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        // getElementsByTagName searches the whole document in document order, so item(0) is the
        // root whenever the root element is named xml.
        NodeList nodeList = document.getElementsByTagName("xml");

        if(nodeList.getLength() > 0) {
            Node rootNode = nodeList.item(0);
            HashMap<String, String> attributes = getAttributes(rootNode);

            String et_ms = attributes.get("et_ms");
            if(et_ms != null) {
                // For example, "12.5" gives 12.5f. Non-numeric text throws NumberFormatException
                // out of parse, because nothing here catches it.
                float serverResponseTime = Float.parseFloat(et_ms);
                builder.setServerResponseTime(serverResponseTime);
            }

            String ad_bodies_ms = attributes.get("ad_bodies_ms");
            if(ad_bodies_ms != null) {
                // For example, "250" gives 250. A decimal such as "250.5" throws
                // NumberFormatException because Integer.parseInt accepts only whole numbers.
                int autoFetchAdDelay = Integer.parseInt(ad_bodies_ms);
                builder.setAutoFetchAdDelay(autoFetchAdDelay);
            }
        }
    }
}
