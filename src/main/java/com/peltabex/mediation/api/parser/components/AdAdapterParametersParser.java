/*
 * Turns each /xml/ads/ad element into an AdAdapterParameters object and adds it to the builder.
 * Per ad, three maps are filled: the ad's attributes plus its plain element children (profile),
 * the beacons keyed by their type attribute (params), and an endcard script (scriptParams). A
 * failure on one ad is counted and logged after the loop, so the other ads are still added.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.AdAdapterParameters;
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
 * This parser parses the ad parameters from a response XML and create a list of {@link AdAdapterParameters} objects.
 */
public class AdAdapterParametersParser extends ResponseParser.Component {

	private static final String TAG = "ResponseParser.Component." + AdAdapterParametersParser.class.getSimpleName();

	/**
	 * Left without an initializer because compileExpressions sets it from inside the superclass
	 * constructor.
	 */
	private XPathExpression xPathExpression;
	
	public AdAdapterParametersParser(@NonNull XPath xPath) {
		super(xPath);
	}
	
	@Override
	protected void compileExpressions() throws XPathExpressionException {
		xPathExpression = mXPath.compile("/xml/ads/ad");
	}
	
	@Override
	public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
		try {
			NodeList ads = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
			// Counts ads whose handling threw, such as on bad Base64 text or an exception from
			// createFromValues; each such ad is skipped.
			int exceptions = 0;
			for (int i=0; i < ads.getLength(); i++) {
				try {
					Node node = ads.item(i);
				
					HashMap<String,String> profile = getAttributes(node);
					HashMap<String,String> params = new HashMap<String,String>();
					// currently only handles a single script
					HashMap<String,String> scriptParams = new HashMap<String,String>();
					
					NodeList values = node.getChildNodes();
					for (int j=0; j < values.getLength(); j++) {
						Node n = values.item(j);
						
						// Text nodes report "#text", so they match neither named branch and are
						// dropped by the element-type check below.
						String nodeName = n.getNodeName();
						
						if (nodeName.equals("beacons")) {
							NodeList beaconValues = n.getChildNodes();
							for (int k=0; k < beaconValues.getLength(); k++) {
								Node beacon = beaconValues.item(k);
								
								if (beacon.getNodeType() == Node.ELEMENT_NODE) {
									HashMap<String,String> attrs = getAttributes(beacon);
									String beaconName = attrs.get("type");
									String beaconValue = beacon.getTextContent().trim();
									
									// Beacons sharing a type overwrite each other, the last one
									// winning.
									params.put(beaconName, beaconValue);
								}
							}
						} else if (nodeName.equals("endcard")) {
							NodeList endcardValues = n.getChildNodes();
							for (int k=0; k < endcardValues.getLength(); k++) {
								Node endcard = endcardValues.item(k);
								
								// Only children named script are kept; with several, the last
								// one's value is stored under "script".
								if (endcard.getNodeName().equals("script")) {
									String value = endcard.getTextContent().trim();

									String encoded = getAttributes(endcard).get("encoded");
									boolean isEncoded = false;
									if (encoded != null && encoded.equals("1")) {
										isEncoded = true;
									}
									
									if (isEncoded) {
										// Here the text is trimmed before decoding, while a
										// top-level script is decoded first and trimmed
										// afterwards.
										value = new String(Base64.decode(value, Base64.DEFAULT));
									}
									
									// put the script
									scriptParams.put("script", value);
								}
							}
						} else if (n.getNodeType() == Node.ELEMENT_NODE) {
							String value = n.getTextContent();
							// check if needs to be decoded
							if (nodeName.equals("script")) {
								String encoded = getAttributes(n).get("encoded");
								boolean isEncoded = false;
								if (encoded != null && encoded.equals("1")) {
									isEncoded = true;
								}
								
								if (isEncoded) {
									value = new String(Base64.decode(value, Base64.DEFAULT));
								}
							}
							// Written after getAttributes, so a child element overrides an
							// attribute of the same name; an ad with attribute x="a" and child
							// <x>b</x> ends with x=b.
							profile.put(nodeName, value.trim());
						}
					}
					
					AdAdapterParameters adapterArgs = AdAdapterParameters.createFromValues(profile, params, scriptParams);
					builder.addAdAdapterParameters(adapterArgs);
				} catch (Exception exception) {
					exceptions ++;
				}
			}
			
			if(exceptions > 0){
				FuseLog.e(TAG, "Failed to parse " + String.valueOf(exceptions) + "<ad> elements");
			}
		} catch(XPathExpressionException e){
			FuseLog.e(TAG, "Could not parse AdAdapterParametersParser", e);
		}

	}

}
