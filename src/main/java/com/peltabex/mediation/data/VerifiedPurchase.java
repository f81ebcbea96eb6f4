/*
 * Holds the details of one in-app purchase and a nested verification response. toJSONString nests
 * the six purchase fields under a "VerifiedPurchase" key and falls back to a fixed placeholder
 * string if JSONStringer throws. All fields are public and mutable, so a caller can change them
 * after construction.
 */
package com.peltabex.mediation.data;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONStringer;

/** Data object containing IAP information */
public class VerifiedPurchase {

	/**
	 * Static nested holder, so it can be created without a VerifiedPurchase. Nothing in this file
	 * links its values to the outer purchase fields.
	 */
	public static class VerificationResponse {
        // Verification
        public int verified;
        @NonNull
        public String transactionId;
        @NonNull
        public String originalTransactionId;

		public VerificationResponse(final int verified, @NonNull final String transactionId,
                                    @NonNull final String originalTransactionId) {
			this.verified = verified;
			this.transactionId = transactionId;
			this.originalTransactionId = originalTransactionId;
		}

		@Override
		public String toString() {
			return "VerificationResponse [verified=" + verified + ", transactionId=" + transactionId
					+ ", originalTransactionId=" + originalTransactionId + "]";
		}

	}

    @NonNull
    public String purchaseState;
    @NonNull
    public String purchaseToken;
    @NonNull
    public String productId;
    @NonNull
    public String orderId;
    public long purchaseTime;
    @NonNull
    public String developerPayload;

    public VerifiedPurchase(
            @NonNull final String purchaseState,
            @NonNull final String purchaseToken,
            @NonNull final String productId,
            @NonNull final String orderId,
            final long purchaseTime,
            @NonNull final String developerPayload
    ) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String toJSONString() {
        // Fallback returned only when the builder throws: a JSON object with the same outer key
        // and an empty string as its value.
        String res = "{ \"VerifiedPurchase\" : \"\" }";

        try {
            // Produces output shaped like
            // {"VerifiedPurchase":{"purchaseState":"...","purchaseTime":123,...}}, with keys in
            // constructor order; purchaseTime is written as a JSON number and the other fields as
            // strings.
            res = new JSONStringer()
                    .object()
                    .key("VerifiedPurchase")
                    .object()
                    .key("purchaseState").value(this.purchaseState)
                    .key("purchaseToken").value(this.purchaseToken)
                    .key("productId").value(this.productId)
                    .key("orderId").value(this.orderId)
                    .key("purchaseTime").value(this.purchaseTime)
                    .key("developerPayload").value(this.developerPayload)
                    .endObject()
                    .endObject()
                    .toString();
        } catch (final JSONException e) {
            // Fail silently
        }

        return res;
    }

    @Override
    public String toString() {
        // Fields are printed in constructor order, without quoting.
        return "VerifiedPurchase ["
                + "purchaseState=" + this.purchaseState + ", "
                + "purchaseToken=" + this.purchaseToken + ", "
                + "productId=" + this.productId + ", "
                + "orderId=" + this.orderId + ", "
                + "purchaseTime=" + this.purchaseTime + ", "
                + "developerPayload=" + this.developerPayload + "]";
    }

}
