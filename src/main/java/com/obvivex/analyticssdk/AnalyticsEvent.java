/*
 * Records analytics events. Each public method flattens its info object into alternating name and
 * value pairs and hands them to record. record asks BaseSdk for an event, copies the user's seven
 * fields and then the event's own fields into eventMap as strings, and submits the event to
 * Reporter. The Context parameters are not passed on. sharedUserInfo returns one process-wide
 * UserInfo, while each info class starts with a fresh UserInfo of its own.
 */
package com.obvivex.analyticssdk;

import android.content.Context;

import com.obvivex.analyticssdk.storage.Event;
import com.obvivex.analyticssdk.storage.Reporter;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's events: each is stored in the current session with the info's fields; before
 * BaseSdk's init they are dropped.
 */
public class AnalyticsEvent {

    public static class UserInfo {
        /**
         * The one shared instance; the info classes use it only if a caller assigns it to their
         * user field.
         */
        private static final UserInfo sShared = new UserInfo();
        /**
         * The strings start empty, so an unset user field is written as "" rather than "null";
         * userLev starts at 0.
         */
        public String userName = "";
        public String userRoleId = "";
        public String userType = "";
        public String areaName = "";
        public int userLev;
        public String vipLev = "";
        public String leaderRank = "";

        public static UserInfo sharedUserInfo() {
            return sShared;
        }
    }

    public static class LoginInfo {
        public UserInfo user = new UserInfo();
        public int type;
        public boolean isUserNew;
    }

    public static class RegisterInfo {
        public UserInfo user = new UserInfo();
    }

    public static class PurchaseInfo {
        public UserInfo user = new UserInfo();
        public boolean isUserNew;
        public boolean isAreaNew;
        public int payPrice;
        public int cardPrice;
        public int currencyNum;
        public String orderId = "";
        public int cardRebate;
    }

    public static class CurrencyInfo {
        public UserInfo user = new UserInfo();
        public String type = "";
        public int num;
    }

    public static class ItemInfo {
        public UserInfo user = new UserInfo();
        public String type = "";
        public int itemId;
        public String itemName = "";
        public int itemNum;
    }

    public static class CustomInfo {
        public UserInfo user = new UserInfo();
        public Map<String, Object> custom = new HashMap<>();
    }

    private static void record(String eventId, String eventExt, UserInfo user, Object... fields) {
        Event event = BaseSdk.event(eventId, eventExt);
        // Null while BaseSdk is not ready, in which case the event is dropped without an error.
        if (event == null) {
            return;
        }
        // Each pair is a name followed by a value. Every value goes through String.valueOf, so 5
        // becomes "5", true becomes "true" and null becomes "null".
        Object[] userFields = {"userName", user.userName, "userRoleId", user.userRoleId, "userType", user.userType,
            "areaName", user.areaName, "userLev", user.userLev, "vipLev", user.vipLev, "leaderRank", user.leaderRank};
        // User fields go in first and then the event's fields, so a custom field named userLev
        // replaces the user's level.
        for (Object[] pairs : new Object[][] {userFields, fields}) {
            // Steps by two, so every array must hold complete name-value pairs.
            for (int i = 0; i < pairs.length; i += 2) {
                event.eventMap.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        Reporter.submitRecord(event);
    }

    public static void onLogin(Context context, LoginInfo info) {
        // Login and logout send the same fields under different event ids.
        record("login", "", info.user, "type", info.type, "isUserNew", info.isUserNew);
    }

    public static void logout(Context context, LoginInfo info) {
        record("logout", "", info.user, "type", info.type, "isUserNew", info.isUserNew);
    }

    public static void onRegister(Context context, RegisterInfo info) {
        record("register", "", info.user);
    }

    public static void onPurchase(Context context, PurchaseInfo info) {
        // The purchase fields follow the user fields; orderId is the only text among them.
        record("purchase", "", info.user, "isUserNew", info.isUserNew, "isAreaNew", info.isAreaNew,
                "payPrice", info.payPrice, "cardPrice", info.cardPrice, "currencyNum", info.currencyNum,
                "orderId", info.orderId, "cardRebate", info.cardRebate);
    }

    public static void consumeCurrencyWithType(Context context, CurrencyInfo info) {
        record("currency_consume", "", info.user, "type", info.type, "num", info.num);
    }

    public static void getCurrencyWithType(Context context, CurrencyInfo info) {
        record("currency_get", "", info.user, "type", info.type, "num", info.num);
    }

    public static void getItem(Context context, ItemInfo info) {
        record("item_get", "", info.user, "type", info.type, "itemId", info.itemId, "itemName", info.itemName,
                "itemNum", info.itemNum);
    }

    public static void consumeItem(Context context, ItemInfo info) {
        record("item_consume", "", info.user, "type", info.type, "itemId", info.itemId, "itemName", info.itemName,
                "itemNum", info.itemNum);
    }

    /** A null label makes a count event; ext, when given, is kept in the map. */
    public static void setCustomEvent(Context context, String eventId, String ext, CustomInfo info, String label) {
        // Two slots per custom entry, plus two for ext when it is non-empty; for example, three
        // entries and ext "x" give 8 slots.
        Object[] fields = new Object[info.custom.size() * 2 + (ext == null || ext.isEmpty() ? 0 : 2)];
        int i = 0;
        for (Map.Entry<String, Object> e : info.custom.entrySet()) {
            fields[i++] = e.getKey();
            fields[i++] = e.getValue();
        }
        // Slots are left over only when ext was counted, so an empty or null ext adds nothing.
        if (i < fields.length) {
            fields[i++] = "ext";
            fields[i] = ext;
        }
        // label becomes BaseSdk.event's second argument, while the ext text is only a map field.
        record(eventId, label, info.user, fields);
    }

    public static void updateUserInfo(UserInfo user) {
        // Records the user's fields alone under user_update.
        record("user_update", "", user);
    }
}
