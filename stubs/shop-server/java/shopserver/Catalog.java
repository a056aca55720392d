// Stand-in for the shop server: categories, goods, search, comments, favourites, limit-time discounts,
// page modules (home, sale and custom pages), ads and today's recommendation.
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import shopserver.Store.User;

import java.util.*;

import static shopserver.Store.*;

final class Catalog {
    Catalog(ShopServer s) {
        Store db = s.db;
        s.on("GET /categories", false, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : objs(db.seed.get("categories"))) {
                JSONObject p = category(c, 0, true);
                for (JSONObject k : objs(c.get("children"))) p.getJSONArray("children").add(category(k, c.getIntValue("id"), false));
                a.add(p);
            }
            return a;
        });
        s.on("GET /goods/list", false, r -> {
            JSONArray a = new JSONArray();
            for (int id : r.ids("goodsIds[]")) if (db.goods.containsKey(id)) a.add(db.detail(db.goods.get(id), r.user));
            return a;
        });
        s.on("GET /goods/detail", false, r -> db.detail(db.g(r.i("goodsId")), r.user));
        s.on("GET /goods/stock", false, r -> {
            JSONObject stock = new JSONObject(true);
            for (int id : r.ids("goodsIds[]")) stock.put(String.valueOf(id), db.g(id).getIntValue("stock"));
            return stock;
        });
        s.on("POST /goods/search", false, r -> {
            JSONObject b = r.obj();
            String key = b.getString("key") == null ? "" : b.getString("key").trim().toLowerCase(Locale.ROOT), tag = b.getString("goodsTag");
            int cat = b.getIntValue("categoryId");
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject g : db.goods.values()) {
                int gc = g.getIntValue("cat");
                String text = (g.getString("name") + " " + g.getString("sub") + " " + g.getString("brand") + " " + g.getString("origin") + " "
                        + g.getJSONArray("tags") + " " + categoryName(db, gc) + " " + categoryName(db, parentOf(db, gc))).toLowerCase(Locale.ROOT);
                if (onShelf(g) && text.contains(key) && (tag == null || g.getJSONArray("tags").contains(tag))
                        && (cat == 0 || gc == cat || parentOf(db, gc) == cat)) hits.add(g);
            }
            int sort = b.getIntValue("sortType");
            if (sort == 2 || sort == 3) hits.sort(Comparator.comparingLong(g -> (sort == 2 ? -1 : 1) * Long.parseLong(item(db, g, null).getString("promotionPrice"))));
            int offset = r.i("offset"), limit = r.i("limit");
            JSONArray list = new JSONArray();
            for (JSONObject g : page(hits, offset, limit)) list.add(item(db, g, r.user));
            return o("list", list, "hasNextPage", limit > 0 && offset + limit < hits.size(), "fristPage", offset == 0);
        });
        s.on("GET /goods/today", false, r -> {
            JSONArray t = db.seed.getJSONArray("today");
            return o("goodsId1", t.get(0), "goodsId2", t.get(1), "goodsPicture1", pic(t.getIntValue(0)), "goodsPicture2", pic(t.getIntValue(1)),
                    "titlePicture", "/img/title_today.png");
        });
        s.on("GET /goods/frequent", true, r -> {
            Map<Integer, Integer> bought = new HashMap<>();
            for (JSONObject o : db.ordersOf(r.user))
                if (o.getLongValue("payTime") > 0)
                    for (JSONObject i : objs(o.get("itemList"))) bought.merge(i.getIntValue("goodsId"), i.getIntValue("quantity"), Integer::sum);
            List<Integer> ids = new ArrayList<>(bought.keySet());
            ids.sort((a, b) -> bought.get(b) - bought.get(a));
            return details(db, ids, r);
        });
        s.on("GET /search/hot", false, r -> page(db.seed.getJSONArray("hotKeywords"), 0, r.i("limit")));
        s.on("GET /search/suggest", false, r -> {
            String key = r.s("key").trim();
            Set<String> keys = new LinkedHashSet<>();
            if (!key.isEmpty())
                for (JSONObject g : db.goods.values()) {
                    if (onShelf(g) && g.getString("name").contains(key)) keys.add(g.getString("name"));
                    for (Object t : g.getJSONArray("tags")) if (t.toString().contains(key)) keys.add(t.toString());
                }
            JSONArray list = new JSONArray();
            for (String k : page(new ArrayList<>(keys), r.i("offset"), r.i("limit"))) list.add(o("key", k));
            return o("list", list);
        });
        s.on("GET /comments", false, r -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject c : db.commentsOf(r.i("goodsId"))) if (r.i("searchType") != 1 || !c.getJSONArray("pics").isEmpty()) l.add(c);
            return page(l, r.i("offset"), r.i("limit"));
        });
        s.on("POST /comments", true, r -> {
            if (!(r.json instanceof JSONArray) || ((JSONArray) r.json).isEmpty()) throw fail("请填写评价");
            Set<JSONObject> orders = new LinkedHashSet<>();
            for (JSONObject c : objs(r.json)) {
                JSONObject o = db.order(r.user, c.getString("orderNo"));
                if (!o.getString("orderStatus").equals("WAIT_BUYER_COMMENT")) throw fail("该订单不能评价");
                orders.add(o);
            }
            for (JSONObject c : objs(r.json)) {
                JSONArray pics = new JSONArray();
                for (String k : new String[]{"ratePic1", "ratePic2", "ratePic3"}) if (c.getString(k) != null && !c.getString(k).isEmpty()) pics.add(c.getString(k));
                boolean anonymous = c.getIntValue("anonymous") == 1;
                double star = c.getDoubleValue("rateStar") <= 0 ? 5 : Math.min(5, c.getDoubleValue("rateStar"));
                JSONObject cm = db.comment(c.getIntValue("goodsId"), anonymous ? "匿名用户" : r.user.nickname, star,
                        c.getString("rateContent") == null ? "" : c.getString("rateContent"), pics, c.getString("orderNo"), now(), anonymous ? 1 : 0);
                if (!anonymous && !r.user.avatar.isEmpty()) cm.put("avatar", r.user.avatar);
                db.comments.add(cm);
            }
            for (JSONObject o : orders) {
                o.put("orderStatus", "ORDER_FINISH");
                o.put("lastTime", now());
            }
            return "";
        });
        s.on("POST /favorites/add", true, r -> {
            r.user.favs.add(db.g(r.i("goodsId")).getIntValue("id"));
            return "";
        });
        s.on("POST /favorites/remove", true, r -> {
            r.user.favs.remove(r.i("goodsId"));
            return "";
        });
        s.on("GET /favorites", true, r -> {
            List<Integer> ids = new ArrayList<>(r.user.favs);
            Collections.reverse(ids);
            return page(details(db, ids, r), r.i("offset"), r.i("limit"));
        });
        s.on("GET /pages/home", false, r -> pageInfo(db, "home", r.user));
        s.on("GET /pages/sale", false, r -> pageInfo(db, "sale", r.user));
        s.on("GET /pages", false, r -> pageInfo(db, r.s("pageId"), r.user));
        s.on("GET /ads", false, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject ad : objs(db.seed.get("ads")))
                a.add(o("adId", ad.getIntValue("id"), "beginTime", db.t0 - DAY, "endTime", db.t0 + ad.getLongValue("days") * DAY,
                        "picture", "/img/ad" + ad.getIntValue("id") + ".png", "link", ad.getString("link"), "path", ""));
            return a;
        });
        s.on("GET /discounts", false, r -> {
            JSONObject d = discount(db, r.i("ltdId"));
            long n = now();
            JSONArray list = new JSONArray();
            for (JSONObject e : objs(d.get("goods"))) list.add(discountGoods(db, d, e, r.user));
            return o("discountId", d.getIntValue("id"), "banner", "/img/banner_ltd" + d.getIntValue("id") + ".png", "discountName", d.getString("name"),
                    "startTime", d.getLongValue("startTime"), "closeTime", d.getLongValue("closeTime"), "nowTime", n,
                    "status", n < d.getLongValue("startTime") ? 3 : n >= d.getLongValue("closeTime") ? 2 : 1, "limitTimeDiscountGoodsList", list);
        });
        s.on("GET /discounts/goods", false, r -> {
            JSONArray a = new JSONArray();
            for (int id : r.ids("disCountGoodsIds[]"))
                for (JSONObject d : objs(db.seed.get("discounts")))
                    for (JSONObject e : objs(d.get("goods"))) if (e.getIntValue("id") == id) a.add(discountGoods(db, d, e, r.user));
            return a;
        });
    }

    private static JSONObject category(JSONObject c, int parentId, boolean parent) {
        return o("categoryId", c.getIntValue("id"), "parentId", parentId, "categoryName", c.getString("name"), "text", c.getString("name"),
                "picture", "/img/cat" + c.getIntValue("id") + ".png", "parent", parent, "children", new JSONArray(), "check", false);
    }

    private static int parentOf(Store db, int cat) {
        for (JSONObject c : objs(db.seed.get("categories")))
            for (JSONObject k : objs(c.get("children"))) if (k.getIntValue("id") == cat) return c.getIntValue("id");
        return 0;
    }

    private static String categoryName(Store db, int cat) {
        for (JSONObject c : objs(db.seed.get("categories"))) {
            if (c.getIntValue("id") == cat) return c.getString("name");
            for (JSONObject k : objs(c.get("children"))) if (k.getIntValue("id") == cat) return k.getString("name");
        }
        return "";
    }

    /** The SearchGoodsItem of a goods: templateId is its id, promotionPrice the price shown. */
    static JSONObject item(Store db, JSONObject g, User u) {
        int id = g.getIntValue("id");
        JSONObject p = db.promotion(g);
        boolean promo = p.getIntValue("goodsId") != 0;
        return o("templateId", id, "id", id, "templateName", g.getString("name"), "subGoodsName", g.getString("sub"), "attrSpec", g.getString("spec"),
                "picture", pic(id), "stock", g.getIntValue("stock"), "hasStock", g.getIntValue("stock") > 0, "cartNum", cartNum(u, id),
                "cartCount", cartNum(u, id), "currentPrice", fen(g.getLongValue("price")),
                "promotionPrice", promo ? p.getString("finalPrice") : fen(g.getLongValue("price")), "originalPrice", fen(g.getLongValue("orig")),
                "promotionType", promo && !p.getBooleanValue("vipUse") ? 1 : 0, "limitNum", p.getIntValue("limitNum"), "vipUse", p.getBooleanValue("vipUse"),
                "presale", g.containsKey("presale"), "present", g.containsKey("present"), "categoryId", g.getIntValue("cat"), "status", 1, "warehouseId", 1);
    }

    private static JSONArray details(Store db, List<Integer> ids, ShopServer.Req r) {
        JSONArray a = new JSONArray();
        for (int id : ids) a.add(db.detail(db.g(id), r.user));
        return a;
    }

    private static JSONObject discount(Store db, int id) {
        for (JSONObject d : objs(db.seed.get("discounts"))) if (d.getIntValue("id") == id) return d;
        throw fail("活动不存在");
    }

    private static JSONObject discountGoods(Store db, JSONObject d, JSONObject e, User u) {
        JSONObject g = db.g(e.getIntValue("goodsId"));
        return o("cartCount", cartNum(u, g.getIntValue("id")), "closeTime", d.getLongValue("closeTime"), "discountGoodsId", e.getIntValue("id"),
                "discountId", d.getIntValue("id"), "discountLabel", e.getString("label"), "discountName", d.getString("name"),
                "goods", db.detail(g, u), "goodsId", g.getIntValue("id"), "limitNum", e.getIntValue("limit"), "nowTime", now(),
                "price", fen(e.getLongValue("price")), "reduceAmount", fen(g.getLongValue("price") - e.getLongValue("price")),
                "startTime", d.getLongValue("startTime"));
    }

    /** A PageInfo: each module's content goes out as an object; limit-time modules get their discount's times. */
    private static JSONObject pageInfo(Store db, String id, User u) {
        JSONObject p = db.seed.getJSONObject("pages").getJSONObject(id);
        if (p == null) throw fail("页面不存在");
        JSONArray list = new JSONArray();
        for (JSONObject m : objs(p.get("modules"))) {
            JSONObject c = m.getJSONObject("content").clone();
            if (m.getIntValue("type") == 59) {
                JSONObject d = discount(db, c.getIntValue("discountId"));
                c.put("closeTime", d.getLongValue("closeTime"));
                c.put("banner", "/img/banner_ltd" + d.getIntValue("id") + ".png");
            }
            int n = list.size() + 1;
            list.add(o("content", c, "moduleId", n, "moduleType", m.getIntValue("type"), "no", n, "pageDetailId", n, "show", true,
                    "style", "", "tempName", ""));
        }
        return o("name", p.getString("name"), "nowTime", now(), "pageList", list);
    }
}
