package com.peltabex.mediation.data;

import android.support.annotation.Nullable;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.HashMap;

/**
 * An offer the server attaches to an ad zone: type 51 is an in-app purchase offer (a store
 * product at a price), any other a virtual goods offer (an item bought with the game's currency).
 * Its script is the creative that shows it.
 */
public class Offer {
    public final int id;
    public final int adZoneID;
    public final int type;
    @Nullable public final String productId;
    /** The server's price of the product; the offer ad puts the store's localized one here when it has it. */
    @Nullable public String productPrice;
    @Nullable public final String item;
    public final int itemAmount;
    @Nullable public final String currency;
    public final int price;
    @Nullable public final String script;

    /**
     * The constructor checks nothing; every field is stored as given, whatever the type.
     */
    public Offer(int id, int adZoneID, int type, @Nullable String productId, @Nullable String productPrice,
                 @Nullable String item, int itemAmount, @Nullable String currency, int price,
                 @Nullable String script) {
        this.id = id;
        this.adZoneID = adZoneID;
        this.type = type;
        this.productId = productId;
        this.productPrice = productPrice;
        this.item = item;
        this.itemAmount = itemAmount;
        this.currency = currency;
        this.price = price;
        this.script = script;
    }

    /**
     * Missing or malformed numbers read as 0 and missing strings as null, so an entry without "t"
     * becomes type 0, a virtual goods offer.
     */
    public static Offer createFromValues(HashMap<String, String> map) {
        final HashMapCaster caster = new HashMapCaster(map);
        return new Offer(caster.getInt("id"), caster.getInt("zone_id"), caster.getInt("t"),
                caster.get("product_id"), caster.get("product_price"), caster.get("item"), caster.getInt("amount"),
                caster.get("currency"), caster.getInt("price"), caster.get("script"));
    }
}
