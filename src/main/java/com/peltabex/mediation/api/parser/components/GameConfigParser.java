/*
 * Collects the key and value of every game_config item into one map and hands it to the builder in
 * a single setGameConfig call. Items are read through getChildValues. The map is passed on only
 * when at least one item had a key, so a response with no items, or with no keyed items, leaves
 * the builder's game config untouched.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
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
 * Reads the game's configuration values.
 *
 * <pre>
 * &lt;xml&gt;&lt;game_config&gt;&lt;item&gt;&lt;key&gt;...&lt;/key&gt;&lt;value encoded="1"&gt;...&lt;/value&gt;&lt;/item&gt;&lt;/game_config&gt;&lt;/xml&gt;
 * </pre>
 */
public class GameConfigParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + GameConfigParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public GameConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/game_config/item");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            NodeList nodes = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
            // A new map on each call keeps one response's items apart from another's.
            HashMap<String, String> gameConfig = new HashMap<String, String>();
            for (int i = 0; i < nodes.getLength(); i++) {
                HashMap<String, String> keyValue = getChildValues(nodes.item(i), "value");
                // An item without a key is dropped, but a missing value is kept as a null entry,
                // which HashMap allows.
                if (keyValue.get("key") != null) {
                    // When keys repeat, the last item's value wins, because put replaces the
                    // earlier entry.
                    gameConfig.put(keyValue.get("key"), keyValue.get("value"));
                }
            }
            if (!gameConfig.isEmpty()) {
                builder.setGameConfig(gameConfig);
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse GameConfigParser", e);
        }
    }
}
