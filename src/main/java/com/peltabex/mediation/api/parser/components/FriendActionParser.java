/*
 * Checks every /xml/friend_action element and records on the builder an error for each one whose
 * error code is not FuseError.NONE, together with its fuse_id and action_id. Elements reporting no
 * error add nothing.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;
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
 * Parser for the friend_action elements.
 * 
 * See example response below:
 * 
 * <pre class="prettyprint">
 * 
		&lt;xml&gt;
			&lt;friend_action fuse_id="..." action_id="..." error="0"/&gt;
		&lt;/xml&gt;
 * 
 * </pre>
 * 
 */
public class FriendActionParser extends ResponseParser.Component {

	private static final String TAG = "ResponseParser.Component." + FriendActionParser.class.getSimpleName();

	/**
	 * Assigned by compileExpressions during the superclass constructor, hence no initializer.
	 */
	private XPathExpression xPathExpression;

	public FriendActionParser(@NonNull XPath xPath) {
		super(xPath);
	}

	@Override
	protected void compileExpressions() throws XPathExpressionException {
		xPathExpression = mXPath.compile("/xml/friend_action");
	}

	@Override
	public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
		try {
			// Node-set evaluation returns an empty list when no element matches, so the loop then
			// does nothing.
			NodeList nodes = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
			for (int i=0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				HashMap<String,String> attributes = getAttributes(node);
				
				// A missing or non-numeric error attribute makes parseInt throw out of parse, so
				// the remaining friend_action elements are not examined.
				FuseError error = FuseError.fromValue(Integer.parseInt(attributes.get("error")));
				if(error != FuseError.NONE){
					// Missing fuse_id or action_id attributes are passed on as null.
					builder.addFriendActionError(attributes.get("fuse_id"), attributes.get("action_id"), error);
				}
			}
		} catch (XPathExpressionException e) {
			FuseLog.e(TAG, "Could not parse FriendActionParser", e);
		}
	}

}
