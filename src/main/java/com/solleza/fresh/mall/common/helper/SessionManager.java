/*
 * Process-wide singleton holding session state in memory; getInstance, get and peekInstance all
 * return the same eagerly created instance. isLoggedIn and isLogin depend only on user being
 * non-null. The area code and the city code are one field under two names.
 */
package com.solleza.fresh.mall.common.helper;

import com.solleza.fresh.mall.baen.DeliveryScope;
import com.solleza.fresh.mall.baen.Place;
import com.solleza.fresh.mall.baen.User;
import com.solleza.fresh.mall.baen.UserRelatedInfo;

/**
 * The session: the logged-in user (null when logged out), the place and delivery scope chosen,
 * and the city's area code. Requests send the user's token, the scope's warehouse and the area code.
 */
public class SessionManager {

    public static final SessionManager instance = new SessionManager();

    private User user;
    /**
     * Starts non-null, and clearSession replaces it with a fresh empty object rather than null.
     */
    private UserRelatedInfo userRelatedInfo = new UserRelatedInfo();
    private DeliveryScope deliveryScope;
    // Until the home tab finds a place nearby: the point it searches from outside the supported cities.
    private Place place = new Place(0, "", "", 26.074268, 119.296389);
    /**
     * Defaults to 0591, the same code ApiConstants.getCityServer falls back to.
     */
    private String areaCode = "0591";

    public static SessionManager getInstance() {
        return instance;
    }

    public static SessionManager get() {
        return instance;
    }

    public static SessionManager peekInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public boolean isLogin() {
        return isLoggedIn();
    }

    public void clearSession() {
        // Clears only the user data; the delivery scope, place and area code survive a logout.
        user = null;
        userRelatedInfo = new UserRelatedInfo();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public UserRelatedInfo getUserRelatedInfo() {
        return userRelatedInfo;
    }

    public void setUserRelatedInfo(UserRelatedInfo userRelatedInfo) {
        this.userRelatedInfo = userRelatedInfo;
    }

    /**
     * The warehouse of the chosen delivery scope, 0 before one is chosen.
     */
    public int getWarehouseId() {
        // A null scope yields 0, so a warehouse id can be sent before any scope is chosen.
        return deliveryScope == null ? 0 : deliveryScope.getWarehouseId();
    }

    public DeliveryScope getDeliveryScope() {
        return deliveryScope;
    }

    public void setDeliveryScope(DeliveryScope deliveryScope) {
        this.deliveryScope = deliveryScope;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getCityCode() {
        return areaCode;
    }

    /**
     * Writes the same field as setAreaCode, so either setter changes both getters.
     */
    public void setCityCode(String cityCode) {
        this.areaCode = cityCode;
    }
}
