package com.peltabex.mediation;

/**
 * What the game's listener is told about an in-app purchase offer that was accepted.
 */
public class IAPOfferInfo {
}
