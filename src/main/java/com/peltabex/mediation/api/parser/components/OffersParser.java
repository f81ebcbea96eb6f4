/*
 * Turns every offers/offer element into an Offer and adds it to the builder, one per element in
 * document order. An offer's fields come from the element's attributes, with its script child
 * merged in. Offer.createFromValues reads them by key, such as t for the type, where 51 marks an
 * in-app purchase offer. An XPath failure is logged and stops the loop.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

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
 * &lt;xml&gt;&lt;offers&gt;&lt;offer id="7" zone_id="1" t="51" product_id="gems_500" product_price="$4.99"&gt;
 *     &lt;script encoded="1"&gt;...&lt;/script&gt;&lt;/offer&gt;
 * &lt;offer id="8" zone_id="2" t="52" item="Sword" amount="1" currency="Coins" price="300"&gt;...&lt;/offer&gt;
 * &lt;/offers&gt;&lt;/xml&gt;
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
                HashMap<String, String> values = getAttributes(node);
                // A script child value replaces any attribute that is also named script.
                values.putAll(getChildValues(node, "script"));
                // Nothing is filtered out here: every offer element reaches the builder, and the
                // reading of absent fields is left to HashMapCaster.
                builder.addOffer(Offer.createFromValues(values));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse OffersParser", e);
        }
    }
}
