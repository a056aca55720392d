/*
 * Parses a two-row cart array with fastjson into Cart beans and checks that flags, counts and the
 * nested promotion survive. The first row carries every field, and the second carries only goodsId
 * to show what a bean keeps when the wire says nothing.
 */
package com.solleza.fresh.mall.baen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart rows as the shop server sends them: flags by their wire names, money as fen strings. */
@RunWith(RobolectricTestRunner.class)
public class CartJsonTest {

    @Test
    public void cartRowsKeepSelectionDeletionAndPromotionFromTheWire() {
        // Prices stay strings such as "1990" rather than numbers, and promotions is a nested
        // object parsed into its own bean.
        List<Cart> carts = JSON.parseArray("[{\"goodsId\":7,\"goodsNum\":2,\"selected\":true,\"delete\":false,"
                + "\"totalStock\":5,\"currentPrice\":\"1990\",\"presale\":false,"
                + "\"promotions\":{\"goodsId\":7,\"finalPrice\":\"1500\"}},{\"goodsId\":8}]", Cart.class);

        assertEquals(2, carts.size());
        Cart first = carts.get(0);
        // The wire names "selected" and "delete" land on isSelected and isDelete.
        assertTrue(first.isSelected());
        assertFalse(first.isDelete());
        assertEquals(2, first.getGoodsNum());
        assertEquals("1500", first.getPromotions().getFinalPrice());
        assertFalse(first.getPresale());
        // A row without the flag keeps the bean's own default: presale until told otherwise.
        assertTrue(carts.get(1).getPresale());
    }
}
