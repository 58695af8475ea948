/*
 * Immutable holder of one product's price text, as the store gave it.
 */
package com.fenlerel.billing;

public class ProductInfo {
    private final String price;

    public ProductInfo(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
