// Stand-in for the shop server: order check and submit, the order list and its actions, delivery tracking,
// payment (balance pays; WeChat and Alipay requests are answered but nothing pays them), red packets and invoices.
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import shopserver.Store.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

import static shopserver.Store.*;

final class Orders {
    Orders(ShopServer s) {
        Store db = s.db;
        s.on("POST /orders/check", true, r -> {
            JSONObject b = r.obj();
            List<int[]> items = items(b);
            boolean gift = !str(b, "giftCode").isEmpty();
            if (gift) giftFor(db, r.user, str(b, "giftCode"), items);
            JSONObject c = calc(db, r.user, goodsTotal(db, r.user, items), str(b, "couponNo"), 0, gift, !gift);
            return checkInfo(db, r.user, c, items, b.getIntValue("scopeType"));
        });
        s.on("POST /orders", true, r -> {
            JSONObject b = r.obj();
            List<int[]> items = items(b);
            JSONObject a = prepare(db, r.user, b, items);
            JSONObject c = calc(db, r.user, goodsTotal(db, r.user, items), str(b, "couponNo"), b.getIntValue("userCouponId"), false, true);
            return newOrder(db, r.user, a, items, c, "COMMON", b);
        });
        s.on("POST /orders/gift", true, r -> {
            JSONObject b = r.obj();
            List<int[]> items = items(b);
            JSONObject gift = giftFor(db, r.user, str(b, "giftCode"), items), a = prepare(db, r.user, b, items);
            JSONObject o = newOrder(db, r.user, a, items, calc(db, r.user, goodsTotal(db, r.user, items), "", 0, true, false), "GIFT_CODE", b);
            gift.put("used", true);
            return paid(o);
        });
        s.on("GET /orders", true, r -> {
            List<JSONObject> l = new ArrayList<>();
            String status = r.s("orderStatus"), key = r.s("searchKey").trim();
            for (JSONObject o : db.ordersOf(r.user)) {
                String st = o.getString("orderStatus");
                if (st.equals("DELETE_BY_USER") || !status.isEmpty() && !status.equals(st)) continue;
                boolean hit = key.isEmpty() || o.getString("orderNo").contains(key);
                for (JSONObject i : objs(o.get("itemList"))) hit |= i.getString("goodsName").contains(key);
                if (hit) l.add(o);
            }
            return page(l, r.i("offset"), r.i("limit"));
        });
        s.on("GET /orders/detail", true, r -> db.order(r.user, r.s("orderNo")));
        s.on("POST /orders/cancel", true, r -> {
            JSONObject o = db.order(r.user, r.s("orderNo"));
            String st = o.getString("orderStatus");
            if (st.equals("WAIT_BUYER_PAY")) {
                o.put("orderStatus", "CLOSE_BY_USER");
                db.release(o, true);
            } else if (st.equals("WAIT_SELLER_SEND_GOODS")) {
                o.put("orderStatus", "ORDER_CLOSE");
                o.put("refundNo", db.no("T"));
                o.put("refundReason", r.s("reason"));
                db.release(o, false);
                long pay = Long.parseLong(o.getString("payment"));
                if (pay > 0) {
                    r.user.balance += pay;
                    db.txn(r.user, pay, o.getString("orderNo"), "REFUND");
                }
            } else throw fail("当前订单状态不能取消");
            o.put("lastTime", now());
            return "";
        });
        s.on("POST /orders/confirm", true, r -> {
            JSONObject o = db.order(r.user, r.s("orderNo"));
            String st = o.getString("orderStatus");
            if (st.equals("WAIT_BUYER_CONFIRM")) db.delivered(o, now());
            else if (Arrays.asList("CLOSE_BY_SYS", "CLOSE_BY_USER", "ORDER_CLOSE", "ORDER_FINISH").contains(st)) {
                o.put("orderStatus", "DELETE_BY_USER");
            } else throw fail("当前订单状态不能删除");
            return "";
        });
        s.on("GET /orders/delivery", false, r -> {
            JSONObject o = db.order(r.user, r.s("orderNo"));
            String st = o.getString("orderStatus");
            boolean done = st.equals("WAIT_BUYER_COMMENT") || st.equals("ORDER_FINISH");
            if (!done && !st.equals("WAIT_BUYER_CONFIRM")) return null;
            long start = o.getLongValue("deliverStartTime"), end = Math.max(o.getLongValue("expectDeliverTime"), start + 10 * MIN);
            double f = done ? 1 : Math.min(1, Math.max(0, (now() - start) / (double) (end - start)));
            double toLat = o.getDoubleValue("lat"), toLng = o.getDoubleValue("lng");
            double lat = o.getDoubleValue("fromLat") + (toLat - o.getDoubleValue("fromLat")) * f;
            double lng = o.getDoubleValue("fromLng") + (toLng - o.getDoubleValue("fromLng")) * f;
            JSONObject c = db.seed.getJSONObject("courier");
            return o("employeeName", c.getString("name"), "employeePhone", c.getString("phone"),
                    "distance", String.valueOf(Math.round(distance(lat, lng, toLat, toLng))), "lng", lng, "lat", lat,
                    "targetLng", toLng, "targetLat", toLat, "carType", 1);
        });
        // The sign is random hex, not an RSA2 signature over the other parameters as Alipay app
        // payment requires, so Alipay would refuse this order string.
        s.on("GET /pay/alipay", true, r -> {
            Object[] p = payable(db, r.user, r.s("orderNo"));
            return "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=" + r.s("orderNo")
                    + "&total_amount=" + yuan((Long) p[2]) + "&sign_type=RSA2&sign=" + hex(16);
        });
        // The prepayid is built from the order number and the sign is random hex, whereas WeChat
        // Pay issues the prepayid from its own order request and checks a signature over the other
        // fields, so WeChat would refuse this payment.
        s.on("GET /pay/wechat", true, r -> {
            payable(db, r.user, r.s("orderNo"));
            return o("appid", "YOUR_WECHAT_APP_ID", "partnerid", "1900000109", "prepayid", "wx" + r.s("orderNo"), "noncestr", hex(8),
                    "timestamp", String.valueOf(now() / 1000), "package", "Sign=WXPay", "sign", hex(16).toUpperCase(Locale.ROOT));
        });
        s.on("GET /pay/rate", false, r -> db.seed.getString("payRate"));
        s.on("POST /pay/balance", true, r -> {
            User u = r.user;
            Object[] p = payable(db, u, r.s("orderNo"));
            JSONObject o = (JSONObject) p[0], po = (JSONObject) p[1];
            long amount = (Long) p[2];
            if (po != null && po.getString("kind").equals("RECHARGE")) throw fail("充值订单请使用微信或支付宝支付");
            if (u.balance < amount) throw fail("余额不足");
            u.balance -= amount;
            if (amount > 0) db.txn(u, amount, r.s("orderNo"), "SHOPPING");
            if (o != null) paid(o);
            else {
                po.put("paid", true);
                JSONObject hb = db.hbGoods(po.getIntValue("hbGoodsId"));
                u.hongbaos.add(db.hongbao(u, hb, po.getIntValue("quantity") * hb.getIntValue("quantity"), "BUY"));
            }
            return "";
        });

        s.on("GET /redpackets/goods", false, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject h : objs(db.seed.get("hbGoods")))
                a.add(o("redPacketGoodsId", h.getIntValue("id"), "relationGoodsId", h.getIntValue("goodsId"), "subName", h.getString("sub"),
                        "currentPrice", fen(h.getLongValue("price")), "originalPrice", fen(h.getLongValue("orig")), "picture", pic(h.getIntValue("goodsId")),
                        "attrSpec", h.getString("spec"), "redPacketName", h.getString("name"), "quantity", h.getIntValue("quantity"),
                        "createTime", db.t0, "deleted", false, "stock", h.getIntValue("stock"), "status", 1));
            return page(a, r.i("offset"), r.i("limit"));
        });
        s.on("GET /redpackets/goods/check", true, r -> checkInfo(db, r.user, hbCalc(db, r), new ArrayList<>(), 0));
        s.on("POST /redpackets/orders", true, r -> {
            JSONObject c = hbCalc(db, r), hb = db.hbGoods(r.i("redPacketGoodsId"));
            if (hb.getIntValue("stock") < r.i("quantity")) throw fail("库存不足");
            hb.put("stock", hb.getIntValue("stock") - r.i("quantity"));
            useCoupon(c);
            String no = db.no("H");
            db.payOrders.put(no, o("no", no, "kind", "REDPACKET", "userId", r.user.id, "hbGoodsId", hb.getIntValue("id"),
                    "quantity", r.i("quantity"), "amount", c.getLongValue("pay"), "paid", false));
            return o("redPacketOrderNo", no);
        });
        s.on("GET /redpackets", true, r -> {
            JSONArray a = new JSONArray();
            for (JSONObject h : r.user.hongbaos)
                if (h.getIntValue("realQuantity") > 0) {
                    JSONObject v = h.clone();
                    v.put("goods", db.detail(db.g(h.getIntValue("goodsId")), r.user));
                    a.add(v);
                }
            return page(a, r.i("offset"), r.i("limit"));
        });
        s.on("POST /redpackets/send", true, r -> {
            JSONObject h = packet(r.user, r.s("redPacketNo"));
            if (!h.getString("source").equals("BUY")) throw fail("只有购买的红包可以发送");
            int q = r.i("quantity");
            if (q < 1 || q > h.getIntValue("realQuantity")) throw fail("红包数量不足");
            h.put("realQuantity", h.getIntValue("realQuantity") - q);
            r.user.hongbaos.add(db.hongbao(r.user, db.hbGoods(h.getIntValue("redPacketGoodsId")), q, "PRESENT"));
            return "";
        });
        s.on("GET /redpackets/redeem/check", true, r -> {
            JSONObject h = packet(r.user, r.s("redPacketNo"));
            List<int[]> items = Collections.singletonList(new int[]{h.getIntValue("goodsId"), 1});
            return checkInfo(db, r.user, calc(db, r.user, goodsTotal(db, null, items), "", 0, true, false), items, r.i("scopeType"));
        });
        s.on("POST /redpackets/redeem", true, r -> {
            JSONObject b = r.obj(), h = packet(r.user, str(b, "redPacketNo"));
            List<int[]> items = Collections.singletonList(new int[]{h.getIntValue("goodsId"), 1});
            JSONObject a = prepare(db, r.user, b, items);
            JSONObject o = newOrder(db, r.user, a, items, calc(db, r.user, goodsTotal(db, null, items), "", 0, true, false), "RED_PACKET", b);
            h.put("realQuantity", h.getIntValue("realQuantity") - 1);
            if (h.getIntValue("realQuantity") == 0) h.put("redPacketStatus", "RED_PACKET_USED");
            return paid(o);
        });

        s.on("GET /invoices/orders", true, r -> {
            Map<String, JSONArray> groups = new LinkedHashMap<>();
            for (JSONObject o : db.ordersOf(r.user))
                if (invoiceable(o)) groups.computeIfAbsent(new SimpleDateFormat("yyyy年MM月").format(new Date(o.getLongValue("payTime"))), k -> new JSONArray()).add(o);
            JSONArray a = new JSONArray();
            for (Map.Entry<String, JSONArray> e : groups.entrySet()) a.add(o("dateStr", e.getKey(), "orderList", e.getValue()));
            return a;
        });
        s.on("POST /invoices", true, r -> {
            JSONObject b = r.obj();
            if (str(b, "title").trim().isEmpty()) throw fail("请填写发票抬头");
            List<JSONObject> orders = new ArrayList<>();
            long sum = 0, first = Long.MAX_VALUE, last = 0;
            for (String no : str(b, "orderNo").split(","))
                if (!no.trim().isEmpty()) {
                    JSONObject o = db.order(r.user, no.trim());
                    if (!invoiceable(o)) throw fail("订单" + no + "不能开票");
                    orders.add(o);
                    sum += Long.parseLong(o.getString("payment"));
                    first = Math.min(first, o.getLongValue("payTime"));
                    last = Math.max(last, o.getLongValue("payTime"));
                }
            if (orders.isEmpty()) throw fail("请选择要开票的订单");
            SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd");
            JSONObject inv = o("ticketId", ++db.seq, "userId", r.user.id, "status", "WAITING", "ticketTime", now(), "completeTime", 0L,
                    "ticketAmount", fen(sum), "orderNo", str(b, "orderNo"), "rangeTime", day.format(new Date(first)) + "-" + day.format(new Date(last)));
            for (String k : new String[]{"ticketType", "title", "taxNo", "address", "phone", "bankName", "bankNo", "email"}) inv.put(k, str(b, k));
            for (JSONObject o : orders) o.put("ticketId", inv.getIntValue("ticketId"));
            db.invoices.add(inv);
            return "";
        });
        s.on("GET /invoices", true, r -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject inv : db.invoices) if (inv.getString("userId").equals(r.user.id)) l.add(0, issued(inv));
            return page(l, r.i("offset"), r.i("limit"));
        });
        s.on("POST /invoices/resend", true, r -> {
            JSONObject inv = invoice(db, r);
            if (issued(inv).getString("status").equals("WAITING")) throw fail("发票尚未开具");
            return "";
        });
        s.on("GET /invoices/linked-orders", true, r -> {
            int id = invoice(db, r).getIntValue("ticketId");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : db.ordersOf(r.user)) if (o.getIntValue("ticketId") == id) l.add(o);
            return l;
        });
    }

    /** The seeded orders of a user, placed at the seed's address and moved back in time to the given state. */
    static void seed(Store db, User u, List<JSONObject> specs) {
        for (JSONObject spec : specs) {
            List<int[]> items = new ArrayList<>();
            for (Object i : spec.getJSONArray("items")) items.add(new int[]{((JSONArray) i).getIntValue(0), ((JSONArray) i).getIntValue(1)});
            JSONObject o = newOrder(db, u, u.addresses.get(0), items, calc(db, u, goodsTotal(db, u, items), "", 0, false, true), "COMMON", new JSONObject());
            long t = db.t0 + spec.getLongValue("days") * DAY;
            o.putAll(o("createTime", t, "payTime", t + MIN, "expectDeliverTime", t + 3 * HOUR, "deliverStartTime", t + 150 * MIN,
                    "deliverFinishTime", t + 3 * HOUR, "orderStatus", spec.getString("status"), "lastTime", t + DAY));
        }
    }

    private static String str(JSONObject b, String k) { return b.getString(k) == null ? "" : b.getString(k); }

    private static List<int[]> items(JSONObject b) {
        List<int[]> l = new ArrayList<>();
        for (JSONObject i : objs(b.get("itemList"))) {
            if (i.getIntValue("quantity") <= 0) throw fail("商品数量不正确");
            l.add(new int[]{i.getIntValue("goodsId"), i.getIntValue("quantity")});
        }
        if (l.isEmpty()) throw fail("请选择商品");
        return l;
    }

    private static long goodsTotal(Store db, User u, List<int[]> items) {
        long total = 0;
        for (int[] i : items) {
            JSONObject g = db.g(i[0]);
            if (!onShelf(g)) throw fail(g.getString("name") + "已下架");
            total += u == null ? g.getLongValue("price") * i[1] : db.lineTotal(g, u, i[1]);
        }
        return total;
    }

    /**
     * Totals: a coupon (by number or user-coupon id) must be usable for the total; free orders (gift or red packet)
     * are discounted whole; freight is charged below the free-freight amount; VIP cashback is a share of what is paid for goods.
     */
    private static JSONObject calc(Store db, User u, long total, String couponNo, int couponUserId, boolean free, boolean freight) {
        JSONObject coupon = null;
        JSONArray coupons = new JSONArray();
        for (JSONObject c : u.coupons) {
            JSONObject v = couponView(c, total);
            if (c.getBooleanValue("used") || v.getBooleanValue("expired")) continue;
            coupons.add(v);
            if (!free && (c.getString("couponNo").equals(couponNo) || couponUserId != 0 && c.getIntValue("couponUserId") == couponUserId)) {
                if (!v.getBooleanValue("enableUse")) throw fail("该优惠券不满足使用条件");
                coupon = c;
            }
        }
        long disc = free ? total : coupon == null ? 0 : Math.min(total, Long.parseLong(coupon.getString("amount")));
        JSONObject f = db.seed.getJSONObject("freight");
        long post = !freight || total - disc >= f.getLongValue("free") ? 0 : f.getLongValue("fee");
        long vr = (total - disc) * db.seed.getLongValue("vipReturnPercent") / 100;
        return o("total", total, "disc", disc, "post", post, "pay", total - disc + post, "vipReturn", vr, "coupon", coupon,
                "coupons", free ? new JSONArray() : coupons);
    }

    private static JSONObject hbCalc(Store db, ShopServer.Req r) {
        JSONObject hb = db.hbGoods(r.i("redPacketGoodsId"));
        if (r.i("quantity") <= 0) throw fail("请选择数量");
        return calc(db, r.user, hb.getLongValue("price") * r.i("quantity"), "", r.i("userCouponId"), false, false);
    }

    private static void useCoupon(JSONObject calc) {
        JSONObject c = calc.getJSONObject("coupon");
        if (c != null) {
            c.put("used", true);
            c.put("consumeTime", now());
        }
    }

    /** OrderCheckInfo with delivery slots: today's (instant delivery first) only for scope type 1, tomorrow's, and pre-sale ones. */
    private static JSONObject checkInfo(Store db, User u, JSONObject c, List<int[]> items, int scopeType) {
        long n = now(), presale = n + DAY;
        for (int[] i : items) presale = Math.max(presale, db.g(i[0]).getLongValue("presaleDeliver"));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        JSONArray today = new JSONArray(), later = new JSONArray();
        if (scopeType == 1 && hour >= 8 && hour < 21) today.add(new SimpleDateFormat("HH:mm").format(new Date(n + 30 * MIN)) + "(立即配送)");
        for (int h = 9; h <= 21; h += 2) {
            later.add(String.format("%02d:00", h));
            if (scopeType == 1 && h > hour + 1) today.add(String.format("%02d:00", h));
        }
        return o("perSaleDate", presale, "today", n, "tomorrow", n + DAY, "moments1", today, "moments2", later, "moments3", later,
                "totalFee", fen(c.getLongValue("total")), "postFee", fen(c.getLongValue("post")), "discountFee", fen(c.getLongValue("disc")),
                "payment", fen(c.getLongValue("pay")), "coupons", c.get("coupons"), "balance", fen(u.balance), "vipReturn", fen(c.getLongValue("vipReturn")));
    }

    private static JSONObject giftFor(Store db, User u, String code, List<int[]> items) {
        for (JSONObject g : u.gifts)
            if (g.getString("code").equalsIgnoreCase(code)) {
                if (g.getBooleanValue("used")) throw fail("该礼品码已使用");
                if (g.getLongValue("endDate") < now()) throw fail("该礼品码已过期");
                if (items.size() != 1 || items.get(0)[0] != g.getIntValue("goodsId") || items.get(0)[1] != 1) throw fail("礼品商品不符");
                return g;
            }
        throw fail("礼品码无效");
    }

    /** The user's address for the order, once it is in a delivery scope and the goods are in stock. */
    private static JSONObject prepare(Store db, User u, JSONObject b, List<int[]> items) {
        JSONObject a = null;
        for (JSONObject x : u.addresses) if (x.getIntValue("userAddressId") == b.getIntValue("addressId")) a = x;
        if (a == null) throw fail("请确认地址信息");
        if (a.getIntValue("scopeType") == 0) throw fail("该地址无法配送!");
        for (int[] i : items) {
            JSONObject g = db.g(i[0]);
            if (g.getIntValue("stock") < i[1]) throw fail(g.getString("name") + "库存不足");
        }
        return a;
    }

    private static JSONObject newOrder(Store db, User u, JSONObject a, List<int[]> items, JSONObject c, String type, JSONObject b) {
        long n = now();
        String no = db.no("");
        JSONArray list = new JSONArray();
        for (int[] i : items) {
            JSONObject g = db.g(i[0]);
            g.put("stock", g.getIntValue("stock") - i[1]);
            long line = type.equals("COMMON") ? db.lineTotal(g, u, i[1]) : g.getLongValue("price") * i[1];
            list.add(o("orderItemId", ++db.seq, "orderItemNo", no + "-" + (list.size() + 1), "orderNo", no, "goodsId", i[0],
                    "goodsName", g.getString("name"), "goodsPic", pic(i[0]), "currentPrice", fen(line / i[1]),
                    "warehouseId", a.getIntValue("warehouseId"), "quantity", i[1], "oneYuan", false));
            if (type.equals("COMMON")) u.cart.removeIf(l -> l.getIntValue("goodsId") == i[0]);
        }
        useCoupon(c);
        boolean now = b.getBooleanValue("immediateDeliver");
        long expect = n + 2 * HOUR;
        try {
            if (!now && !str(b, "expectDeliverTime").isEmpty()) expect = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(b, "expectDeliverTime")).getTime();
        } catch (ParseException ignored) {
        }
        JSONObject scope = db.scopeAt(a.getDoubleValue("lat"), a.getDoubleValue("lng")), coupon = c.getJSONObject("coupon");
        JSONObject o = o("orderId", ++db.seq, "orderNo", no, "totalFee", fen(c.getLongValue("total")), "discountFee", fen(c.getLongValue("disc")),
                "deliverType", now ? "DELIVERY_TYPE_IMMEDIATE_DELIVER" : a.getIntValue("scopeType") == 2 ? "TOMORROW_DELIVER" : "DELIVERY_TYPE_SPECIFIC_TIME_DELIVER",
                "orderStatus", "WAIT_BUYER_PAY", "itemList", list, "createTime", n, "receiverName", a.getString("userName"),
                "receiverDistrict", a.getString("district"), "receiverStreet", a.getString("street"), "receiverAddress", a.getString("address"),
                "receiverPhone", a.getString("phone"), "addressTag", a.getString("tag"), "addressName", a.getString("name"),
                "lat", a.getDoubleValue("lat"), "lng", a.getDoubleValue("lng"), "remark", str(b, "remark"), "postFee", fen(c.getLongValue("post")),
                "userId", u.id, "payment", fen(c.getLongValue("pay")), "lastTime", 0L, "payTime", 0L,
                "expectDeliverTime", now ? n + 30 * MIN : expect, "deliverStartTime", 0L, "deliverFinishTime", 0L, "nowTime", n,
                "userDisplay", true, "nickname", db.seed.getJSONObject("courier").getString("name"), "refundNo", "", "select", false,
                "deleted", false, "orderType", type, "couponUserId", coupon == null ? 0 : coupon.getIntValue("couponUserId"),
                "vipReturn", c.getLongValue("vipReturn"), "fromLat", scope.getDoubleValue("lat"), "fromLng", scope.getDoubleValue("lng"), "ticketId", 0);
        db.orders.put(no, o);
        return o;
    }

    private static JSONObject paid(JSONObject o) {
        o.put("orderStatus", "WAIT_SELLER_SEND_GOODS");
        o.put("payTime", now());
        return o;
    }

    /** {goods order, pay order, amount} of an unpaid order of the user. */
    private static Object[] payable(Store db, User u, String no) {
        JSONObject o = db.orders.get(no), p = db.payOrders.get(no);
        if (o != null && o.getString("userId").equals(u.id)) {
            db.refresh(o);
            if (!o.getString("orderStatus").equals("WAIT_BUYER_PAY")) throw fail("订单已支付或已关闭");
            return new Object[]{o, null, Long.parseLong(o.getString("payment"))};
        }
        if (p == null || !p.getString("userId").equals(u.id)) throw fail("订单不存在");
        if (p.getBooleanValue("paid")) throw fail("订单已支付");
        return new Object[]{null, p, p.getLongValue("amount")};
    }

    private static JSONObject packet(User u, String no) {
        for (JSONObject h : u.hongbaos) if (h.getString("redPacketNo").equals(no) && h.getIntValue("realQuantity") > 0) return h;
        throw fail("红包不存在或已用完");
    }

    private static boolean invoiceable(JSONObject o) {
        String st = o.getString("orderStatus");
        return (st.equals("WAIT_BUYER_COMMENT") || st.equals("ORDER_FINISH")) && o.getString("orderType").equals("COMMON")
                && Long.parseLong(o.getString("payment")) > 0 && o.getIntValue("ticketId") == 0;
    }

    /** Invoices are issued a minute after they are asked for. */
    private static JSONObject issued(JSONObject inv) {
        if (inv.getString("status").equals("WAITING") && now() - inv.getLongValue("ticketTime") >= MIN) {
            inv.put("status", "COMPLETE");
            inv.put("completeTime", inv.getLongValue("ticketTime") + MIN);
        }
        return inv;
    }

    private static JSONObject invoice(Store db, ShopServer.Req r) {
        for (JSONObject inv : db.invoices)
            if (inv.getIntValue("ticketId") == r.i("ticketId") && inv.getString("userId").equals(r.user.id)) return inv;
        throw fail("发票不存在");
    }
}
