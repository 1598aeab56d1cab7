/*
 * Holds a price index payload as a mutable bean: a Time, a disclaimer string and an untyped bpi
 * value, each set and read through plain accessors. The static strings name a default currency and
 * four key names, but nothing in this class reads them itself.
 */
package com.milevel.bitcointools.pojo;

public class BitcoinPriceIndex {

    public static String BPI_DEFAULT_CURRENCY = "USD";
    public static String BPI_CODE = "code";
    public static String BPI_RATE = "rate";
    public static String BPI_DESC = "description";
    public static String BPI_RATE_FLOAT = "rate_float";

    private Time time;
    private String disclaimer;
    /**
     * Declared as Object, so any structure stored here passes through unchecked and callers must
     * cast it before use.
     */
    private Object bpi;


    public BitcoinPriceIndex() {
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public Object getBpi() {
        return bpi;
    }

    public void setBpi(Object bpi) {
        this.bpi = bpi;
    }

    @Override
    public String toString() {
        return "BitcoinPriceIndex{" +
                "time=" + time +
                ", disclaimer='" + disclaimer + '\'' +
                ", bpi=" + bpi +
                '}';
    }


}
