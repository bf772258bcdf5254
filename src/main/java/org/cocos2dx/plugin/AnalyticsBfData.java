/*
 * Bridges JSON-described calls to an analytics SDK, with BaseSdk for setup and lifecycle and
 * AnalyticsEvent for reporting. initSdk picks one of three init paths from the config and, on two
 * of them, asks for a device ID, which arrives asynchronously in deviceIdCb and is then served by
 * getDeviceId. Each event method decodes its JSON into a matching AnalyticsEvent info object,
 * copying only keys that are present and non-null, and passes it to the SDK; loginEvent alone
 * reports on a separate thread with its own Looper. The constructor registers the instance with
 * PluginWrapper as a listener, and its onResume, onPause and onRequestPermissionsResult calls are
 * forwarded to BaseSdk.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvivex.analyticssdk.AnalyticsEvent;
import com.obvivex.analyticssdk.BaseSdk;
import com.obvivex.analyticssdk.ObtainDeviceidCallback;

import org.cocos2dx.plugin.extend.PluginAnalyticsBase;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBfData extends PluginAnalyticsBase implements PluginListener {
    private boolean isInit = false;
    private String BF_TAG = "AnalyticsBfData";
    /**
     * Stays "" until the SDK calls deviceIdCb, so getDeviceId returns "" before that or when the
     * init path requested no ID.
     */
    private String mDeviceId = "";
    /**
     * Passed to both BaseSdk.getDeviceId calls in initSdk; it only stores the received ID.
     */
    private ObtainDeviceidCallback deviceIdCb = new ObtainDeviceidCallback() {
        @Override
        public void onReceived(String deviceId) {
            mDeviceId = deviceId;
        }
    };

    public AnalyticsBfData(Context context) {
        super(context);
        Log.w(BF_TAG, "ctor");
        PluginWrapper.addListener(this);
    }

    // 初始化sdk
    public void initSdk(JSONObject devInfo) {
        // Applied before any init call, so all three init paths see these settings.
        BaseSdk.setRequestPermissionsCount(0);
        BaseSdk.setAppListGet(false);
        try {
            // withOutPrivacy is required: getBoolean throws when it is missing or not a boolean
            // value, and the catch below then does a plain init without requesting a device ID.
            // When true, the remaining keys are ignored.
            boolean withOutPrivacy = devInfo.getBoolean("withOutPrivacy");
            if (withOutPrivacy) {
                BaseSdk.initWithoutPrivacy(mActivity);
                BaseSdk.getDeviceId(mContext, deviceIdCb);
                return;
            }
            // 是否使用具体渠道号
            boolean useChannel = false;
            // isNull is true for both a missing key and an explicit JSON null, so either leaves
            // the default.
            if (!devInfo.isNull("useChannel")) {
                useChannel = devInfo.getBoolean("useChannel");
            }

            String appId = null;
            if (!devInfo.isNull("appId")) {
                appId = devInfo.getString("appId");
            }

            String channelId = null;
            if (!devInfo.isNull("channelId")) {
                channelId = devInfo.getString("channelId");
            }

            String groupId = null;
            if (!devInfo.isNull("groupId")) {
                groupId = devInfo.getString("groupId");
            }
            // The channel init needs useChannel true and all three IDs; e.g. useChannel true with
            // no groupId falls back to BaseSdk.init(mActivity).
            if (useChannel && null != appId && null != channelId && null != groupId) {
                BaseSdk.init(mActivity, appId, channelId, groupId);
            } else {
                BaseSdk.init(mActivity);
            }
            BaseSdk.getDeviceId(mContext, deviceIdCb);
        } catch (Exception e) {
            // Reached on any JSON type error above; the device ID is not requested on this path,
            // so mDeviceId stays empty.
            BaseSdk.init(mActivity);
        }
    }

    /**
     * Writes into the object returned by AnalyticsEvent.UserInfo.sharedUserInfo() instead of a new
     * one, and updateUserInfo reads that same accessor afterwards. A type error stops decoding at
     * that field; fields set before it remain.
     */
    private void decodeUserInfo(JSONObject cInfo) {
        AnalyticsEvent.UserInfo user = AnalyticsEvent.UserInfo.sharedUserInfo();
        try {
            if (!cInfo.isNull("userName")) {
                user.userName = cInfo.getString("userName");
            }

            if (!cInfo.isNull("userRoleId")) {
                user.userRoleId = cInfo.getString("userRoleId");
            }

            if (!cInfo.isNull("userType")) {
                user.userType = cInfo.getString("userType");
            }

            if (!cInfo.isNull("areaName")) {
                user.areaName = cInfo.getString("areaName");
            }

            if (!cInfo.isNull("userLev")) {
                user.userLev = cInfo.getInt("userLev");
            }

            if (!cInfo.isNull("vipLev")) {
                user.vipLev = cInfo.getString("vipLev");
            }

        } catch (Exception e) {
            LogE("Exception in logTimedEventWithLabelBegin", e);
        }
    }

    /**
     * Returns a new LoginInfo on each call; keys missing from the JSON keep whatever the
     * constructor set. On a type error the partly filled object is still returned, so the event is
     * reported anyway.
     */
    private AnalyticsEvent.LoginInfo decodeLoginInfo(JSONObject cInfo) {
        AnalyticsEvent.LoginInfo loginInfo = new AnalyticsEvent.LoginInfo();
        try {
            if (!cInfo.isNull("type")) {
                // getInt also accepts a numeric string, e.g. "2" becomes 2; a non-numeric value
                // throws and ends decoding here.
                loginInfo.type = cInfo.getInt("type");
            }

            if (!cInfo.isNull("userName")) {
                loginInfo.user.userName = cInfo.getString("userName");
            }

            if (!cInfo.isNull("userRoleId")) {
                loginInfo.user.userRoleId = cInfo.getString("userRoleId");
            }

            if (!cInfo.isNull("userType")) {
                loginInfo.user.userType = cInfo.getString("userType");
            }

            if (!cInfo.isNull("areaName")) {
                loginInfo.user.areaName = cInfo.getString("areaName");
            }

            if (!cInfo.isNull("userLev")) {
                loginInfo.user.userLev = cInfo.getInt("userLev");
            }

            if (!cInfo.isNull("vipLev")) {
                loginInfo.user.vipLev = cInfo.getString("vipLev");
            }

            if (!cInfo.isNull("isUserNew")) {
                loginInfo.isUserNew = cInfo.getBoolean("isUserNew");
            }

        } catch (Exception e) {
            LogE("Exception in logTimedEventWithLabelBegin", e);
        }

        return loginInfo;
    }

    /**
     * Copies only the four identity fields; level and VIP keys in the JSON are not used for
     * registration.
     */
    private AnalyticsEvent.RegisterInfo decodeRegisterInfo(JSONObject cInfo) {
        AnalyticsEvent.RegisterInfo registerInfo = new AnalyticsEvent.RegisterInfo();
        try {
            if (!cInfo.isNull("userName")) {
                registerInfo.user.userName = cInfo.getString("userName");
            }

            if (!cInfo.isNull("userRoleId")) {
                registerInfo.user.userRoleId = cInfo.getString("userRoleId");
            }

            if (!cInfo.isNull("userType")) {
                registerInfo.user.userType = cInfo.getString("userType");
            }

            if (!cInfo.isNull("areaName")) {
                registerInfo.user.areaName = cInfo.getString("areaName");
            }

        } catch (Exception e) {
            LogE("Exception in logTimedEventWithLabelBegin", e);
        }

        return registerInfo;
    }

    /**
     * Same pattern with price and order fields added; e.g. {"payPrice":6,"orderId":"A1"} sets just
     * those two and leaves the rest at their defaults.
     */
    private AnalyticsEvent.PurchaseInfo decodePurchaseInfo(JSONObject cInfo) {
        AnalyticsEvent.PurchaseInfo purchaseInfo = new AnalyticsEvent.PurchaseInfo();
        try {
            if (!cInfo.isNull("userName")) {
                purchaseInfo.user.userName = cInfo.getString("userName");
            }

            if (!cInfo.isNull("userRoleId")) {
                purchaseInfo.user.userRoleId = cInfo.getString("userRoleId");
            }

            if (!cInfo.isNull("userType")) {
                purchaseInfo.user.userType = cInfo.getString("userType");
            }

            if (!cInfo.isNull("areaName")) {
                purchaseInfo.user.areaName = cInfo.getString("areaName");
            }

            if (!cInfo.isNull("userLev")) {
                purchaseInfo.user.userLev = cInfo.getInt("userLev");
            }

            if (!cInfo.isNull("vipLev")) {
                purchaseInfo.user.vipLev = cInfo.getString("vipLev");
            }

            if (!cInfo.isNull("leaderRank")) {
                purchaseInfo.user.leaderRank = cInfo.getString("leaderRank");
            }

            if (!cInfo.isNull("isUserNew")) {
                purchaseInfo.isUserNew = cInfo.getBoolean("isUserNew");
            }

            if (!cInfo.isNull("isAreaNew")) {
                purchaseInfo.isAreaNew = cInfo.getBoolean("isAreaNew");
            }

            if (!cInfo.isNull("payPrice")) {
                purchaseInfo.payPrice = cInfo.getInt("payPrice");
            }

            if (!cInfo.isNull("cardPrice")) {
                purchaseInfo.cardPrice = cInfo.getInt("cardPrice");
            }

            if (!cInfo.isNull("currencyNum")) {
                purchaseInfo.currencyNum = cInfo.getInt("currencyNum");
            }

            if (!cInfo.isNull("orderId")) {
                purchaseInfo.orderId = cInfo.getString("orderId");
            }

            if (!cInfo.isNull("cardRebate")) {
                purchaseInfo.cardRebate = cInfo.getInt("cardRebate");
            }

        } catch (Exception e) {
            LogE("Exception in logTimedEventWithLabelBegin", e);
        }

        return purchaseInfo;
    }

    /**
     * Shared by yuanbaoExpendEvent and yuanbaoGot; "type" is kept as a string and "num" as an int.
     */
    private AnalyticsEvent.CurrencyInfo decodeCurrencyInfo(JSONObject cInfo) {
        AnalyticsEvent.CurrencyInfo currencyInfo = new AnalyticsEvent.CurrencyInfo();
        try {

            if (!cInfo.isNull("userName")) {
                currencyInfo.user.userName = cInfo.getString("userName");
            }

            if (!cInfo.isNull("userRoleId")) {
                currencyInfo.user.userRoleId = cInfo.getString("userRoleId");
            }

            if (!cInfo.isNull("userType")) {
                currencyInfo.user.userType = cInfo.getString("userType");
            }

            if (!cInfo.isNull("areaName")) {
                currencyInfo.user.areaName = cInfo.getString("areaName");
            }

            if (!cInfo.isNull("userLev")) {
                currencyInfo.user.userLev = cInfo.getInt("userLev");
            }

            if (!cInfo.isNull("vipLev")) {
                currencyInfo.user.vipLev = cInfo.getString("vipLev");
            }

            if (!cInfo.isNull("leaderRank")) {
                currencyInfo.user.leaderRank = cInfo.getString("leaderRank");
            }

            if (!cInfo.isNull("type")) {
                currencyInfo.type = cInfo.getString("type");
            }

            if (!cInfo.isNull("num")) {
                currencyInfo.num = cInfo.getInt("num");
            }

        } catch (Exception e) {
            LogE("Exception in logTimedEventWithLabelBegin", e);
        }

        return currencyInfo;
    }

    private AnalyticsEvent.ItemInfo decodeItemInfo(JSONObject cInfo) {
        AnalyticsEvent.ItemInfo itemInfo = new AnalyticsEvent.ItemInfo();
        try {

            if (!cInfo.isNull("userName")) {
                itemInfo.user.userName = cInfo.getString("userName");
            }

            if (!cInfo.isNull("userRoleId")) {
                itemInfo.user.userRoleId = cInfo.getString("userRoleId");
            }

            if (!cInfo.isNull("userType")) {
                itemInfo.user.userType = cInfo.getString("userType");
            }

            if (!cInfo.isNull("areaName")) {
                itemInfo.user.areaName = cInfo.getString("areaName");
            }

            if (!cInfo.isNull("userLev")) {
                itemInfo.user.userLev = cInfo.getInt("userLev");
            }

            if (!cInfo.isNull("vipLev")) {
                itemInfo.user.vipLev = cInfo.getString("vipLev");
            }

            if (!cInfo.isNull("leaderRank")) {
                itemInfo.user.leaderRank = cInfo.getString("leaderRank");
            }

            if (!cInfo.isNull("type")) {
                itemInfo.type = cInfo.getString("type");
            }

            if (!cInfo.isNull("itemId")) {
                // itemId is read as a string and parsed, so both 1001 and "1001" give 1001; "abc"
                // throws NumberFormatException, the catch ends decoding, and itemName and itemNum
                // stay unset.
                itemInfo.itemId = Integer.parseInt(cInfo.getString("itemId"));
            }

            if (!cInfo.isNull("itemName")) {
                itemInfo.itemName = cInfo.getString("itemName");
            }

            if (!cInfo.isNull("itemNum")) {
                itemInfo.itemNum = cInfo.getInt("itemNum");
            }

        } catch (Exception e) {
            LogE("Exception in logTimedEventWithLabelBegin", e);
        }

        return itemInfo;
    }

    /**
     * Decodes on the calling thread, then starts a new thread for each call just for this report.
     */
    public void loginEvent(JSONObject devInfo) {
        AnalyticsEvent.LoginInfo loginInfo = decodeLoginInfo(devInfo);
        Runnable startScriptRunnable = new Runnable() {
            public void run() {
                AnalyticsEvent.onLogin(mContext, loginInfo);
                // The report is done, so the thread's looper ends and the thread with it.
                Looper.myLooper().quitSafely();
            }
        };
        // 在带有Looper的新线程中上报登录事件
        Thread loopThread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare must come first: the no-argument Handler constructor binds to the
                // current thread's Looper and throws if there is none.
                Looper.prepare();
                Handler handler = new Handler();
                // Posted before loop() starts; loop() then runs it and blocks until the runnable
                // quits the Looper, after which run() returns.
                handler.post(startScriptRunnable);
                Looper.loop();
            }
        };
        loopThread.start();
    }

    /**
     * Uses the login decoder and, unlike loginEvent, reports on the calling thread.
     */
    public void logoutEvent(JSONObject devInfo) {
        AnalyticsEvent.LoginInfo loginInfo = decodeLoginInfo(devInfo);
        AnalyticsEvent.logout(mContext, loginInfo);
    }

    public void registerEvent(JSONObject devInfo) {
        AnalyticsEvent.RegisterInfo rInfo = decodeRegisterInfo(devInfo);
        AnalyticsEvent.onRegister(mContext, rInfo);
    }

    public void rechargeEvent(JSONObject devInfo) {
        AnalyticsEvent.PurchaseInfo pInfo = decodePurchaseInfo(devInfo);
        AnalyticsEvent.onPurchase(mContext, pInfo);
    }

    /**
     * Differs from yuanbaoGot only in the AnalyticsEvent method called; both decode the same
     * currency fields.
     */
    public void yuanbaoExpendEvent(JSONObject devInfo) {
        AnalyticsEvent.CurrencyInfo cInfo = decodeCurrencyInfo(devInfo);
        AnalyticsEvent.consumeCurrencyWithType(mContext, cInfo);

    }

    public void yuanbaoGot(JSONObject devInfo) {
        AnalyticsEvent.CurrencyInfo cInfo = decodeCurrencyInfo(devInfo);
        AnalyticsEvent.getCurrencyWithType(mContext, cInfo);

    }

    public void itemGot(JSONObject devInfo) {
        AnalyticsEvent.ItemInfo itemInfo = decodeItemInfo(devInfo);
        AnalyticsEvent.getItem(mContext, itemInfo);

    }

    /**
     * itemGot and consumeItem share decodeItemInfo and differ only in the SDK call.
     */
    public void consumeItem(JSONObject devInfo) {
        AnalyticsEvent.ItemInfo itemInfo = decodeItemInfo(devInfo);
        AnalyticsEvent.consumeItem(mContext, itemInfo);

    }

    /**
     * Protected, so subclasses can override it. Copies four user fields but not areaName, vipLev
     * or leaderRank, and adds userId, read as an int, to customInfo.custom.
     */
    protected AnalyticsEvent.CustomInfo decodeCustomInfo(JSONObject cInfo) {
        AnalyticsEvent.CustomInfo customInfo = new AnalyticsEvent.CustomInfo();
        try {
            if (!cInfo.isNull("userName")) {
                customInfo.user.userName = cInfo.getString("userName");
            }

            if (!cInfo.isNull("userRoleId")) {
                customInfo.user.userRoleId = cInfo.getString("userRoleId");
            }

            if (!cInfo.isNull("userType")) {
                customInfo.user.userType = cInfo.getString("userType");
            }

            if (!cInfo.isNull("userLev")) {
                customInfo.user.userLev = cInfo.getInt("userLev");
            }

            if (!cInfo.isNull("userId")) {
                customInfo.custom.put("userId", cInfo.getInt("userId"));
            }

        } catch (Exception e) {
            LogE("Exception in logTimedEventWithLabelBegin", e);
        }

        return customInfo;
    }

    public void customEvent(JSONObject devInfo) {
        // Without eventId nothing is reported.
        if (!devInfo.isNull("eventId")) {
            try {
                String sigName = devInfo.getString("eventId");
                boolean useDict = false;
                if (!devInfo.isNull("isCountEvent")) {
                    useDict = devInfo.getBoolean("isCountEvent");
                }

                String eventLabel = "";
                if (!devInfo.isNull("value")) {
                    eventLabel = devInfo.getString("value");
                }

                AnalyticsEvent.CustomInfo customInfo = decodeCustomInfo(devInfo);

                // With isCountEvent true the label passed is null; otherwise it is the "value"
                // string, or "" if absent. Example: {"eventId":"shop_open","value":"vip"} reports
                // shop_open with label vip.
                if (useDict) {
                    AnalyticsEvent.setCustomEvent(mContext, sigName, "", customInfo, null);
                } else {
                    AnalyticsEvent.setCustomEvent(mContext, sigName, "", customInfo, eventLabel);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the accessor's UserInfo first, then passes that object to the SDK, so the order of
     * these two calls matters.
     */
    public void updateUserInfo(JSONObject devInfo) {
        decodeUserInfo(devInfo);
        AnalyticsEvent.updateUserInfo(AnalyticsEvent.UserInfo.sharedUserInfo());
    }

    @Override
    public void onResume() {
        BaseSdk.onResume(mActivity);
    }

    @Override
    public void onPause() {
        BaseSdk.onPause(mActivity);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        BaseSdk.onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    public void getUserPrivacy() {
        BaseSdk.getUserPrivacy(mActivity);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setRequestPermissions(JSONObject devInfo) {
    }
}
