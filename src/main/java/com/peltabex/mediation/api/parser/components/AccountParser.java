/*
 * Builds an Account from the attributes of the reply's account element and adds it to the response
 * builder; a reply without that element adds none. The ids, type and error code come straight from
 * the attributes, and an alias is set only when that attribute is present.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.login.Account;
import com.peltabex.mediation.login.AccountType;
import com.peltabex.mediation.util.HashMapCaster;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the account a login answered with.
 *
 * <pre>
 * &lt;xml&gt;&lt;account account_id="..." fuse_id="..." type="5" alias="..." error="0"/&gt;&lt;/xml&gt;
 * </pre>
 */
public class AccountParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + AccountParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public AccountParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/account");
    }

    @Override
    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            // Only the first account element is read, since the expression is evaluated to a
            // single node.
            Node node = (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
            if (node != null) {
                HashMapCaster caster = new HashMapCaster(getAttributes(node));
                // Type and error are read as numbers and mapped through their enums' fromValue.
                Account account = new Account(caster.get("account_id"), caster.get("fuse_id"),
                        AccountType.fromValue(caster.getInt("type")), FuseError.fromValue(caster.getInt("error")));
                if (caster.get("alias") != null) {
                    account.setAlias(caster.get("alias"));
                }
                builder.addAccount(account);
            }
        } catch (XPathExpressionException e) {
            // On an evaluation error nothing is added and the error is logged.
            FuseLog.e(TAG, "Could not parse AccountParser", e);
        }
    }
}
