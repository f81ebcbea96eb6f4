/*
 * Reads /xml/bootstrap/ad_config and sends two groups of settings to the builder: auto_load flags
 * through parseAutoLoad, and each vast/cache element through parseVastConfig, which builds a
 * VastCacheConfig. Both helpers only touch the builder for values present in the XML, and either
 * returns early on a null node.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.caching.VastCacheConfig;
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
 * Parser for the ad config: auto load settings and the vast cache config.
 *
 */
public class AdConfigParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + AdConfigParser.class.getSimpleName();

	private XPathExpression xPathExpression;
	
	public AdConfigParser(@NonNull XPath xPath) {
		super(xPath);
	}

	private void parseAutoLoad(Node node, ResponseBuilder builder){
		if(node == null){
			return;
		}
		// Only element and CDATA children are collected, keyed by tag name.
		HashMap<String,String> childValues = getChildValues(node);
		
		String onStart = childValues.get("on_start");
		if(onStart != null){
			// "1" means true and any other present value means false; an absent child leaves the
			// builder's setting untouched.
			builder.setAutoloadOnStart(onStart.equals("1"));
		}
		String onAdClose = childValues.get("on_ad_close");
		if(onAdClose != null){
			builder.setAutoloadOnAdClose(onAdClose.equals("1"));
		}
	}
	
	private void parseVastConfig(Node node, ResponseBuilder builder){
		if(node == null){
			return;
		}
		
		// Each setting stays null unless its element is found, and nulls are passed on unchanged
		// to VastCacheConfig.
		Integer cellNumAds = null;
		Integer wifiNumAds = null;
		Integer size = null;
		Integer ttl = null;
		Float diskPressure = null;
		
		try {
			// An empty cache element skips the walk and still sets a config made entirely of
			// nulls.
			if(node.hasChildNodes()){
				Node cacheItem = node.getFirstChild();
				while (cacheItem != null) {
					if (cacheItem.getNodeType() == Node.ELEMENT_NODE) {
						
						String nodeName = cacheItem.getNodeName();
						
						if (nodeName.equals("num_ads")) {
							Node numAdsItem = cacheItem.getFirstChild();
							// Children of num_ads are matched by name only, so whitespace text
							// nodes just fall through.
							while (numAdsItem != null){
								String numAdsNodeName = numAdsItem.getNodeName();
								if(numAdsNodeName.equals("cell")){
									// Text is parsed as-is; surrounding whitespace such as "\n3\n"
									// makes parseInt throw.
									cellNumAds = Integer.parseInt(numAdsItem.getTextContent());
								} else if (numAdsNodeName.equals("wifi")){
									wifiNumAds = Integer.parseInt(numAdsItem.getTextContent());
								}
								numAdsItem = numAdsItem.getNextSibling();
							}
						} else if (nodeName.equals("size")) {
							size = Integer.parseInt(cacheItem.getTextContent());
						} else if (nodeName.equals("ttl_s")) {
							ttl = Integer.parseInt(cacheItem.getTextContent());
						} else if (nodeName.equals("disk_pressure")) {
							diskPressure = Float.parseFloat(cacheItem.getTextContent());
						}
					}
					// next
					cacheItem = cacheItem.getNextSibling();
				}
			}
			// Reached only if every number parsed; a single NumberFormatException discards the
			// whole cache block, including values read before it.
			builder.setVastCacheConfig(new VastCacheConfig(cellNumAds, wifiNumAds, size, ttl, diskPressure));
		} catch(NumberFormatException nfe){
			// If there is a parsing error, do not consume the data into the VastCacheConfig
		}
	}

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/ad_config");
    }
	
	@Override
	public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
		try {
			Node node = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
			
			if (node != null) {
				NodeList values = node.getChildNodes();
				for (int i=0; i < values.getLength(); i++) {
					Node n = values.item(i);
					
					if(n.getNodeName().equals("auto_load")){
						parseAutoLoad(n, builder);
					} else if(n.getNodeName().equals("vast")){
						NodeList vastChildValues = n.getChildNodes();
						for (int j=0; j < vastChildValues.getLength(); j++) {
							Node vn = vastChildValues.item(j);
							// parseVastConfig runs once per cache element, so several cache
							// elements each set a config in turn.
							if((vn.getNodeName().equals("cache"))){
								parseVastConfig(vn, builder);
							}
						}
					}
				}
			}
		} catch (XPathExpressionException e) {
			FuseLog.e(TAG, "Could not parse AdConfigParser", e);
		}
	}
}
