/*
 * Reads the single register_iap element of a response and passes its verification result to the
 * builder as a VerifiedPurchase.VerificationResponse. The verified attribute is read as an int and
 * the two transaction ids as strings. When the element is absent nothing is set on the builder,
 * and an XPath failure is only logged.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.HashMapCaster;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the server's verification of a registered in-app purchase.
 *
 * <pre>
 * &lt;xml&gt;&lt;register_iap verified="0" transaction_id="..." original_transaction_id="..."/&gt;&lt;/xml&gt;
 * </pre>
 */
public class RegisterIapParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + RegisterIapParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public RegisterIapParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/register_iap");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            // Evaluating as NODE yields the first matching element or null, so any second
            // register_iap element is ignored.
            Node node = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
            if (node != null) {
                HashMapCaster caster = new HashMapCaster(getAttributes(node));
                String transactionId = caster.get("transaction_id");
                String originalTransactionId = caster.get("original_transaction_id");
                // Missing transaction ids become empty strings rather than null, so the response
                // always carries two non-null ids; for example, verified="1" with no
                // original_transaction_id gives an original id of "".
                builder.setPurchaseVerification(new VerifiedPurchase.VerificationResponse(caster.getInt("verified"),
                        transactionId != null ? transactionId : "",
                        originalTransactionId != null ? originalTransactionId : ""));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse RegisterIapParser", e);
        }
    }
}
