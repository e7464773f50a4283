// Billing stand-in (the in-app billing service is not rebuilt): what the store says the user
// owns. The stand-in's store owns nothing, so it is always empty.
package ru.priveza.utils.billing;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
