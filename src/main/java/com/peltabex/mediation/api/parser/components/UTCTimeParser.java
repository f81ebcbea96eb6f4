/*
 * Reads the response's utc_time element as a count of seconds and passes it to the builder as the
 * server time. The first matching element is used, and when there is none the builder is left
 * untouched. The catch covers XPath evaluation failures, which are logged.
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
 * Reads the server's time, in seconds since 1970 (UTC).
 *
 * <pre>
 * &lt;xml&gt;&lt;utc_time&gt;1700000000&lt;/utc_time&gt;&lt;/xml&gt;
 * </pre>
 */
public class UTCTimeParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + UTCTimeParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public UTCTimeParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/utc_time");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            Node node = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
            if (node != null) {
                // The trimmed text must be a plain decimal long for Long.parseLong, such as
                // 1700000000; text like 1.7e9 or an empty element makes it throw
                // NumberFormatException.
                builder.setServerTime(Long.parseLong(node.getTextContent().trim()));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse UTCTimeParser", e);
        }
    }
}
