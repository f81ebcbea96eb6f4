/*
 * Turns each dns entry element of a parsed response into one builder DNS entry, pairing the
 * entry's name attribute with its trimmed text. The XPath expression is compiled once by
 * compileExpressions and reused by every parse call, so parse depends on that compile having run
 * first. An XPath evaluation failure is logged and leaves the builder with whatever entries were
 * added before it.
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
import org.w3c.dom.NodeList;

/**
 * Reads the addresses (host and port) the server gives its endpoints, keyed by Endpoint name.
 *
 * <pre>
 * &lt;xml&gt;&lt;dns&gt;&lt;entry name="api"&gt;127.0.0.1:8080&lt;/entry&gt;&lt;/dns&gt;&lt;/xml&gt;
 * </pre>
 */
public class DNSParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + DNSParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public DNSParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/dns/entry");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            NodeList nodes = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                builder.addDNSEntry(getAttributes(node).get("name"), node.getTextContent().trim());
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse DNSParser", e);
        }
    }
}
