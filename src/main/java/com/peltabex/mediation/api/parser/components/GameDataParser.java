/*
 * Reads the game_data element directly under the xml root into a string map and hands that map to
 * the response builder. parse relies on the expression set by compileExpressions, so that call has
 * to come first. parse walks the element children of game_data, reads each child's key and value
 * through getChildValues, and keeps the entries whose key is non-empty. When game_data is absent,
 * or evaluating the XPath fails and the error is logged, the builder is not touched.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GameDataParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + GameDataParser.class.getSimpleName();

    /**
     * Null until compileExpressions runs; after that, every parse call reuses the same compiled
     * expression.
     */
    private XPathExpression xPathExpression;

    public GameDataParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/game_data");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder builder) {
        HashMap<String, String> gameData = new HashMap<String, String>();

        try {
            // With XPathConstants.NODE the result is the first matching node, or null when the
            // document has no /xml/game_data.
            Node node = (Node) xPathExpression.evaluate(document, XPathConstants.NODE);

            if(node != null) {
                // Loop through the parameters for the game data.
                NodeList paramList = node.getChildNodes();
                for(int i = 0; i < paramList.getLength(); i++) {
                    Node param = paramList.item(i);
                    // getChildNodes also returns whitespace text and comment nodes, so only
                    // element children are treated as key/value items.
                    if(param.getNodeType() == Node.ELEMENT_NODE) {
                        // Get the key and value of the game data item.
                        HashMap<String, String> keyValue = getChildValues(param);
                        String key = keyValue.get("key");
                        String value = keyValue.get("value");
                        // A null value is still stored under a valid key. A repeated key
                        // overwrites the earlier entry, so the last one wins.
                        if(!StringUtil.isNullOrEmpty(key)) {
                            // Add the key and value to the game data.
                            gameData.put(key, value);
                        }
                    }
                }
                // This still runs when no child yields a usable key, so the builder can receive an
                // empty map.
                builder.setGameData(gameData);
            }
        } catch (XPathExpressionException xpe) {
            FuseLog.e(TAG, "Could not parse GameConfigParser", xpe);
        }

    }
}
