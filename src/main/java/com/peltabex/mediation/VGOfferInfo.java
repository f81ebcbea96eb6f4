package com.peltabex.mediation;

/**
 * What the game's listener is told about a virtual goods offer that was accepted.
 */
public class VGOfferInfo {
}
