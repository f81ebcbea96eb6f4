/*
 * Reads the /xml/friends_list element and either records an error for the GET_FRIENDS_LIST action
 * or, when its error attribute is 0, adds a Player for each well-formed friend child. If the list
 * has no element children the builder is told there are no friends.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.login.AccountType;
import com.peltabex.mediation.player.Player;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for the friends list attribute. 
 * 
 * See response example below.
 * 
 * <pre class="prettyprint">
 * 
 * &lt;xml&gt;
 * 	&lt;friends_list error="0"&gt;
		&lt;friend fuse_id="..." type="3" pending="0" alias="..." account_id="..."/&gt;
	&lt;/friends_list&gt;
 * &lt;/xml&gt;
 * 
 * </pre>
 * 
 */
public class FriendsParser extends ResponseParser.Component{
	
	private static final String TAG = "ResponseParser.Component." + FriendsParser.class.getSimpleName();
	
	private XPathExpression xPathExpression;
	
	public FriendsParser(@NonNull XPath xPath) {
		super(xPath);
	}
	
	private void parseFriendNode(@NonNull ResponseBuilder builder, @NonNull Node node){
		HashMap<String,String> attributes = getAttributes(node);
		
		String alias = attributes.get("alias");
		String fuseId = attributes.get("fuse_id");
		String typeValue = attributes.get("type");
		String pendingValue = attributes.get("pending");
		// A non-numeric type makes parseInt throw out of parse and skips the remaining friends; a
		// missing type gives null and is rejected below.
		AccountType type = typeValue != null ? AccountType.fromValue(Integer.parseInt(typeValue)) : null;
		// Only "1" marks the friend pending; "0" or anything else is false.
		boolean pending = "1".equals(pendingValue);
		String id = attributes.get("account_id");
		
		// All five attributes must be present; a friend missing account_id, for example, is logged
		// as a warning and not added.
		if(alias != null && fuseId != null && type != null && id != null && pendingValue != null){
			builder.addFriend(new Player(fuseId, alias, type, id, 0, pending));
		} else {
			FuseLog.w(TAG, "Could not parse friend: " + attributes);
		}
	}

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/friends_list");
    }
	
	@Override
	public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
		try {
			// With XPathConstants.NODE only the first friends_list is read; if there is none, the
			// method does nothing.
			Node node = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
			
			if (node != null) {
				// A missing error attribute makes parseInt throw, so nothing from the list is
				// recorded.
				int error = Integer.parseInt(getAttributes(node).get("error"));
				if(error == 0){
					// Add players for each friend node.
					NodeList friendList = node.getChildNodes();
					int numFriends = 0;
					
					for (int i=0; i < friendList.getLength(); i++) {
						Node n = friendList.item(i);
						
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							parseFriendNode(builder, n);
							// Counted even when parseFriendNode rejects the friend, so a list of
							// only malformed friends does not call setNoFriends.
							numFriends ++;
						}
					}
					
					if(numFriends == 0){
						builder.setNoFriends();
					}
				} else {
					FuseError fuseError = FuseError.fromValue(error);
					builder.addError(ActionType.GET_FRIENDS_LIST, fuseError);
				}
			}
		} catch (XPathExpressionException e) {
			FuseLog.e(TAG, "Could not parse FriendsParser", e);
		}
	}

}
