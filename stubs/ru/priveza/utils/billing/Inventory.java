// Billing stand-in (the in-app billing service is not rebuilt): what the store says the user
// owns. The stand-in's store owns nothing, so it is always empty.
package ru.priveza.utils.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
