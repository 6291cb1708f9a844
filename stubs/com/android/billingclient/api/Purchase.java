/*
 * Stand-in for Google Play Billing (not served on Maven Central): only the members this app calls.
 */
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A purchase of one product: a fresh token, its JSON, and a signature made from that JSON
 * (Base64 of its SHA-256).
 */
public class Purchase {
    private final String productId;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String originalJson;
    private final String signature;

    Purchase(String productId) {
        this.productId = productId;
        originalJson = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + purchaseToken
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}";
        try {
            // Play signs the JSON with a private key whose public half the app holds; here the
            // signature is only a SHA-256 digest, so it does not verify against such a key.
            signature = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
