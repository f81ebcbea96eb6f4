package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the offers attached to ad zones.
 *
 * <pre>
 * &lt;xml&gt;&lt;offers&gt;&lt;offer id="7" zone_id="1" t="51"/&gt;&lt;/offers&gt;&lt;/xml&gt;
 * </pre>
 */
public class OffersParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + OffersParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public OffersParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/offers/offer");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            NodeList nodes = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                builder.addOffer(Offer.createFromValues(getAttributes(node)));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse OffersParser", e);
        }
    }
}
