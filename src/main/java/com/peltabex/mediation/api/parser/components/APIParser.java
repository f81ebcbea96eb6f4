/*
 * Pulls the api element out of a parsed reply and copies its newest-version attribute and
 * welcome-message child into the response builder; each is set only when present, and a reply
 * without the element leaves the builder unchanged.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the newest SDK version and the welcome message.
 *
 * <pre>
 * &lt;xml&gt;&lt;api latest_version="2.8.0"&gt;&lt;welcome_message encoded="1"&gt;...&lt;/welcome_message&gt;&lt;/api&gt;&lt;/xml&gt;
 * </pre>
 */
public class APIParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + APIParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public APIParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // parse uses this expression, so it must be compiled before parse is called.
        xPathExpression = mXPath.compile("/xml/api");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            // Takes the first matching node; a reply without an api element gives null.
            Node node = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
            if (node != null) {
                String latestVersion = getAttributes(node).get("latest_version");
                if (latestVersion != null) {
                    builder.setLatestVersion(latestVersion);
                }
                // The message is a child element's value, not an attribute, so it is looked up
                // among the node's children by name.
                String welcomeMessage = getChildValues(node, "welcome_message").get("welcome_message");
                if (welcomeMessage != null) {
                    builder.setWelcomeMessage(welcomeMessage);
                }
            }
        } catch (XPathExpressionException e) {
            // An evaluation error is logged, and whatever was already set stays in the builder.
            FuseLog.e(TAG, "Could not parse APIParser", e);
        }
    }
}
