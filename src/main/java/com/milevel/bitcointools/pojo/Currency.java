/*
 * Read-only holder of a currency code and a country; no code here assigns either field.
 */
package com.milevel.bitcointools.pojo;

public class Currency {

    private String currency;
    private String country;

    public String getCurrency() {
        return currency;
    }

    public String getCountry() {
        return country;
    }
}
