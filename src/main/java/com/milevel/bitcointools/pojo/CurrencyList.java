/*
 * Wraps a list of Currency objects with a chainable setter and derives the list of their country
 * values.
 */
package com.milevel.bitcointools.pojo;

import java.util.ArrayList;
import java.util.List;

public class CurrencyList {

    private List<Currency> currencies;

    public CurrencyList() {
    }

    public List<Currency> getCurrencies() {
        return currencies;
    }

    /**
     * Returns this so calls can be chained, and it keeps the given list itself, so later changes
     * to that list show through.
     */
    public CurrencyList setCurrencies(List<Currency> currencies) {
        this.currencies = currencies;
        return this;
    }

    /**
     * Builds a new list on each call. A null currency list gives an empty result, and the names
     * keep the input order, duplicates included.
     */
    public List<String> getCurrencyNames() {
        List<String> currencyNames = new ArrayList<>();
        if (currencies != null) {
            for (Currency currency : currencies) {
                currencyNames.add(currency.getCountry());
            }
        }
        return currencyNames;
    }

    @Override
    public String toString() {
        return "CurrencyList{" +
                "currencies=" + currencies +
                '}';
    }
}
