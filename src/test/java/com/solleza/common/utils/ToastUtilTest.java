/*
 * Pins ToastUtil's money helpers, which take and give strings of whole fen, and its MD5 digest, as
 * plain JUnit tests with no Android runtime.
 */
package com.solleza.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Money strings (integer fen) as the screens show and sum them, and the MD5 that signs requests. */
public class ToastUtilTest {

    @Test
    public void formatPriceShowsFenAsYuanWithTwoDecimals() {
        assertEquals("19.90", ToastUtil.formatPrice("1990"));
        // Amounts under 100 fen keep a leading zero, so 5 fen reads 0.05. Null and empty input
        // both read 0.00 rather than throwing.
        assertEquals("0.05", ToastUtil.formatPrice("5"));
        assertEquals("-12.00", ToastUtil.formatPrice("-1200"));
        assertEquals("0.00", ToastUtil.formatPrice(null));
        assertEquals("0.00", ToastUtil.formatPrice(""));
    }

    @Test
    public void addAndMultiplyKeepWholeFen() {
        assertEquals("2000", ToastUtil.add("1990", "10"));
        assertEquals("1990", ToastUtil.add("0", "1990"));
        assertEquals("5970", ToastUtil.multiply("3", "1990"));
        // A currency rate gives a fraction of a fen, rounded half up.
        assertEquals("167", ToastUtil.multiply("333", "0.5"));
    }

    @Test
    public void md5IsLowercaseHexOfUtf8() {
        // Empty input still hashes. The second case holds non-ASCII text, so it fixes both the
        // UTF-8 encoding and the lowercase hex.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ToastUtil.getMd5(""));
        assertEquals("608bd0ea4f301ae5454a1188359c2645", ToastUtil.getMd5("签名abc"));
    }
}
