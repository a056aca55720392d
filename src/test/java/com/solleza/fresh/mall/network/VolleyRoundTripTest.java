package com.solleza.fresh.mall.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.baen.SearchGoodsItem;
import com.solleza.fresh.mall.baen.SearchResult;
import com.solleza.fresh.mall.goods.GoodsSearchApi;
import org.junit.Test;

/** One request through the app's own VolleyClient (query + JSON body) to the shop server stand-in and back. */
public class VolleyRoundTripTest extends AppTestSupport {

    @Test
    public void keywordSearchTravelsThroughVolleyAndComesBackAsBeans() {
        SearchResult[] result = new SearchResult[1];
        String[] failure = new String[1];
        new GoodsSearchApi().searchGoods("三文鱼", 0, 1, 0, new ModelCallback<SearchResult>() {
            @Override public void onSuccess(SearchResult r) { result[0] = r; }
            @Override public void onFailure(String message) { failure[0] = message; }
        });
        waitUntil(() -> result[0] != null || failure[0] != null);

        assertNull(failure[0]);
        assertFalse(result[0].getList().isEmpty());
        for (SearchGoodsItem item : result[0].getList()) {
            assertTrue(item.getTemplateName(), item.getTemplateName().contains("三文鱼"));
            assertTrue(item.getPromotionPrice().matches("\\d+"));
        }
    }
}
