/*
 * Holds a country code and a dial prefix as static strings, which callers read through the
 * instance getters or through the nested Companion's static methods. The static initializer builds
 * the one instance. Its constructor publishes itself in instance and rewrites both fields with
 * their initial values.
 */
package com.solleza.fresh.mall.common.api;

public final class CountryInfo {


    private static String countryCode = "86";
    private static String dialPrefix = "1";
    public static CountryInfo instance = null;

    static {
        new CountryInfo();
    }

    public final String getCountryCode() {
        return countryCode;
    }

    public final String getDialPrefix() {
        return dialPrefix;
    }

    /**
     * The same values, for callers that reach them as CountryInfo.Companion.
     */
    public static final class Companion {
        public static String countryCode() {
            return countryCode;
        }

        public static String dialPrefix() {
            return dialPrefix;
        }
    }

    private CountryInfo() {
        this.instance = this;
        this.countryCode = "86";
        this.dialPrefix = "1";
    }

}
