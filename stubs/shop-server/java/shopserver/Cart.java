// Stand-in for the shop server: each user's cart lines, and the tips shown over the selected lines.
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import shopserver.Store.User;

import java.util.Map;

import static shopserver.Store.*;

final class Cart {
    Cart(ShopServer s) {
        Store db = s.db;
        s.on("GET /cart", true, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject l : r.user.cart) a.add(view(db, l));
            return a;
        });
        s.on("POST /cart/add", true, r -> view(db, change(db, r.user, r.i("goodsId"), 1)));
        s.on("POST /cart/reduce", true, r -> view(db, change(db, r.user, r.i("goodsId"), -1)));
        s.on("POST /cart/remove", true, r -> {
            r.user.cart.removeIf(l -> l.getIntValue("goodsId") == r.i("goodsId"));
            return "";
        });
        s.on("POST /cart/clear", true, r -> {
            r.user.cart.clear();
            return "";
        });
        s.on("POST /cart/counts", true, r -> {
            JSONArray a = new JSONArray();
            for (Map.Entry<String, Object> e : r.obj().entrySet()) {
                JSONObject g = db.g(Integer.parseInt(e.getKey()));
                int add = Math.min(Integer.parseInt(e.getValue().toString()), g.getIntValue("stock") - cartNum(r.user, g.getIntValue("id")));
                if (onShelf(g) && add > 0) a.add(view(db, change(db, r.user, g.getIntValue("id"), add)));
            }
            return a;
        });
        s.on("POST /cart/validate", true, r -> {
            JSONArray tips = new JSONArray();
            long total = 0;
            JSONObject counts = r.obj().getJSONObject("goodsIdAndCountMap");
            if (counts != null) for (Map.Entry<String, Object> e : counts.entrySet()) {
                JSONObject g = db.g(Integer.parseInt(e.getKey())), p = db.promotion(g);
                int n = Integer.parseInt(e.getValue().toString()), limit = p.getIntValue("limitNum");
                if (!onShelf(g)) tips.add(g.getString("name") + "已下架");
                else if (n > g.getIntValue("stock")) tips.add(g.getString("name") + "库存不足,仅剩" + g.getIntValue("stock") + "件");
                else if (limit > 0 && n > limit) tips.add(g.getString("name") + "限购" + limit + "件,超出部分按原价购买");
                total += db.lineTotal(g, r.user, n);
            }
            long free = db.seed.getJSONObject("freight").getLongValue("free");
            if (total > 0 && total < free) tips.add("再买¥" + yuan(free - total) + "即可免运费");
            return tips;
        });
    }

    /** Adds delta units of a goods to the user's cart (a negative delta takes them off) and returns the line. */
    static JSONObject change(Store db, User u, int goodsId, int delta) {
        JSONObject g = db.g(goodsId), line = null;
        for (JSONObject l : u.cart) if (l.getIntValue("goodsId") == goodsId) line = l;
        int num = (line == null ? 0 : line.getIntValue("num")) + delta;
        if (delta > 0 && !onShelf(g)) throw fail("商品已下架");
        if (delta > 0 && num > g.getIntValue("stock")) throw fail("库存不足");
        if (line == null) {
            if (delta <= 0) throw fail("购物车中没有该商品");
            u.cart.add(line = o("cartId", ++db.seq, "goodsId", goodsId));
        }
        line.put("num", Math.max(num, 0));
        if (num <= 0) u.cart.remove(line);
        return line;
    }

    static JSONObject view(Store db, JSONObject line) {
        JSONObject g = db.g(line.getIntValue("goodsId"));
        int id = g.getIntValue("id");
        return o("cartId", line.getIntValue("cartId"), "goodsId", id, "goodsNum", line.getIntValue("num"), "status", onShelf(g) ? 1 : 2,
                "selected", onShelf(g), "delete", false, "totalStock", g.getIntValue("stock"), "currentPrice", fen(g.getLongValue("price")),
                "originalPrice", fen(g.getLongValue("orig")), "picture", pic(id), "goodsName", g.getString("name"),
                "presale", g.containsKey("presale"), "attrSpec", g.getString("spec"), "promotions", db.promotion(g),
                "presentGoods", db.presentGoods(g));
    }
}
