/*
 * Reads the ad provider list: an optional global_to timeout on the ad_providers element, then one
 * AdAdapterConfig per p element, built from the element's attributes and a name-to-value map of
 * its ids/id children. Each config is added to the builder in document order.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public class AdProviderParser extends ResponseParser.Component {

	private static final String TAG = "ResponseParser.Component." + AdProviderParser.class.getSimpleName();

	private XPathExpression idsXPathExpression;
	/**
	 * Like the other expression fields, set by compileExpressions during the superclass
	 * constructor, so none has an initializer.
	 */
	private XPathExpression xPathExpression;
    private XPathExpression globalTimeoutXPathExpression;

    private XPathExpression autoloadOnStartXPathExpression;
	private XPathExpression autoloadOnAdCloseXPathExpression;
	
	public AdProviderParser(@NonNull XPath xPath) {
		super(xPath);
	}
	/**
	 * get a map of an AdProvider's ids.
	 * 
	 * @param idNodes the XML nodelist of id elements
	 * @return a map of each id's name attribute to its trimmed text
	 */
	private HashMap<String, String> getIdMap(NodeList idNodes) {
		// Ids lacking a name attribute, or with an empty name or text, are skipped; duplicate
		// names keep the last value.
		HashMap<String, String> map = new HashMap<String, String>();
		Node item;
		for (int i = 0; i < idNodes.getLength(); i++) {
			item = idNodes.item(i);
			NamedNodeMap attributes = item.getAttributes();
			if (attributes != null) {
                Node nameItem = attributes.getNamedItem("name");
				if (nameItem != null) {
					String key = nameItem.getTextContent();
                    if (!StringUtil.isNullOrEmpty(key)) {
                        String value = item.getTextContent();
                        if (!StringUtil.isNullOrEmpty(value)) {
                            map.put(key, value.trim());
                        }
                    }
				}
			}
		}
		return map;
	}

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // The leading // matches ad_providers anywhere in the document, not just under /xml.
        xPathExpression = mXPath.compile("//ad_providers/p");
        // Relative path, evaluated below with each p element as context, so it finds only that
        // provider's ids.
        idsXPathExpression = mXPath.compile("ids/id");
        globalTimeoutXPathExpression = mXPath.compile("string(//ad_providers/@global_to)");
    }

    @Override
	public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            String timeoutStr = (String)globalTimeoutXPathExpression.evaluate(doc, XPathConstants.STRING);
            if (timeoutStr != null) {
                try {
                    // A missing or non-numeric global_to makes parseInt throw; the timeout is then
                    // left unset and provider parsing continues.
                    int globalTimeout = Integer.parseInt(timeoutStr);
                    builder.setGlobalProviderTimeout(globalTimeout);
                } catch (NumberFormatException e) {
                    // Ignore a missing or invalid timeout.
                }
            }

			NodeList nodeList = (NodeList)xPathExpression.evaluate(doc, XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node n = nodeList.item(i);
				// For example <p><ids><id name="app">  42 </id></ids></p> gives an idMap of
				// {app=42}.
				NodeList idsNodeList = (NodeList)idsXPathExpression.evaluate(n, XPathConstants.NODESET);
				HashMap<String, String> idMap = getIdMap(idsNodeList);
				// An exception from createFromValues is not caught here, so it stops the remaining
				// providers.
				HashMap<String, String> providerMap = getAttributes(n);
				AdAdapterConfig config = AdAdapterConfig.createFromValues(providerMap, idMap);
				builder.addAdAdapterConfigs(config);
			}
		} catch (XPathExpressionException e) {
			FuseLog.e(TAG, "Could not parse ZoneConfigParser", e);
		}
	}

}
