// Stand-in for the app's shop server: the in-memory state, seeded from seed.json, and the views shared by the areas.
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

final class Store {
    static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    static final SecureRandom RND = new SecureRandom();

    static final class User {
        String id, phone, nickname, avatar = "", openId = "", secret, token = "", channel = "", password = "";
        long balance, vipStart, vipEnd, lastLogin;
        final List<JSONObject> cart = new ArrayList<>(), addresses = new ArrayList<>(), coupons = new ArrayList<>(),
                txns = new ArrayList<>(), hongbaos = new ArrayList<>(), gifts = new ArrayList<>();
        final Set<Integer> favs = new LinkedHashSet<>();
    }

    final JSONObject seed;
    final long t0 = now();
    int seq = 1000;
    final Map<Integer, JSONObject> goods = new LinkedHashMap<>();
    final List<User> users = new ArrayList<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, String> sms = new ConcurrentHashMap<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>(), payOrders = new HashMap<>();
    final List<JSONObject> comments = new ArrayList<>(), invoices = new ArrayList<>(), feedback = new ArrayList<>();
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    Store() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            seed = JSON.parseObject(new String(ShopServer.readAll(in), StandardCharsets.UTF_8));
        }
        for (JSONObject g : objs(seed.get("goods"))) {
            JSONObject p = g.getJSONObject("presale");
            if (p != null) {
                g.put("presaleEnd", t0 + p.getLongValue("endDays") * DAY);
                g.put("presaleDeliver", t0 + p.getLongValue("deliverDays") * DAY);
            }
            goods.put(g.getIntValue("id"), g);
        }
        for (JSONObject d : objs(seed.get("discounts"))) {
            d.put("startTime", t0 + d.getLongValue("startHours") * HOUR);
            d.put("closeTime", t0 + d.getLongValue("closeHours") * HOUR);
        }
        for (JSONObject g : objs(seed.get("gifts"))) {
            g.put("beginDate", t0 - DAY);
            g.put("endDate", t0 + g.getLongValue("days") * DAY);
        }
        for (JSONObject c : objs(seed.get("comments"))) {
            JSONArray pics = new JSONArray();
            for (int i = 1; i <= c.getIntValue("pics"); i++) pics.add("/img/comment" + c.getIntValue("goodsId") + "_" + i + ".png");
            comments.add(comment(c.getIntValue("goodsId"), c.getString("name"), c.getDoubleValue("star"), c.getString("text"),
                    pics, "", t0 + c.getLongValue("days") * DAY, 0));
        }
        for (JSONObject s : objs(seed.get("users"))) {
            User u = newUser(s.getString("phone"), s.getString("userId"));
            u.nickname = s.getString("nickname");
            u.balance = s.getLongValue("balance");
            if (u.balance > 0) txn(u, u.balance, "", "RECHARGE");
            u.lastLogin = t0 - DAY;
            if (s.containsKey("vipDays")) {
                u.vipStart = t0 - DAY;
                u.vipEnd = t0 + s.getLongValue("vipDays") * DAY;
            }
            for (Object c : s.getJSONArray("coupons")) giveCoupon(u, coupon((Integer) c));
            for (Object f : s.getJSONArray("favorites")) u.favs.add((Integer) f);
            for (JSONObject h : objs(s.get("hongbaos"))) u.hongbaos.add(hongbao(u, hbGoods(h.getIntValue("hb")), h.getIntValue("qty"), "BUY"));
            if (s.containsKey("address")) {
                JSONObject a = s.getJSONObject("address"), p = place(a.getIntValue("place"));
                u.addresses.add(address(u, new JSONObject(), a.getString("userName"), a.getString("phone"), a.getString("street"),
                        a.getString("tag"), p.getString("snippet"), p.getIntValue("id"), p.getDoubleValue("lat"), p.getDoubleValue("lng"), p.getString("title")));
            }
            Orders.seed(this, u, objs(s.get("orders")));
        }
    }

    // ---- small helpers ----
    static long now() { return System.currentTimeMillis(); }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static List<JSONObject> objs(Object list) {
        List<JSONObject> l = new ArrayList<>();
        if (list != null) for (Object x : (List<?>) list) l.add((JSONObject) x);
        return l;
    }

    static <T> List<T> page(List<T> l, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), l.size());
        return l.subList(from, limit <= 0 ? l.size() : Math.min(l.size(), from + limit));
    }

    static String fen(long v) { return String.valueOf(v); }

    static String yuan(long v) { return String.format("%d.%02d", v / 100, Math.abs(v % 100)); }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    String no(String prefix) { return prefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + (++seq); }

    static ShopServer.Fail fail(String m) { return new ShopServer.Fail(1, m); }

    // ---- users ----
    User newUser(String phone, String id) {
        User u = new User();
        u.id = id != null ? id : String.valueOf(10001 + users.size());
        u.phone = phone;
        u.nickname = "鲜友" + phone.substring(Math.max(0, phone.length() - 4));
        u.secret = hex(16);
        users.add(u);
        if (id == null) for (JSONObject c : objs(seed.get("coupons"))) if (c.getBooleanValue("newUser")) giveCoupon(u, c);
        return u;
    }

    User byPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    void checkCode(String phone, String code) {
        if (code == null || !code.equals(sms.get(phone))) throw fail("验证码错误");
    }

    /** The User bean; latest is the previous login time (0 for a new account). */
    JSONObject bean(User u, long latest) {
        return o("latestAccessTime", latest, "newUser", newUser(u), "sex", 0, "id", Integer.parseInt(u.id), "userId", u.id,
                "accessToken", u.token, "nickname", u.nickname, "phone", u.phone, "avatar", u.avatar, "openId", u.openId, "secret", u.secret);
    }

    JSONObject login(User u, boolean newToken) {
        if (newToken) {
            tokens.remove(u.token);
            u.token = hex(16);
            tokens.put(u.token, u);
        }
        long latest = u.lastLogin;
        u.lastLogin = now();
        return bean(u, latest);
    }

    boolean vip(User u) { return u != null && u.vipEnd > now(); }

    boolean newUser(User u) {
        for (JSONObject o : ordersOf(u)) if (o.getLongValue("payTime") > 0) return false;
        return true;
    }

    void txn(User u, long amount, String order, String source) {
        u.txns.add(0, o("amount", fen(amount), "relationOrder", order, "createTime", now(), "source", source));
    }

    // ---- coupons ----
    JSONObject coupon(int id) {
        for (JSONObject c : objs(seed.get("coupons"))) if (c.getIntValue("id") == id) return c;
        throw fail("优惠券不存在");
    }

    void giveCoupon(User u, JSONObject t) {
        long n = now();
        int id = ++seq;
        u.coupons.add(o("couponId", t.getIntValue("id"), "couponUserId", id, "couponNo", "C" + id, "goodsScope", 1,
                "couponName", t.getString("name"), "note", t.getString("note"), "amount", fen(t.getLongValue("amount")),
                "targetAmount", fen(t.getLongValue("target")), "validForm", 0, "startTime", n, "endTime", n + t.getLongValue("days") * DAY,
                "consumeTime", 0L, "receiveTime", n, "closeTime", n + t.getLongValue("days") * DAY, "used", false, "hasReceive", true,
                "usingThreshold", t.getLongValue("target") > 0));
    }

    /** A copy of a user's coupon with expired and enableUse filled; total < 0 means no order to test against. */
    static JSONObject couponView(JSONObject c, long total) {
        JSONObject v = c.clone();
        boolean expired = c.getLongValue("endTime") < now();
        v.put("expired", expired);
        v.put("enableUse", !c.getBooleanValue("used") && !expired && total >= Long.parseLong(c.getString("targetAmount")));
        return v;
    }

    // ---- goods ----
    JSONObject g(int id) {
        JSONObject g = goods.get(id);
        if (g == null) throw fail("商品不存在");
        return g;
    }

    static String pic(int goodsId) { return "/img/goods" + goodsId + ".png"; }

    /** The discount entry running now for the goods, with its discount, or null. */
    JSONObject[] runningDiscount(int goodsId) {
        long n = now();
        for (JSONObject d : objs(seed.get("discounts")))
            if (d.getLongValue("startTime") <= n && n < d.getLongValue("closeTime"))
                for (JSONObject e : objs(d.get("goods"))) if (e.getIntValue("goodsId") == goodsId) return new JSONObject[]{d, e};
        return null;
    }

    JSONObject promotion(JSONObject g) {
        int id = g.getIntValue("id");
        long price = g.getLongValue("price");
        JSONObject[] d = runningDiscount(id);
        if (d != null) {
            long p = d[1].getLongValue("price");
            return o("goodsId", id, "marketingName", d[0].getString("name"), "marketingType", "LIMIT_TIME_DISCOUNT",
                    "discountFee", fen(price - p), "finalPrice", fen(p), "limitNum", d[1].getIntValue("limit"),
                    "marketingTitle", d[1].getString("label"), "beginTime", d[0].getLongValue("startTime"),
                    "endTime", d[0].getLongValue("closeTime"), "vipUse", false);
        }
        if (g.containsKey("vipPrice")) {
            long p = g.getLongValue("vipPrice");
            return o("goodsId", id, "marketingName", "会员价", "marketingType", "VIP_PRICE", "discountFee", fen(price - p),
                    "finalPrice", fen(p), "limitNum", 0, "marketingTitle", "会员专享", "beginTime", 0L, "endTime", 0L, "vipUse", true);
        }
        return o("goodsId", 0);
    }

    /** What qty units cost the user: the promotion price up to its limit, the current price beyond. */
    long lineTotal(JSONObject g, User u, int qty) {
        JSONObject p = promotion(g);
        long price = g.getLongValue("price");
        if (p.getIntValue("goodsId") == 0 || p.getBooleanValue("vipUse") && !vip(u)) return qty * price;
        int limit = p.getIntValue("limitNum") > 0 ? Math.min(qty, p.getIntValue("limitNum")) : qty;
        return limit * Long.parseLong(p.getString("finalPrice")) + (qty - limit) * price;
    }

    static int cartNum(User u, int goodsId) {
        if (u != null) for (JSONObject l : u.cart) if (l.getIntValue("goodsId") == goodsId) return l.getIntValue("num");
        return 0;
    }

    JSONObject presentGoods(JSONObject g) {
        if (!g.containsKey("present")) return new JSONObject();
        JSONObject p = g(g.getIntValue("present"));
        return o("goodsId", p.getIntValue("id"), "goodsName", p.getString("name"), "attrOrigin", p.getString("origin"),
                "attrBrand", p.getString("brand"), "attrSpec", p.getString("spec"), "picture", pic(p.getIntValue("id")),
                "originalPrice", fen(p.getLongValue("orig")), "currentPrice", fen(p.getLongValue("price")));
    }

    List<JSONObject> commentsOf(int goodsId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : comments) if (c.getIntValue("goodsId") == goodsId) l.add(c);
        l.sort((a, b) -> Long.compare(b.getLongValue("rateTime"), a.getLongValue("rateTime")));
        return l;
    }

    JSONObject detail(JSONObject g, User u) {
        int id = g.getIntValue("id");
        List<JSONObject> cs = commentsOf(id);
        double stars = 0;
        int withPics = 0;
        for (JSONObject c : cs) {
            stars += c.getDoubleValue("rateStar");
            if (!c.getJSONArray("pics").isEmpty()) withPics++;
        }
        JSONObject p = g.getJSONObject("presale");
        return o("goodsId", id, "totalStock", g.getIntValue("stock"), "realStock", g.getIntValue("stock"), "goodsName", g.getString("name"),
                "attrOrigin", g.getString("origin"), "attrBrand", g.getString("brand"), "attrSpec", g.getString("spec"),
                "collected", u != null && u.favs.contains(id), "averageStar", cs.isEmpty() ? 5.0 : Math.round(stars / cs.size() * 10) / 10.0,
                "commentCount", cs.size(), "picCommentCount", withPics, "cartCount", cartNum(u, id),
                "pictures", JSON.parseArray(JSON.toJSONString(new String[]{pic(id), "/img/goods" + id + "_2.png"})), "picture", pic(id),
                "detailPictures", JSON.parseArray(JSON.toJSONString(new String[]{"/img/detail" + id + ".png"})),
                "description", g.getString("desc"), "subGoodsName", g.getString("sub"), "originalPrice", fen(g.getLongValue("orig")),
                "currentPrice", fen(g.getLongValue("price")), "comments", page(cs, 0, 3), "status", g.getIntValue("status") == 0 ? 1 : g.getIntValue("status"),
                "promotions", promotion(g), "nowTime", now(), "present", g.containsKey("present"), "presale", p != null,
                "presaleEndTime", g.getLongValue("presaleEnd"), "persaleDeliverTime", g.getLongValue("presaleDeliver"),
                "presentGoods", presentGoods(g), "deleted", false);
    }

    static boolean onShelf(JSONObject g) { return g.getIntValue("status") != 2; }

    // ---- places, scopes, addresses ----
    JSONObject place(int id) {
        for (JSONObject p : objs(seed.get("places"))) if (p.getIntValue("id") == id) return p;
        throw fail("地点不存在");
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lng2 - lng1) * r / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b));
    }

    /** The first delivery scope whose polygon ([lng,lat] points) holds the point, or null. */
    JSONObject scopeAt(double lat, double lng) {
        for (JSONObject s : objs(seed.get("scopes"))) {
            JSONArray poly = s.getJSONArray("scopeFixed");
            boolean in = false;
            for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
                double xi = poly.getJSONArray(i).getDoubleValue(0), yi = poly.getJSONArray(i).getDoubleValue(1);
                double xj = poly.getJSONArray(j).getDoubleValue(0), yj = poly.getJSONArray(j).getDoubleValue(1);
                if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
            }
            if (in) return s;
        }
        return null;
    }

    String cityName(String code) {
        for (JSONObject c : objs(seed.get("cities"))) if (c.getString("cityCode").equals(code)) return c.getString("cityName");
        return null;
    }

    /** Fills an address record; the server decides its warehouse and scope type from the scope that holds it. */
    JSONObject address(User u, JSONObject a, String userName, String phone, String street, String tag, String addr,
                       int placeId, double lat, double lng, String name) {
        JSONObject s = scopeAt(lat, lng);
        if (!a.containsKey("userAddressId")) {
            a.put("userAddressId", ++seq);
            a.put("def", u.addresses.isEmpty());
        }
        a.putAll(o("userId", u.id, "country", "中国", "province", "福建省", "city", s == null ? "" : cityName(s.getString("city")),
                "street", street, "district", s == null ? "" : s.getString("name"), "address", addr, "name", name, "phone", phone,
                "tag", tag, "lng", lng, "lat", lat, "userName", userName, "warehouseId", s == null ? 0 : s.getIntValue("warehouseId"),
                "placeId", placeId, "scopeType", s == null ? 0 : s.getIntValue("scopeType")));
        return a;
    }

    // ---- orders: life cycle on read ----
    /** Moves an order on by the clock: unpaid orders close after 10 minutes; paid ones are sent and then delivered at their expected time. */
    void refresh(JSONObject o) {
        long n = now(), expect = o.getLongValue("expectDeliverTime");
        String st = o.getString("orderStatus");
        o.put("nowTime", n);
        if (st.equals("WAIT_BUYER_PAY") && n - o.getLongValue("createTime") >= 10 * MIN) {
            o.put("orderStatus", "CLOSE_BY_SYS");
            o.put("lastTime", o.getLongValue("createTime") + 10 * MIN);
            release(o, true);
        }
        long start = Math.max(o.getLongValue("payTime") + 5 * MIN, expect - 30 * MIN);
        if (st.equals("WAIT_SELLER_SEND_GOODS") && n >= start) {
            o.put("orderStatus", st = "WAIT_BUYER_CONFIRM");
            o.put("deliverStartTime", start);
        }
        if (st.equals("WAIT_BUYER_CONFIRM") && n >= Math.max(expect, o.getLongValue("deliverStartTime") + 10 * MIN))
            delivered(o, Math.max(expect, o.getLongValue("deliverStartTime") + 10 * MIN));
        o.put("nowTime", n);
    }

    /** A delivered order waits for its comment; a VIP then gets the order's cashback. */
    void delivered(JSONObject o, long at) {
        o.put("orderStatus", "WAIT_BUYER_COMMENT");
        o.put("deliverFinishTime", at);
        User u = userById(o.getString("userId"));
        long back = o.getLongValue("vipReturn");
        if (vip(u) && back > 0) {
            u.balance += back;
            txn(u, back, o.getString("orderNo"), "RETURN");
        }
    }

    /** Gives back the stock of a closed order, and its coupon when asked. */
    void release(JSONObject o, boolean coupon) {
        for (JSONObject i : objs(o.get("itemList"))) {
            JSONObject g = goods.get(i.getIntValue("goodsId"));
            g.put("stock", g.getIntValue("stock") + i.getIntValue("quantity"));
        }
        User u = userById(o.getString("userId"));
        if (coupon) for (JSONObject c : u.coupons)
            if (c.getIntValue("couponUserId") == o.getIntValue("couponUserId")) c.put("used", false);
    }

    User userById(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    List<JSONObject> ordersOf(User u) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : orders.values())
            if (o.getString("userId").equals(u.id)) {
                refresh(o);
                l.add(0, o);
            }
        return l;
    }

    JSONObject order(User u, String no) {
        JSONObject o = orders.get(no);
        if (o == null || u != null && !o.getString("userId").equals(u.id)) throw fail("订单不存在");
        refresh(o);
        return o;
    }

    // ---- red packets ----
    JSONObject hbGoods(int id) {
        for (JSONObject h : objs(seed.get("hbGoods"))) if (h.getIntValue("id") == id) return h;
        throw fail("红包商品不存在");
    }

    JSONObject hongbao(User u, JSONObject hb, int qty, String source) {
        return o("redPacketId", ++seq, "realQuantity", qty, "redPacketNo", "P" + seq, "redPacketStatus",
                source.equals("BUY") ? "RED_PACKET_RECEIVED" : "RED_PACKET_UNRECEIVED", "redPacketName", hb.getString("name"),
                "source", source, "token", hex(8), "redPacketGoodsId", hb.getIntValue("id"), "fromUser", u.id, "userId", u.id,
                "attrSpec", hb.getString("spec"), "picture", pic(hb.getIntValue("goodsId")), "goodsId", hb.getIntValue("goodsId"));
    }

    JSONObject comment(int goodsId, String rater, double star, String text, JSONArray pics, String orderNo, long time, int anonymous) {
        return o("goodsId", goodsId, "goodsName", g(goodsId).getString("name"), "rateTime", time, "rateStar", star, "raterName", rater, "rateContent", text,
                "ratePic1", pics.size() > 0 ? pics.get(0) : "", "ratePic2", pics.size() > 1 ? pics.get(1) : "",
                "ratePic3", pics.size() > 2 ? pics.get(2) : "", "avatar", "/img/avatar.png", "orderNo", orderNo, "pics", pics,
                "anonymous", anonymous);
    }
}
