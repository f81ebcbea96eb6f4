package com.peltabex.mediation.api.parser;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.Provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The ResponseParser can parse an XML string into a {@link com.peltabex.mediation.api.Response}
 * object by running each registered {@link Component} over the parsed document.
 */
public class ResponseParser {
	
	private static final String TAG = ResponseParser.class.getSimpleName();

	/** List of response parsers (Components) that the ResponseParser will use to create Response objects. */
	@NonNull
	private Set<Component> parserComponents;

    @NonNull
    private final DocumentBuilder documentBuilder;

    @NonNull
    private final Provider<ResponseBuilder> responseBuilderProvider;

	/**
	 * Construct and configure a new response parser.
	 * 
	 * @param documentBuilder
	 * 		The builder used to parse the XML string.
	 * @param responseBuilderProvider
	 * 		A provider of ResponseBuilder objects.
	 */
	public ResponseParser(@NonNull DocumentBuilder documentBuilder, @NonNull Provider<ResponseBuilder> responseBuilderProvider) {
		this.documentBuilder = documentBuilder;
		this.responseBuilderProvider = responseBuilderProvider;
		// A HashSet keeps one instance per component and runs them in no fixed order, so no
		// component may rely on another having run first.
		this.parserComponents = new HashSet<ResponseParser.Component>();
	}

	/**
	 * Add a {@link Component} to the response parser.
	 * 
	 * @param component
	 */
	void addComponent(@NonNull Component component) {
		// Adding a component already in the set has no effect, so it runs once per response.
		parserComponents.add(component);
	}
	
	/**
	 * Each element goes through addComponent; a null array throws before any are added.
	 */
	public void addComponents(Component[] components) {
		for (Component component : components) {
			addComponent(component);
		}
	}

    @NonNull
    Document createDocument(@NonNull final String data) throws SAXException, IOException {
        // The string is encoded as UTF-8 bytes so the parser reads the same characters it was
        // given, whatever the platform default charset is.
        return documentBuilder.parse(new ByteArrayInputStream(data.getBytes("UTF-8")));
    }

    /**
	 * Parse the XML response.
	 * 
	 * @param data
	 * 		The XML response from the server.
	 * @return
	 * 		A Response object.
	 */
    @NonNull
    public Response parseResponse(@NonNull final String data) throws ResponseParsingException {
        // Wall-clock milliseconds are used only for the timing logs below.
        final long startTime = new Date().getTime();
		FuseLog.v(TAG, "Parsing response");

		// A fresh builder per call, so each response is assembled independently of earlier parses.
		final ResponseBuilder builder = responseBuilderProvider.get();

        final Document document;

        try {
            document = createDocument(data);
        } catch (SAXException | IOException e) {
            // Only malformed input or a read failure stops the whole parse; the raw data travels
            // with the exception for logging by the caller.
            throw new ResponseParsingException(data, e);
        }

		// Every component sees the same document and builder, so a later component can overwrite
		// values an earlier one set.
		for (Component c : parserComponents) {
			long componentStartTime = new Date().getTime();
			try {
				c.parse(document, builder);
			} catch (Exception e) {
				FuseLog.e(TAG, "Parser Component failed due to error: " + c.getClass().getSimpleName(), e);
			}
			
			long componentDuration = new Date().getTime() - componentStartTime;
			FuseLog.v(TAG, " - " + c.getClass().getSimpleName() + " | " + componentDuration + "ms");
		}

		long duration = new Date().getTime() - startTime;
		FuseLog.d(TAG, "Parsed response in " + duration + "ms");
		
		// The response is built even when every component failed, so it may hold only builder
		// defaults.
		return builder.createResponse();
	}

    /**
	 * Base class for response parser components. Calls {@link #compileExpressions()}
	 * as part of the constructor.
	 * Base class also provides methods to grab attributes and elements from a parent {@link Node}.
	 */
	public static abstract class Component {

		@NonNull
        protected final XPath mXPath;
		
		private final boolean mIsValid;

		/**
		 * compileExpressions runs before subclass field initialisers and constructor bodies, so
		 * subclasses must not rely on their own initialised fields inside it.
		 */
		public Component(XPath xPath) {
			mXPath = xPath;
			try {
				compileExpressions();
			} catch (XPathExpressionException e) {
				// A compile failure is only logged, leaving the subclass expression fields null;
				// parse would then throw and be caught by parseResponse.
				FuseLog.e(TAG, "Could not create parser component", e);
			}
			// The flag is set to true whether or not compilation succeeded.
			mIsValid = true;
		}
		
		protected abstract void compileExpressions() throws XPathExpressionException;

		public abstract void parse(@NonNull Document doc, @NonNull ResponseBuilder builder);
		
		/**
		 * Get a map of attribute names and values from a {@link Node} object.
		 * 
		 * @param node
		 * 		The node object.
		 * @return
		 * 		A HashMap containing the names and values of attributes for the node.
		 */
		@NonNull
        public HashMap<String,String> getAttributes(@NonNull Node node) {
			// Assumes an element node; for node types without attributes this returns null and the
			// loop throws.
			NamedNodeMap attributes = node.getAttributes();
			HashMap<String,String> valueMap = new HashMap<String,String>();

			for (int i=0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				// Attribute order from NamedNodeMap is unspecified, but names are unique per
				// element so no value is lost.
				valueMap.put(attribute.getNodeName(), attribute.getTextContent());
			}

			return valueMap;
		}
		
		/**
		 * Get a map of child element names and values from a parent {@link Node} object.
		 * 
		 * @param parent
		 * 		The parent Node object.
		 * @return
		 * 		A HashMap containing the names and values of child elements for the parent.
		 */
        @NonNull
        public HashMap<String,String> getChildValues(@NonNull Node parent) {
			HashMap<String,String> valueMap = new HashMap<String,String>();

			// Only direct children are read; nested elements contribute their whole concatenated
			// text as one value.
			if (parent.hasChildNodes()) {
				NodeList children = parent.getChildNodes();
				for (int i=0; i < children.getLength(); i++) {
					Node node = children.item(i);
					
					// Handle element and CDATA nodes
					if (node.getNodeType() == Node.ELEMENT_NODE
							|| node.getNodeType() == Node.CDATA_SECTION_NODE) {
						String value = node.getTextContent();
						// A repeated child name keeps only the last occurrence's value.
						valueMap.put(node.getNodeName(), value);
					}
				}
			}

			return valueMap;
		}
		
		/**
		 * Get a map of child element names and values from a parent {@link Node} object.
		 * 
		 * @param parent
		 * 		The parent Node object.
		 * @param base64fields
		 * 		A list of element names whose values are base64 encoded.
		 * @return
		 * 		A HashMap containing the names and values of child elements for the parent.
		 */
        @NonNull
        public HashMap<String,String> getChildValues(@NonNull Node parent, String... base64fields) {
			HashMap<String,String> valueMap = new HashMap<String,String>();

			if (parent.hasChildNodes()) {
				NodeList children = parent.getChildNodes();
				for (int i=0; i < children.getLength(); i++) {
					Node node = children.item(i);
					
					// Handle element and CDATA nodes
					if (node.getNodeType() == Node.ELEMENT_NODE
							|| node.getNodeType() == Node.CDATA_SECTION_NODE) {

						String value = node.getTextContent();
						String name = node.getNodeName();
						
						// Check to see if this element should be decoded.
						boolean shouldDecode = false;
						// Names are compared exactly and case-sensitively against the listed
						// fields.
						for (String fieldName : base64fields) {
							if (name.equals(fieldName)) {
								shouldDecode = true;
								break;
							}
						}
						
						if (shouldDecode) {
							boolean encoded = false;
							
							// Base64 decode the value, if necessary.
							HashMap<String,String> attributes = getAttributes(node);
							String encodedValue = attributes.get("encoded");
							// Only the literal attribute value "1" marks a field as encoded; any
							// other value leaves the text as is.
							if (encodedValue != null && encodedValue.equals("1")) {
								encoded = true;
							}
							
							if (encoded) {
								// Decoded bytes are turned into a String with the platform default
								// charset; invalid base64 throws IllegalArgumentException out of
								// this method.
								value = new String(Base64.decode(value, Base64.DEFAULT));
							}
						}
						
						valueMap.put(name, value);
					}
				}
			}

			return valueMap;
		}

		/**
		 * Whether this Component is marked valid. It is set once the constructor has run.
		 * @return
		 * 		The valid flag of this component.
		 */
        public boolean isValid() {
			return mIsValid;
		}
	}

    public static class ResponseParsingException extends Exception {
        public final String data;
        public ResponseParsingException(String data) {
            super("Could not parse XML Response");
            this.data = data;
        }
        public ResponseParsingException(String data, Throwable throwable) {
            super("Could not parse XML Response", throwable);
            this.data = data;
        }
    }

    public static class UnexpectedEndOfDocumentException extends Exception {
        UnexpectedEndOfDocumentException() {
            super("Unexpectedly reached end of document");
        }
    }
}
