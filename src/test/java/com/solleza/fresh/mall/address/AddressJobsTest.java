/*
 * Exercises the address screens against the shop server started per test. It covers list
 * management in AddressActivity, the add and edit form in AddNewAddressActivity with MapActivity
 * picking the community, and scope selection from MapActivity and SelectAddressActivity. It also
 * checks the polygons drawn by DeliveryAreaActivity. The helpers login, call, addresses, rows,
 * row, text, find and shows are inherited from the base classes. Since the main looper is paused,
 * every screen's network reply is awaited with waitUntil before anything is asserted on it.
 */
package com.solleza.fresh.mall.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.MapView;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.orhanobut.hawk.Hawk;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.address.ui.activity.AddNewAddressActivity;
import com.solleza.fresh.mall.address.ui.activity.AddressActivity;
import com.solleza.fresh.mall.address.ui.activity.DeliveryAreaActivity;
import com.solleza.fresh.mall.address.ui.activity.MapActivity;
import com.solleza.fresh.mall.address.ui.activity.SelectAddressActivity;
import com.solleza.fresh.mall.baen.Address;
import com.solleza.fresh.mall.baen.DeliveryScope;
import com.solleza.fresh.mall.baen.Place;
import com.solleza.fresh.mall.common.api.ApiConstants;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.event.SwitchCityServer;
import com.solleza.fresh.mall.main.ui.activity.LoginActivity;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Addresses and delivery area (J39–J43). */
public class AddressJobsTest extends JobTestSupport {

    @Before
    public void city() {
        // As the home tab does when it locates the user (TopFragment) and finds no place nearby,
        // so it sends the user here with no place chosen.
        Hawk.put("HAWK_KEY_CITY_DATA", ApiConstants.INSTANCE.getCityServer("0591"));
    }

    // J39: set default and delete each reach their own API; a row tap returns the address.
    @Test
    public void manageAddresses() throws Exception {
        login("13800138000");
        // One address is added through the server's API before the screen opens. The list
        // therefore starts with two rows: the account's existing address first, then this one.
        JSONObject added = call("POST", "/addresses", "userName=李四&phone=13900000000&street=2号&tag=公司&address=a&placeId=2"
                + "&lat=26.0858&lng=119.297&name=东街口");
        // The id the server assigns is kept so the address can be followed as rows move.
        int newId = added.getJSONObject("data").getIntValue("userAddressId");
        AddressActivity activity = Robolectric.buildActivity(AddressActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_address);
        waitUntil(() -> rows(list) == 2);
        assertEquals("张三", text(row(list, 0), R.id.tv_name));

        // Making the second row the default moves it to the top. The wait checks this on screen,
        // and the next assertions check it on the server.
        row(list, 1).findViewById(R.id.tv_default).performClick();
        waitUntil(() -> rows(list) == 2 && "李四".equals(text(row(list, 0), R.id.tv_name)));
        assertEquals(newId, addresses().getJSONObject(0).getIntValue("userAddressId"));
        assertTrue(addresses().getJSONObject(0).getBooleanValue("def"));

        // Edit calls no API; it starts the form in mode 1 with the address as a Serializable
        // extra.
        row(list, 0).findViewById(R.id.tv_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("address_ui_mode", -1));
        assertEquals(newId, ((Address) edit.getSerializableExtra("edit_address")).getUserAddressId());

        // After the reorder, row 1 is the original address, so deleting it leaves only the new one
        // on the server.
        row(list, 1).findViewById(R.id.tv_delete).performClick();
        waitUntil(() -> rows(list) == 1);
        assertEquals(1, addresses().size());
        assertEquals(newId, addresses().getJSONObject(0).getIntValue("userAddressId"));

        // With is_select the same screen acts as a picker: delete is hidden, and a row tap
        // finishes with the address as the result.
        Intent select = new Intent().putExtra("is_select", true);
        AddressActivity picker = Robolectric.buildActivity(AddressActivity.class, select).setup().get();
        RecyclerView pickList = picker.findViewById(R.id.rv_address);
        waitUntil(() -> rows(pickList) == 1);
        assertEquals(View.GONE, row(pickList, 0).findViewById(R.id.tv_delete).getVisibility());
        row(pickList, 0).findViewById(R.id.layout_address).performClick();
        assertTrue(picker.isFinishing());
        Address chosen = (Address) shadowOf(picker).getResultIntent().getSerializableExtra("result_selected_address");
        assertEquals(newId, chosen.getUserAddressId());
    }

    // J40 + J41: the form's checks in order, the community picked on the map, then added; then edited.
    @Test
    public void addAndEditAddress() throws Exception {
        login("13800138000");
        AddNewAddressActivity form = Robolectric.buildActivity(AddNewAddressActivity.class,
                new Intent().putExtra("address_ui_mode", 0)).setup().get();
        // The form takes its city from the 0591 session and the city data set before the test.
        assertEquals("福州市", text(form.getWindow().getDecorView(), R.id.tv_city_name));
        View commit = form.findViewById(R.id.tv_commit);
        // The form checks its fields in a fixed order, stopping at the first missing one with a
        // toast: community, then name, phone and street number.
        commit.performClick();
        assertEquals("请选择小区", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.tv_address_name).performClick();
        // The community field starts MapActivity for a result. Robolectric does not start it, so
        // the test builds it from the same intent.
        Intent toMap = shadowOf(form).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), toMap.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap).setup().get();
        RecyclerView places = map.findViewById(R.id.rv_address_result);
        waitUntil(() -> rows(places) > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows(places); i++) names.add(text(row(places, i), R.id.tv_name));
        // The map lists the server's places in their order, and the first one is picked.
        assertEquals(java.util.Arrays.asList("五一广场", "三坊七巷", "东街口"), names);
        row(places, 0).findViewById(R.id.tv_name).performClick();
        // Opened from the form, a pick only returns a result and starts no other screen.
        assertTrue(map.isFinishing());
        assertNull(shadowOf(map).getNextStartedActivity());
        // receiveResult delivers the map's result intent to the form's onActivityResult, as the
        // system would.
        shadowOf(form).receiveResult(toMap, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertEquals("五一广场", text(form.getWindow().getDecorView(), R.id.tv_address_name));

        commit.performClick();
        assertEquals("请填写收货人姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_name)).setText("李四");
        commit.performClick();
        assertEquals("请填写手机", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_phone)).setText("13900000000");
        commit.performClick();
        assertEquals("请填写门牌号", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_street)).setText("8号楼");
        form.findViewById(R.id.tv_type_3).performClick();
        commit.performClick();
        // Saving waits on the server's reply, so the form finishes only once it arrives.
        waitUntil(form::isFinishing);
        assertEquals("成功添加地址", ShadowToast.getTextOfLatestToast());
        // The new address is second on the server, after the account's existing one; the tag comes
        // from tv_type_3 tapped above.
        JSONObject saved = addresses().getJSONObject(1);
        assertEquals("公司", saved.getString("tag"));
        assertEquals("五一广场", saved.getString("name"));
        assertEquals(1, saved.getIntValue("scopeType"));

        // The saved JSON is parsed back into an Address so the form can open in edit mode, as the
        // list's edit button does.
        Address edit = JSON.parseObject(saved.toJSONString(), Address.class);
        AddNewAddressActivity editor = Robolectric.buildActivity(AddNewAddressActivity.class,
                new Intent().putExtra("address_ui_mode", 1).putExtra("edit_address", edit)).setup().get();
        // Edit mode fills the fields from the address, and the same street-number check applies on
        // commit.
        assertEquals("8号楼", ((EditText) editor.findViewById(R.id.et_street)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_street)).setText("");
        editor.findViewById(R.id.tv_commit).performClick();
        assertEquals("请填写门牌号", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.et_street)).setText("9号楼");
        // The city is switched to the second option before saving, and the label follows at once.
        editor.findViewById(R.id.tv_city_name).performClick();
        editor.getWindow().getDecorView().findViewById(R.id.tv_xiamen).performClick();
        assertEquals("厦门市", text(editor.getWindow().getDecorView(), R.id.tv_city_name));
        editor.findViewById(R.id.tv_commit).performClick();
        waitUntil(editor::isFinishing);
        assertEquals("成功修改地址", ShadowToast.getTextOfLatestToast());
        assertEquals("9号楼", addresses().getJSONObject(1).getString("street"));
        // The tag chosen at creation survives the edit.
        assertEquals("公司", addresses().getJSONObject(1).getString("tag"));
    }

    // J41: from the delivery-address screen a place sets the scope and opens the home; a place outside
    // every scope is refused; search suggestions; the area link.
    @Test
    public void pickPlaceSetsScope() {
        // When the caller is named as SelectAddressActivity, a pick saves the delivery scope and
        // opens MainActivity instead of returning a result.
        Intent intent = new Intent().putExtra("KEY_FROM_ACTIVITY", "SelectAddressActivity");
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        FloatingSearchView search = map.findViewById(R.id.floating_search_view);
        search.setSearchFocused(true);
        search.setSearchText("机场");
        // The suggestions are shown in a RecyclerView inside FloatingSearchView, which is found by
        // its type.
        RecyclerView suggestions = find(search, RecyclerView.class);
        waitUntil(() -> rows(suggestions) == 1);
        row(suggestions, 0).performClick();
        // The refusal comes asynchronously, so the test waits for any toast before reading it.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("该地址不在配送范围内", ShadowToast.getTextOfLatestToast());
        // A refused place stores no scope and leaves the map open.
        assertNull(scope("0591"));
        assertFalse(map.isFinishing());

        RecyclerView places = map.findViewById(R.id.rv_address_result);
        waitUntil(() -> rows(places) > 0);
        // The third place lies inside a scope. It is saved under the Hawk key for 0591, and the
        // session's scope then names warehouse 1.
        row(places, 2).findViewById(R.id.tv_name).performClick();
        waitUntil(map::isFinishing);
        DeliveryScope scope = scope("0591");
        assertEquals("东街口", scope.getName());
        assertEquals(1, scope.getScopeType());
        assertEquals(1, SessionManager.getInstance().getDeliveryScope().getWarehouseId());
        assertEquals(MainActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        map.findViewById(R.id.tv_to_see_area).performClick();
        assertEquals(DeliveryAreaActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    // J41: opened with no caller named, the map returns the place as to the address form.
    @Test
    public void mapWithoutCallerReturnsPlace() {
        // With no KEY_FROM_ACTIVITY extra, the first place comes back under the place extra and
        // the map finishes.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        RecyclerView places = map.findViewById(R.id.rv_address_result);
        waitUntil(() -> rows(places) > 0);
        row(places, 0).findViewById(R.id.tv_name).performClick();
        assertTrue(map.isFinishing());
        assertEquals("五一广场", ((Place) shadowOf(map).getResultIntent().getSerializableExtra("place")).getName());
    }

    // J41: without the location permission the map asks for it, says why when refused, and opens when granted.
    @Test
    public void mapAsksForLocation() {
        // Denying coarse location, which the base class granted, makes the map request
        // permissions; the test reads back the request code it used.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                new Intent().putExtra("KEY_FROM_ACTIVITY", "SelectAddressActivity")).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        assertEquals(2001, asked.requestCode);
        // The test calls onRequestPermissionsResult itself, reusing the requested permissions. A
        // denial gives a toast, and a later grant loads the three places.
        map.onRequestPermissionsResult(2001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("该功能需要开启位置权限", ShadowToast.getTextOfLatestToast());
        map.onRequestPermissionsResult(2001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        RecyclerView places = map.findViewById(R.id.rv_address_result);
        waitUntil(() -> rows(places) == 3);
    }

    // J42: Back is refused until a scope is chosen; a saved address sets it; the city switch reloads the tabs.
    @Test
    public void chooseDeliveryAddressAndCity() throws Exception {
        // Before login the screen offers a login action instead of the add action, and it will not
        // close.
        SelectAddressActivity out = Robolectric.buildActivity(SelectAddressActivity.class).setup().get();
        assertEquals("去登录", text(out.getWindow().getDecorView(), R.id.tv_action_address));
        out.findViewById(R.id.tv_action_address).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        // Both the Back key and the back icon are refused while no scope is chosen. A message
        // stays on screen as well as the toast.
        pressBack(out);
        assertEquals("必须选择地址才可使用其他功能!", ShadowToast.getTextOfLatestToast());
        assertFalse(out.isFinishing());
        out.findViewById(R.id.iv_back).performClick();
        assertFalse(out.isFinishing());
        assertTrue(shows(out.getWindow().getDecorView(), "必须选择地址才可使用其他功能"));

        // After login, a subscriber is registered on the bus that was reset for this test, so it
        // counts only this test's city switches.
        login("13800138000");
        CitySwitches events = new CitySwitches();
        EventBus.getDefault().register(events);
        Hawk.put("delivery0591", new DeliveryScope()); // a place chosen before in the city the screen opens in
        ActivityController<SelectAddressActivity> controller = Robolectric.buildActivity(SelectAddressActivity.class).setup();
        SelectAddressActivity select = controller.get();
        assertEquals("新增收货地址", text(select.getWindow().getDecorView(), R.id.tv_action_address));
        // The map is opened naming this screen as its caller, which gives the scope-saving
        // behaviour tested in pickPlaceSetsScope.
        select.findViewById(R.id.tv_to_map).performClick();
        assertEquals("SelectAddressActivity", shadowOf(select).getNextStartedActivity().getStringExtra("KEY_FROM_ACTIVITY"));
        select.findViewById(R.id.tv_selected_city_title).performClick();
        RecyclerView cities = select.findViewById(R.id.rv_support_city);
        assertEquals(2, rows(cities));
        // The first city row switches the session's area code to 0592 at once, and the
        // current-city label follows.
        row(cities, 0).findViewById(R.id.tv_city).performClick();
        assertEquals("0592", SessionManager.getInstance().getAreaCode());
        assertEquals("厦门市", text(select.getWindow().getDecorView(), R.id.tv_current_city));
        // No scope is stored for 0592 yet, so the back icon is refused again.
        select.findViewById(R.id.iv_back).performClick();
        assertFalse(select.isFinishing());

        RecyclerView list = select.findViewById(R.id.rv_address);
        // The one address for 0592 shows its delivery-type label. Tapping it stores its place as
        // the 0592 scope and closes the screen.
        waitUntil(() -> rows(list) == 1);
        assertEquals("即时达", text(row(list, 0), R.id.tv_scope_type));
        row(list, 0).findViewById(R.id.root).performClick();
        waitUntil(select::isFinishing);
        assertEquals("五一广场", scope("0592").getName());
        // No switch event was posted by picking the city or by finishing; one arrives only when
        // the screen is destroyed.
        assertEquals(0, events.count);
        controller.destroy();
        assertEquals(1, events.count);
        // A new screen finds a scope stored for the current area code, so Back now closes it.
        SelectAddressActivity again = Robolectric.buildActivity(SelectAddressActivity.class).setup().get();
        pressBack(again);
        assertTrue(again.isFinishing());
    }

    /**
     * Sends a full key press, down then up, so Back is handled as a real key press would be.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // J43: every scope of the city is drawn, as an area with its dotted edge.
    @Test
    public void deliveryAreaDrawsScopes() {
        DeliveryAreaActivity area = Robolectric.buildActivity(DeliveryAreaActivity.class).setup().get();
        MapView map = area.findViewById(R.id.map);
        // The scopes arrive from the server, so the test waits for both polygons; each scope also
        // adds one polyline for its edge.
        waitUntil(() -> map.getMap().getPolygons().size() == 2);
        assertEquals(2, map.getMap().getPolylines().size());
        assertEquals(5, map.getMap().getPolylines().get(0).getOptions().getPoints().size());
        assertEquals(26.044, map.getMap().getPolygons().get(0).getOptions().getPoints().get(0).latitude, 1e-9);
    }

    /** Stands for the tabs that reload on a city switch (TopFragment, CategoryFragment, SaleFragment). */
    public static class CitySwitches {
        /**
         * Counts every SwitchCityServer posted while this object is registered.
         */
        int count;

        @Subscribe
        public void on(SwitchCityServer event) { count++; }
    }

    /**
     * Scopes are stored in Hawk per area code under "delivery" plus the code, e.g. delivery0591.
     * The result is null when none was chosen for that city.
     */
    private static DeliveryScope scope(String city) {
        return Hawk.get("delivery" + city);
    }
}
