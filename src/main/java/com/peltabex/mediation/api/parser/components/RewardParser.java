/*
 * Turns every rewards/reward element into a Reward and adds it to the builder in document order.
 * Each reward's values are the element's attributes (zone_id, item, item_id, amount) merged with
 * its four message and script children. Reward.createFromValues then maps those keys onto its
 * fields. Every element produces a reward, and an XPath failure is logged and stops the loop.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.Reward;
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
 * Reads the rewards attached to ad zones.
 *
 * <pre>
 * &lt;xml&gt;&lt;rewards&gt;&lt;reward zone_id="1" item="Coins" item_id="7" amount="50"&gt;
 *     &lt;preroll_message&gt;...&lt;/preroll_message&gt;&lt;postroll_message&gt;...&lt;/postroll_message&gt;
 *     &lt;preroll_script encoded="1"&gt;...&lt;/preroll_script&gt;&lt;postroll_script encoded="1"&gt;...&lt;/postroll_script&gt;
 * &lt;/reward&gt;&lt;/rewards&gt;&lt;/xml&gt;
 * </pre>
 */
public class RewardParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + RewardParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public RewardParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/rewards/reward");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            NodeList nodes = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                HashMap<String, String> values = getAttributes(node);
                // Child values are merged after the attributes, so a child overrides any attribute
                // with the same name.
                values.putAll(getChildValues(node, "preroll_message", "postroll_message", "preroll_script", "postroll_script"));
                // The pre and post roll messages and scripts read here are what Reward's
                // hasPreRollMessage, hasPostRollMessage and rich media checks later test.
                builder.addReward(Reward.createFromValues(values));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse RewardParser", e);
        }
    }
}
