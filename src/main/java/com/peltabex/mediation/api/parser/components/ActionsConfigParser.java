/*
 * Reads the /xml/actions element and passes its comma-separated "rta" attribute to the builder as
 * an int array, then adds each element child as an action id with an enabled flag.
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

public class ActionsConfigParser extends ResponseParser.Component {

	private static final String TAG = "ResponseParser.Component." + DNSParser.class.getSimpleName();

	/**
	 * No initializer: compileExpressions assigns this during the superclass constructor, and an
	 * initializer would run later and overwrite it.
	 */
	private XPathExpression xPathExpression;
	
	public ActionsConfigParser(@NonNull XPath xPath) {
		super(xPath);
	}

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/actions");
    }
	
	@Override
	public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
		try {
			Node node = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
			
			if (node != null) {
				// Set the RTA actions to perform.
				String rta = getAttributes(node).get("rta");
				if (rta != null) {
					// For example "3,12" yields {3, 12}; parts are not trimmed, so "3, 12" makes
					// parseInt throw out of parse, since only XPathExpressionException is caught
					// here.
					String[] split = rta.split(",");
					int[] vals = new int[split.length];
					for (int i=0; i < vals.length; i++) {
						vals[i] = Integer.parseInt(split[i]);
					}
					builder.setRTAActions(vals);
				}
				
				// Add each action with its enabled flag.
				NodeList actions = node.getChildNodes();
				for (int i=0; i < actions.getLength(); i++) {
					Node n = actions.item(i);
					
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						HashMap<String,String> actAttrs = getAttributes(n);
						
						// Only the exact value "1" enables an action; a missing enabled or id
						// attribute throws and skips the remaining actions.
						boolean enabled = actAttrs.get("enabled").equals("1");
						builder.addAction(Integer.parseInt(actAttrs.get("id")), enabled);
					}
				}
			}
		} catch (XPathExpressionException e) {
			FuseLog.e(TAG, "Could not parse DNSParser", e);
		}

	}

}
