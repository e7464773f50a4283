// Billing stand-in (the in-app billing service is not rebuilt): one purchase as the store reports it, with what ApiMgr.confirmPurchase sends.
package ru.priveza.utils.billing;

public class Purchase {

    private final String sku;
    private final String orderId;
    private final String token;
    private final String developerPayload;
    private final String originalJson;
    private final String signature;

    /**
     * The real one parses these from the store's JSON; here they are passed apart, unchecked
     * against originalJson.
     */
    public Purchase(String sku, String orderId, String token, String developerPayload,
                    String originalJson, String signature) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.developerPayload = developerPayload;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", orderId=" + orderId + "}";
    }
}
