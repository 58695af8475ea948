package com.fenlerel.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app store and the card payment service, which are not rebuilt. It holds the
 * product catalogue (ids and prices), answers every purchase and card payment unpaid and every
 * inventory query with nothing owned. The app's billing classes ask the store through current.
 */
public class AppStore {
    public static AppStore current = new AppStore();

    private final Map<String, String> catalogue = new HashMap<String, String>();

    public AppStore() {
        catalogue.put("dictionary.full", "$9.99");
        catalogue.put("dictionary.full.offer", "$4.99");
        catalogue.put("dictionary.yearly20", "$19.99");
        catalogue.put("dictionary.yearly20.offer", "$9.99");
        catalogue.put("dictionary.yearly", "$14.99");
        catalogue.put("dictionary.yearly.offer", "$7.49");
        catalogue.put("dictionary.quarterly", "$5.99");
        catalogue.put("dictionary.quarterly.offer", "$2.99");
        catalogue.put("dictionary.monthly", "$2.99");
        catalogue.put("dictionary.monthly.offer", "$1.49");
    }

    /** The price of a product of the catalogue, null for an unknown product. */
    public String getPrice(String productId) {
        return catalogue.get(productId);
    }

    /** Whether the purchase of the product was paid. */
    public boolean purchase(String productId) {
        return false;
    }

    /** The ids of the products the user owns. */
    public List<String> getOwnedProducts() {
        return new ArrayList<String>();
    }

    /** The transaction id of a paid card payment, null when it is declined. */
    public String payByCard() {
        return null;
    }
}
