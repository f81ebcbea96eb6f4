/*
 * Builds one Message per messages/message element from the element's attributes together with its
 * title, body, button-title and action child values. Each message that Message.createFromValues
 * accepts is added to the builder. A rejected message is logged with its raw values and skipped,
 * so one bad message does not stop the rest of the list. An XPath failure is logged and ends the
 * whole parse.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.Message;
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
 * Reads the in-app messages; a message missing a text is skipped.
 *
 * <pre>
 * &lt;xml&gt;&lt;messages&gt;
 *     &lt;message id="1" sticky="0" show_on_view="1" max_views="2" is_url="0" mandatory="0" upgrade="0"&gt;
 *         &lt;title&gt;...&lt;/title&gt;&lt;body encoded="1"&gt;...&lt;/body&gt;&lt;cancel_title&gt;...&lt;/cancel_title&gt;
 *         &lt;action&gt;...&lt;/action&gt;&lt;action_title&gt;...&lt;/action_title&gt;&lt;ok_title&gt;...&lt;/ok_title&gt;
 *     &lt;/message&gt;
 * &lt;/messages&gt;&lt;/xml&gt;
 * </pre>
 */
public class MessagesParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + MessagesParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public MessagesParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/messages/message");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            NodeList nodes = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // The attribute map, holding id, sticky, max_views and the other flags, is the
                // base that the child values are merged into.
                HashMap<String, String> values = getAttributes(node);
                // putAll lets a child value replace an attribute of the same name, so a title
                // child would win over a title attribute.
                values.putAll(getChildValues(node, "title", "body", "cancel_title", "action", "action_title", "ok_title"));
                Message message = Message.createFromValues(values);
                if (message != null) {
                    builder.addMessage(message);
                } else {
                    // This is only a warning, so it appears only once internal logging is on.
                    FuseLog.w(TAG, "Could not parse message: " + values);
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse MessagesParser", e);
        }
    }
}
