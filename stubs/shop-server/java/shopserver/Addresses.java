// Stand-in for the shop server: delivery addresses, delivery scopes (point in polygon) and the places table
// that the AMap cloud-search stand-in queries (/amap/cloud/around, /amap/cloud/local).
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.*;

import static shopserver.Store.*;

final class Addresses {
    Addresses(ShopServer s) {
        Store db = s.db;
        s.on("GET /addresses", true, r -> {
            List<JSONObject> l = new ArrayList<>(r.user.addresses);
            l.sort((a, b) -> Boolean.compare(b.getBooleanValue("def"), a.getBooleanValue("def")));
            return l;
        });
        s.on("POST /addresses", true, r -> save(db, r, new JSONObject()));
        s.on("POST /addresses/update", true, r -> save(db, r, find(r)));
        s.on("POST /addresses/default", true, r -> {
            JSONObject a = find(r);
            for (JSONObject x : r.user.addresses) x.put("def", x == a);
            return "";
        });
        s.on("POST /addresses/delete", true, r -> {
            JSONObject a = find(r);
            r.user.addresses.remove(a);
            if (a.getBooleanValue("def") && !r.user.addresses.isEmpty()) r.user.addresses.get(0).put("def", true);
            return "";
        });
        s.on("GET /delivery/scope", false, r -> {
            JSONObject scope = db.scopeAt(r.d("lat"), r.d("lng"));
            if (scope == null) throw fail("该地址不在配送范围内");
            return scope(scope);
        });
        s.on("GET /delivery/scopes", false, r -> {
            String city = db.cityName(r.header("AreaCode")) == null ? "0591" : r.header("AreaCode");
            JSONArray a = new JSONArray();
            for (JSONObject sc : objs(db.seed.get("scopes"))) if (sc.getString("city").equals(city)) a.add(scope(sc));
            return a;
        });
        s.on("GET /amap/cloud/around", false, r -> places(db, null, r.d("lat"), r.d("lng"), r.d("radius"), r.s("keyword")));
        s.on("GET /amap/cloud/local", false, r -> {
            for (JSONObject c : objs(db.seed.get("cities")))
                if (!r.s("city").isEmpty() && c.getString("cityName").startsWith(r.s("city").replace("市", "")))
                    return places(db, c.getString("cityCode"), c.getDoubleValue("lat"), c.getDoubleValue("lng"), 0, r.s("keyword"));
            return new JSONArray();
        });
    }

    private static JSONObject find(ShopServer.Req r) {
        for (JSONObject a : r.user.addresses) if (a.getIntValue("userAddressId") == r.i("userAddressId")) return a;
        throw fail("地址不存在");
    }

    private static Object save(Store db, ShopServer.Req r, JSONObject a) {
        if (r.s("userName").trim().isEmpty()) throw fail("请填写收货人姓名");
        if (r.s("phone").trim().isEmpty()) throw fail("请填写手机");
        if (r.s("street").trim().isEmpty()) throw fail("请填写门牌号");
        if (r.s("lat").isEmpty() || r.s("lng").isEmpty()) throw fail("请选择小区");
        boolean added = !a.containsKey("userAddressId");
        db.address(r.user, a, r.s("userName").trim(), r.s("phone").trim(), r.s("street").trim(), r.s("tag"), r.s("address"), r.i("placeId"),
                r.d("lat"), r.d("lng"), r.s("name"));
        if (added) r.user.addresses.add(a);
        return a;
    }

    private static JSONObject scope(JSONObject s) {
        return o("scopeType", s.getIntValue("scopeType"), "warehouseId", s.getIntValue("warehouseId"), "name", s.getString("name"),
                "address", s.getString("address"), "lat", s.getDoubleValue("lat"), "lng", s.getDoubleValue("lng"),
                "scopeFixed", s.getJSONArray("scopeFixed"), "storageId", s.getIntValue("warehouseId"));
    }

    /** Places of a city (or of any city when null) within radius metres (0: no limit) whose name or address holds the keyword, nearest first. */
    private static JSONArray places(Store db, String city, double lat, double lng, double radius, String keyword) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject p : objs(db.seed.get("places"))) {
            double d = distance(lat, lng, p.getDoubleValue("lat"), p.getDoubleValue("lng"));
            if ((city == null || city.equals(p.getString("city"))) && (radius <= 0 || d <= radius)
                    && (p.getString("title") + p.getString("snippet")).contains(keyword.trim()))
                hits.add(o("id", p.getString("id"), "title", p.getString("title"), "snippet", p.getString("snippet"),
                        "lat", p.getDoubleValue("lat"), "lng", p.getDoubleValue("lng"), "distance", (int) Math.round(d)));
        }
        hits.sort(Comparator.comparingInt(p -> p.getIntValue("distance")));
        return new JSONArray(new ArrayList<>(hits));
    }
}
