/*
 * Reads the text of the response's session_id element, trimmed, and stores it as the builder's
 * session id. Only the first such element counts, because the expression is evaluated as a single
 * node. When none exists the builder is left unchanged, and an XPath failure is only logged.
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
 * Reads the id of the session the server started.
 *
 * <pre>
 * &lt;xml&gt;&lt;session_id&gt;...&lt;/session_id&gt;&lt;/xml&gt;
 * </pre>
 */
public class SessionIDParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + SessionIDParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public SessionIDParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/session_id");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            Node node = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
            if (node != null) {
                // Trimming removes only the surrounding whitespace and line breaks, so the text "
                // abc \n" is stored as abc.
                builder.setSessionID(node.getTextContent().trim());
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse SessionIDParser", e);
        }
    }
}
