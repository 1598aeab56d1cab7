/*
 * Read-only holder of an "updated" time string; no code here assigns it.
 */
package com.milevel.bitcointools.pojo;

public class Time {

    private String updated;

    public String getUpdated() {
        return updated;
    }
}
