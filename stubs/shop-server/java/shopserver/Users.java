// Stand-in for the shop server: accounts (SMS login, register, WeChat binding, profile), member, balance, coupons,
// gift codes, invites, feedback and the app's update info.
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import shopserver.Store.User;

import java.util.*;

import static shopserver.Store.*;

/**
 * Registers the account, member, wallet, coupon, gift-code, invite and feedback routes on the
 * given ShopServer, each handler reading request fields through r.s or r.i and reading or changing
 * the shared Store. Phone flows depend on call order: POST /user/sms-code stores a random
 * six-digit code per phone and prints it to the console, and login, register and phone binding
 * then pass it through checkCode. Login issues a token that token-login looks up and logout
 * removes. Recharge creates only an unpaid entry in payOrders. GET /invites groups seeded invites
 * per inviter into the last seven days and the seven before, each list ranked by count.
 */
final class Users {
    Users(ShopServer s) {
        Store db = s.db;
        s.on("GET /cities", false, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : objs(db.seed.get("cities")))
                a.add(o("cityName", c.getString("cityName"), "cityCode", c.getString("cityCode"), "serverUrl", r.base, "show", true, "mapTableId", "places"));
            return a;
        });
        s.on("POST /user/sms-code", false, r -> {
            String phone = r.s("phone");
            if (!phone.matches("\\d{11}")) throw fail("请输入正确的手机号码");
            String code = String.format("%06d", RND.nextInt(1_000_000));
            db.sms.put(phone, code);
            System.out.println("[shop-server] SMS to +" + r.s("area") + " " + phone + ": 验证码 " + code);
            return "";
        });
        s.on("POST /user/login", false, r -> {
            db.checkCode(r.s("phone"), r.s("vfCode"));
            User u = db.byPhone(r.s("phone"));
            return db.login(u != null ? u : db.newUser(r.s("phone"), null), true);
        });
        s.on("GET /user/wechat/bound", false, r -> byOpenId(db, r.s("openId")) != null);
        s.on("POST /user/wechat/login", false, r -> {
            if (r.s("openId").isEmpty()) throw fail("微信授权失败");
            User u = byOpenId(db, r.s("openId"));
            if (u == null) {
                if (!r.s("phone").isEmpty()) {
                    db.checkCode(r.s("phone"), r.s("vfCode"));
                    u = db.byPhone(r.s("phone"));
                }
                if (u == null) {
                    u = db.newUser(r.s("phone"), null);
                    if (!r.s("nickname").isEmpty()) u.nickname = r.s("nickname");
                    u.avatar = r.s("avatar");
                }
                u.openId = r.s("openId");
            }
            return db.login(u, true);
        });
        s.on("POST /user/register", false, r -> {
            db.checkCode(r.s("phone"), r.s("vfCode"));
            if (r.s("password").isEmpty()) throw fail("请输入密码");
            User u = db.byPhone(r.s("phone"));
            if (u == null && !r.s("recommend").isEmpty())
                ((JSONArray) db.seed.get("invites")).add(o("inviter", r.s("recommend"), "invitee", r.s("phone").replaceAll("(\\d{3})\\d{4}", "$1****"), "days", 0));
            (u != null ? u : db.newUser(r.s("phone"), null)).password = r.s("password");
            return "";
        });
        s.on("POST /user/token-login", false, r -> {
            User u = db.tokens.get(r.s("token"));
            if (u == null) throw new ShopServer.Fail(5000, "登录已失效,请重新登录");
            return db.login(u, false);
        });
        s.on("POST /user/logout", false, r -> {
            if (r.user != null) {
                db.tokens.remove(r.user.token);
                r.user.token = "";
            }
            return "";
        });
        s.on("POST /user/phone", true, r -> {
            db.checkCode(r.s("phone"), r.s("vfCode"));
            User other = db.byPhone(r.s("phone"));
            if (other != null && other != r.user) throw fail("该手机号已绑定其他账号");
            r.user.phone = r.s("phone");
            return "";
        });
        s.on("POST /user/profile", true, r -> {
            if (!r.s("nickname").isEmpty()) r.user.nickname = r.s("nickname");
            if (!r.s("avatar").isEmpty()) r.user.avatar = r.s("avatar");
            return db.bean(r.user, r.user.lastLogin);
        });
        s.on("POST /user/push-channel", false, r -> {
            if (r.user != null) r.user.channel = r.s("channelId");
            return "";
        });
        s.on("GET /user/summary", true, r -> {
            User u = r.user;
            int[] counts = new int[4];
            List<String> states = Arrays.asList("WAIT_BUYER_PAY", "WAIT_SELLER_SEND_GOODS", "WAIT_BUYER_CONFIRM", "WAIT_BUYER_COMMENT");
            for (JSONObject o : db.ordersOf(u)) {
                int i = states.indexOf(o.getString("orderStatus"));
                if (i >= 0) counts[i]++;
            }
            int coupons = 0, packets = 0;
            for (JSONObject c : u.coupons) if (!c.getBooleanValue("used") && c.getLongValue("endTime") >= now()) coupons++;
            for (JSONObject h : u.hongbaos) if (h.getIntValue("realQuantity") > 0) packets++;
            JSONArray combos = new JSONArray();
            for (JSONObject c : objs(db.seed.get("combos")))
                combos.add(o("comboId", c.getIntValue("id"), "comboName", c.getString("name"), "comboAmount", fen(c.getLongValue("amount")),
                        "giftVip", 0, "giftAmount", fen(c.getLongValue("gift")), "style", c.getIntValue("style"), "selected", combos.isEmpty()));
            return o("vip", db.vip(u), "coupon", coupons, "redPacket", packets, "balance", fen(u.balance),
                    "orderCount", o("waitPay", counts[0], "waitDeliver", counts[1], "waitReceive", counts[2], "waitComment", counts[3]),
                    "comboList", combos);
        });
        s.on("GET /app/info", false, r -> db.seed.getJSONObject("app"));
        s.on("GET /member", true, r -> o("vip", db.vip(r.user), "balance", fen(r.user.balance), "vipStartTime", r.user.vipStart, "vipEndTime", r.user.vipEnd));
        s.on("GET /member/combos", false, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : objs(db.seed.get("memberSets")))
                a.add(o("comboId", c.getIntValue("id"), "comboName", c.getString("name"), "style", c.getIntValue("style"), "comboSubName", c.getString("sub"),
                        "comboAmount", fen(c.getLongValue("amount")), "comboOriginalAmount", fen(c.getLongValue("orig")), "giftVip", c.getIntValue("days"),
                        "selected", a.isEmpty()));
            return page(a, r.i("offset"), r.i("limit"));
        });
        s.on("GET /member/coupons", false, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject t : objs(db.seed.get("coupons")))
                if (t.getBooleanValue("vip"))
                    a.add(o("couponId", t.getIntValue("id"), "couponNo", t.getString("no"), "goodsScope", 1, "couponName", t.getString("name"),
                            "note", t.getString("note"), "amount", fen(t.getLongValue("amount")), "targetAmount", fen(t.getLongValue("target")),
                            "startTime", now(), "closeTime", now() + t.getLongValue("days") * DAY, "hasReceive", received(r.user, t),
                            "usingThreshold", t.getLongValue("target") > 0));
            return a;
        });
        s.on("POST /member/coupons/claim", true, r -> {
            for (JSONObject t : objs(db.seed.get("coupons")))
                if (t.getBooleanValue("vip") && t.getString("no").equals(r.s("couponNo"))) {
                    if (!db.vip(r.user)) throw fail("开通会员后才能领取");
                    if (received(r.user, t)) throw fail("您已领取过该优惠券");
                    db.giveCoupon(r.user, t);
                    return "";
                }
            throw fail("优惠券不存在");
        });
        s.on("GET /coupons", true, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : r.user.coupons) a.add(couponView(c, -1));
            return a;
        });
        s.on("GET /transactions", true, r -> page(r.user.txns, r.i("offset"), r.i("limit")));
        s.on("POST /recharge/orders", true, r -> {
            for (String list : new String[]{"combos", "memberSets"})
                for (JSONObject c : objs(db.seed.get(list)))
                    if (c.getIntValue("id") == r.i("comboId")) {
                        String no = db.no("R");
                        db.payOrders.put(no, o("no", no, "kind", "RECHARGE", "userId", r.user.id, "comboId", c.getIntValue("id"),
                                "amount", c.getLongValue("amount"), "paid", false));
                        return o("rechargeOrderNo", no);
                    }
            throw fail("充值套餐不存在");
        });
        s.on("POST /gifts/redeem", true, r -> {
            for (JSONObject g : objs(db.seed.get("gifts")))
                if (g.getString("code").equalsIgnoreCase(r.s("codeNo").trim())) {
                    String owner = g.getString("userId");
                    if (owner != null && !owner.equals(r.user.id)) throw fail("该礼品码已被使用");
                    if (owner == null) {
                        g.put("userId", r.user.id);
                        r.user.gifts.add(g);
                    }
                    return gift(db, g, r.user);
                }
            throw fail("礼品码无效");
        });
        s.on("GET /gifts", true, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject g : r.user.gifts) a.add(gift(db, g, r.user));
            return a;
        });
        s.on("GET /invites", true, r -> {
            JSONArray mine = new JSONArray();
            Map<String, int[]> week = new HashMap<>(), last = new HashMap<>();
            Map<String, Long> latest = new HashMap<>();
            for (JSONObject i : objs(db.seed.get("invites"))) {
                long t = db.t0 + i.getLongValue("days") * DAY, age = now() - t;
                String inviter = i.getString("inviter");
                if (inviter.equals(r.user.phone)) mine.add(o("invitee", i.getString("invitee"), "successTime", t));
                Map<String, int[]> m = age < 7 * DAY ? week : age < 14 * DAY ? last : null;
                if (m != null) m.computeIfAbsent(inviter, k -> new int[1])[0]++;
                latest.merge(inviter, t, Math::max);
            }
            return o("picture", "/img/invite_poster.png", "inviteList", mine, "thisWeek", rank(db, week, latest), "lastWeek", rank(db, last, latest));
        });
        s.on("POST /feedback", false, r -> {
            if (r.s("content").trim().isEmpty()) throw fail("请输入反馈内容");
            db.feedback.add(o("userId", r.user == null ? "" : r.user.id, "content", r.s("content"), "time", now()));
            return "";
        });
    }

    private static User byOpenId(Store db, String openId) {
        for (User u : db.users) if (!openId.isEmpty() && openId.equals(u.openId)) return u;
        return null;
    }

    private static boolean received(User u, JSONObject template) {
        if (u != null) for (JSONObject c : u.coupons) if (c.getIntValue("couponId") == template.getIntValue("id")) return true;
        return false;
    }

    static JSONObject gift(Store db, JSONObject g, User u) {
        int status = g.getBooleanValue("used") ? 1 : g.getLongValue("endDate") < now() ? 2 : 3;
        return o("code", g.getString("code"), "name", g.getString("name"), "beginDate", g.getLongValue("beginDate"),
                "endDate", g.getLongValue("endDate"), "status", status, "goodsId", g.getIntValue("goodsId"),
                "goods", db.detail(db.g(g.getIntValue("goodsId")), u));
    }

    private static JSONArray rank(Store db, Map<String, int[]> counts, Map<String, Long> latest) {
        List<String> phones = new ArrayList<>(counts.keySet());
        phones.sort((a, b) -> counts.get(b)[0] - counts.get(a)[0]);
        JSONArray a = new JSONArray();
        for (String p : phones) {
            User u = db.byPhone(p);
            a.add(o("avatar", u == null || u.avatar.isEmpty() ? "/img/avatar.png" : u.avatar, "nickname", u == null ? p : u.nickname,
                    "rank", a.size() + 1, "successCount", counts.get(p)[0], "successTime", latest.get(p)));
        }
        return a;
    }
}
