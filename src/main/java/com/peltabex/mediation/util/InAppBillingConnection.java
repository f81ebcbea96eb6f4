package com.peltabex.mediation.util;

/**
 * The connection to the store's billing service, handed to the ad wrappers that show store prices
 * (LocalizedPrice). Its members come with the purchase work that uses them.
 */
public class InAppBillingConnection {
}
