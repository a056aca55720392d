/*
 * Runs GoodsSearchApi calls through the app's real network stack and checks what comes back. Each
 * test gives the API a callback that stores the outcome where the test can read it. It then polls
 * with waitUntil until success or failure has arrived, and only then asserts on the beans.
 */
package com.solleza.fresh.mall.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.baen.SearchGoodsItem;
import com.solleza.fresh.mall.baen.SearchResult;
import com.solleza.fresh.mall.baen.TemplateSearchKey;
import com.solleza.fresh.mall.goods.GoodsSearchApi;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** One request through the app's own VolleyClient (query + JSON body) to the shop server stand-in and back. */
public class VolleyRoundTripTest extends AppTestSupport {

    @Test
    public void keywordSearchTravelsThroughVolleyAndComesBackAsBeans() {
        // One-element arrays let the anonymous callback write results that the test then reads,
        // since captured locals must stay effectively final.
        SearchResult[] result = new SearchResult[1];
        String[] failure = new String[1];
        new GoodsSearchApi().searchGoods("三文鱼", 0, 1, 0, new ModelCallback<SearchResult>() {
            @Override public void onSuccess(SearchResult r) { result[0] = r; }
            @Override public void onFailure(String message) { failure[0] = message; }
        });
        // Waits for either outcome, so a failure ends the wait at once and is reported by the
        // assertNull below rather than by a timeout.
        waitUntil(() -> result[0] != null || failure[0] != null);

        assertNull(failure[0]);
        assertFalse(result[0].getList().isEmpty());
        for (SearchGoodsItem item : result[0].getList()) {
            assertTrue(item.getTemplateName(), item.getTemplateName().contains("三文鱼"));
            // Each promotion price comes back as a string of digits only, with no decimal point or
            // currency sign.
            assertTrue(item.getPromotionPrice().matches("\\d+"));
        }
    }

    /** A typed key reaches the server whole: "鸡蛋&牛奶" is one key that no goods holds, not "鸡蛋". */
    @Test
    public void suggestionKeyTravelsWhole() {
        List<List<TemplateSearchKey>> result = new ArrayList<>();
        new GoodsSearchApi().searchKeywordTemplates("鸡蛋&牛奶", new ModelCallback<List<TemplateSearchKey>>() {
            @Override public void onSuccess(List<TemplateSearchKey> keys) { result.add(keys); }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        waitUntil(() -> !result.isEmpty());
        assertTrue(result.get(0).isEmpty());
    }
}
