/*
 * Bridges game-side JSON requests to a third-party game SDK. It opens the login, account-switch,
 * user-center, store and mail screens, forwards progress steps as analytics events, and starts
 * purchases. pay parses the order and role JSON, turns the amount string into dollars and a goods
 * id, and rebuilds the pipe-separated extra parameters. It then either launches WeiPActivity with
 * a query-style string or calls the SDK's pay with a PayCallback. pay writes the moneyString field
 * and PayCallback reads it on success, so a second pay before the first succeeds changes which
 * price event is reported.
 */
package dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkFactory;
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkLifecycle;
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkParams;

import com.lormeno.sdk.sdk.GameSdk;
import com.lormeno.sdk.sdk.GameSdkAPI;
import com.lormeno.sdk.sdk.bean.GameSdkOderInfo;
import com.lormeno.sdk.sdk.bean.GameSdkUserInfo;
import com.lormeno.sdk.sdk.callback.OnPaymentIAPCallback;
import com.lormeno.sdk.ui.UserCenterActivity;
import com.lormeno.sdk.util.AFEventType;
import com.shiba.fafafa.R;
import com.qualevel.game.WeiPActivity;

import dortetro.learnpopularneglect.metrifiedanything.metrifiedanything.TextHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePayHandler implements SdkLifecycle {
    public SdkFactory settings;
    /**
     * Amount string of the latest pay call, kept so PayCallback.onPaymentSuccessful can report the
     * matching price event.
     */
    public String moneyString;
    public Activity activity;
    /**
     * Read by pay when it builds the WeiPActivity string; if nothing has assigned it, string
     * concatenation inserts "null".
     */
    public String userId;
    public GameSdkAPI sdk;
    /**
     * Optional lookup from amount string to goods-id suffix; goodsIdFor checks it before its
     * built-in table, and it stays null unless assigned from outside.
     */
    public JSONObject extraGoodsIds;
    /**
     * Holds "<packageName>." once goodsIdFor has built it on its first call.
     */
    public String packagePrefix;

    /**
     * Posts the alert through runOnUiThread, so callers on any thread, such as the payment failure
     * callback, can use it.
     */
    public static void showError(
            GamePayHandler handler, String error
    ) {
        handler.activity.runOnUiThread(
                () -> new AlertDialog.Builder(handler.activity)
                        .setTitle("Alert")
                        .setMessage(error)
                        .setPositiveButton(
                                R.string.confirm,
                                (dialog, which) -> dialog.dismiss()
                        )
                        .create()
                        .show()
        );
    }

    /**
     * Copies the game language from SdkParams into settings.regionLanguage, or uses "en" when
     * SdkParams has no instance or no language; this writes into the SdkFactory object passed in.
     */
    public GamePayHandler(SdkFactory settings, Activity activity) {
        this.settings = settings;
        if (
                SdkParams.Companion.getInstance() != null
                        && SdkParams.Companion.getInstance().gameLanguage != null
        ) {
            this.settings.regionLanguage = SdkParams.Companion
                    .getInstance().gameLanguage;
        } else {
            this.settings.regionLanguage = "en";
        }
        this.activity = activity;
        this.sdk = GameSdkAPI.Companion.getInstance();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onEvent(String event) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    public void login() {
        // Login goes through the GameSdk singleton, while the other SDK calls use the GameSdkAPI
        // instance held in sdk.
        GameSdk.Companion.getInstance().showLoginDialog();
    }

    public void switchAccount() {
        sdk.switchAccount();
    }

    public void userCenter() {
        activity.startActivity(new Intent(activity, UserCenterActivity.class));
    }

    /**
     * Opens this app's page in the store; the game's data is not used.
     */
    public void giveLike(String data) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /**
     * Opens a mail app addressed to the support address from resources; an ACTION_SENDTO intent
     * with a mailto URI is answered only by mail handlers.
     */
    public void contact() {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.support_email))));
    }

    public static String logTag() {
        return "GamePayHandler";
    }

    /**
     * Converts the amount string, in hundredths of a dollar, to dollars only for the listed tiers,
     * e.g. "1299" gives 12.99; any other string, such as "100", gives 0.0 instead of being
     * divided.
     */
    public final double parsePrice(String moneyString) {
        switch (moneyString) {
            case "99":
                return 0.99;
            case "199":
                return 1.99;
            case "299":
                return 2.99;
            case "499":
                return 4.99;
            case "999":
                return 9.99;
            case "1299":
                return 12.99;
            case "1499":
                return 14.99;
            case "1999":
                return 19.99;
            case "2999":
                return 29.99;
            case "4999":
                return 49.99;
            case "9999":
                return 99.99;
            case "19999":
                return 199.99;
            default:
                return 0.0;
        }
    }

    /**
     * Expects JSON with an integer stepKey; key 2 also needs stepParam holding roleId. Other keys
     * send nothing, and a malformed or incomplete payload is only printed, so no event reaches the
     * SDK.
     */
    public void reportToSdk(String data) {
        Log.d(logTag(), "report2Sdk: " + data);
        try {
            JSONObject content = new JSONObject(data);
            int stepKey = content.getInt("stepKey");
            switch (stepKey) {
                case 2: {
                    String stepParam = content.getString("stepParam");
                    // stepParam is JSON text inside the JSON, so it is parsed a second time.
                    JSONObject stepParamJson = new JSONObject(stepParam);
                    // 统计创角事件
                    Map<String, String> map = new HashMap<>();
                    map.put(
                            "af_role_id",
                            stepParamJson.getString("roleId")
                    );
                    sdk.trackAFEvent(AFEventType.AF_CREATE_ROLE, map);
                    break;
                }
                // Keys 10 and 11 send events without parameters.
                case 10:
                    sdk.trackAFEvent(
                            AFEventType.AF_LST_PAY_GIFT_GET,
                            null
                    );
                    break;
                case 11:
                    // 新手引导完成
                    sdk.trackAFEvent(
                            AFEventType.AF_TUTORIAL_COMPLETION,
                            null
                    );
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("DefaultLocale")
    public void pay(String data) {
        Log.e(
                "dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile.GamePayHandler",
                "payData: " + data
        );
        try {
            // orderInfo and roleInfo are themselves JSON strings. A missing key throws
            // JSONException, which shows an alert and stops before any screen is opened or SDK
            // call is made.
            JSONObject dealObject = new JSONObject(data);
            String orderInfo = dealObject.getString("orderInfo");
            String roleInfo = dealObject.getString("roleInfo");

            JSONObject orderInfoJson = new JSONObject(orderInfo);

            // Stored in the field, not a local, so PayCallback sees this order's amount.
            moneyString = orderInfoJson.getString("moneyString");
            String productName = orderInfoJson.getString("productName");
            String orderId = orderInfoJson.getString("orderId");

            String extraParams = orderInfoJson.getString(
                    "extraParams"
            );

            /*
              价格moneyString换算
             * 单位为美元
             * 比如moneyString=99的话,表示就是0.99美元
             */
            double money = parsePrice(moneyString);

            // For example "499" with package a.b gives goods id "a.b.4".
            String goodsId = goodsIdFor(moneyString);

            JSONObject roleInfoJson = new JSONObject(roleInfo);

            String roleId = roleInfoJson.getString("roleId");
            String roleName = roleInfoJson.getString("roleName");
            String serverName = roleInfoJson.getString("serverName");
            String roleLevel = roleInfoJson.getString("roleLevel");

            // 格式化extrasParams参数
            StringBuilder builder = new StringBuilder();
            // split takes a regex, so the pipe is escaped. The first two fields are replaced by
            // "Android" and "<package>.Android", and the rest are kept in order, each followed by
            // a pipe: "x|y|z" becomes "Android|a.b.Android|z|". An empty string still yields one
            // field, giving "Android|".
            String[] params = extraParams.split("\\|");
            for (int i = 0; i < params.length; i++) {
                switch (i) {
                    case 0:
                        builder.append("Android").append("|");
                        break;
                    case 1:
                        builder.append(
                                activity.getPackageName()
                        ).append(".Android").append("|");
                        break;
                    default:
                        builder.append(params[i]).append("|");
                }
            }

            // 配置开启时跳转WeiPActivity支付,否则走SDK支付
            if (Objects.requireNonNull(SdkParams.Companion.getInstance()).wpei
                    && SdkParams.Companion
                    .getInstance()
                    .wpeiurl != null) {
                // This string carries goodsId and the rebuilt extras but not roleId or the dollar
                // amount, and its language is fixed to en rather than settings.regionLanguage.
                String weipParams = "productCode="
                        + activity.getResources()
                        .getString(R.string.product_code) + "&"
                        + "userId=" + userId + "&"
                        + "goodsId=" + goodsId + "&"
                        + "cpOrderNo=" + orderId + "&"
                        + "orderSubject=" + productName + "&"
                        + "goodsName=" + productName + "&"
                        + "roleName=" + roleName + "&"
                        + "serverName=" + serverName + "&"
                        + "roleLevel=" + roleLevel + "&"
                        + "extrasParams=" + builder.toString() + "&"
                        + "clientLang=en";
                Intent intent = new Intent();
                intent.putExtra("weipParams", weipParams);
                intent.setClass(activity, WeiPActivity.class);
                activity.startActivity(intent);
            } else {
                // The amount goes as text from Double.toString, e.g. 0.99 becomes "0.99"; an
                // unlisted tier sends "0.0".
                GameSdkOderInfo oderInfo = new GameSdkOderInfo(
                        goodsId,
                        // 游戏中的订单号
                        orderId,
                        productName,
                        // 币种单位USD
                        "USD",
                        builder.toString(),
                        "",
                        Double.toString(money)
                );
                GameSdkUserInfo userInfo = new GameSdkUserInfo(
                        roleId,
                        roleName,
                        serverName,
                        roleLevel,
                        ""
                );
                // Each call creates its own PayCallback, but all of them read the shared
                // moneyString field.
                sdk.pay(oderInfo, userInfo, new PayCallback());
            }
        } catch (JSONException e) {
            String msg = activity.getString(
                    R.string.json_exception
            );
            activity.runOnUiThread(
                    () -> new AlertDialog.Builder(activity)
                            .setTitle("Alert")
                            .setMessage(msg)
                            .setPositiveButton(
                                    R.string.confirm,
                                    (dialog, which) -> dialog.dismiss()
                            )
                            .create()
                            .show()
            );
            e.printStackTrace();
        }
    }

    /**
     * Inner class, so its callbacks reach the sdk, moneyString and showError of the handler that
     * started the payment.
     */
    public class PayCallback implements OnPaymentIAPCallback {
        @Override
        public void onPaymentSuccessful(String result, String msg) {
            Log.e(logTag(), "pay success： " + result);

            try {
                JSONObject object = new JSONObject(result);
                Map<String, String> map = new HashMap<>();
                // 上报充值完成事件
                map.put(
                        "af_order_id",
                        object.getString("oderId")
                );
                map.put(
                        "af_revenue",
                        object.getString("goodsAmount")
                );
                map.put(
                        "af_content_type",
                        object.getString("goodsName")
                );
                map.put(
                        "af_content_id",
                        object.getString("goodsId")
                );
                map.put(
                        "af_currency",
                        object.getString("currency")
                );
                sdk.trackAFEvent(
                        AFEventType.AF_PURCHASE,
                        map
                );
                // af_purchase_x2
                sdk.trackAFEvent(
                        AFEventType.AF_PURCHASE_X2,
                        null
                );
                sdk.trackAFEvent(
                        AFEventType.AF_PURCHASE_X2,
                        null
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Uses the field, so it reports the amount of the most recent pay call, not a value
            // taken from result.
            trackPriceEvent(moneyString);
        }

        @Override
        public void onPaymentFail(String result, String msg) {
            // Only msg is shown; result is ignored.
            showError(
                    GamePayHandler.this,
                    "pay fail: " + msg
            );
        }

        @Override
        public void onPayCancel(String result, String msg) {
        }
    }

    /**
     * 上报充值事件
     *
     * @param moneyString 充值金额
     */
    public final void trackPriceEvent(String moneyString) {
        // Sends one fixed event for each tier that parsePrice accepts; any other amount sends
        // nothing.
        switch (moneyString) {
            case "99":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_099,
                        null
                );
                break;
            case "199":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_199,
                        null
                );
                break;
            case "299":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_299,
                        null
                );
                break;
            case "499":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_499,
                        null
                );
                break;
            case "999":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_999,
                        null
                );
                break;
            case "1299":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_1299,
                        null
                );
                break;
            case "1499":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_1499,
                        null
                );
                break;
            case "1999":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_1999,
                        null
                );
                break;
            case "2999":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_2999,
                        null
                );
                break;
            case "4999":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_4999,
                        null
                );
                break;
            case "9999":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_9999,
                        null
                );
                break;
            case "19999":
                sdk.trackAFEvent(
                        AFEventType.AF_PAY_19999,
                        null
                );
                break;
            default:
                break;
        }
    }

    /**
     * Builds "<package>.<suffix>". The suffix comes from extraGoodsIds when it has the amount,
     * otherwise from the fixed table below.
     */
    public final String goodsIdFor(String money) {
        // Reads the application package name once and reuses the prefix on later calls.
        if (packagePrefix == null) {
            String packageName = activity.getApplication()
                    .getPackageName();
            packagePrefix = TextHelper.concatTwo(
                    packageName,
                    "."
            );
        }
        // 如果本地拓展字典有对应的moneyString
        if (
                extraGoodsIds != null && extraGoodsIds.has(money)
        ) {
            // optString returns the stored value as text, so numeric entries in the lookup also
            // work.
            return packagePrefix + extraGoodsIds
                    .optString(money);
        }
        // The table is rebuilt on every call. Suffixes don't follow price order: 1299 and 1499 map
        // to 11 and 12, after 19999's 10. An amount missing here concatenates null, giving
        // "<package>.null".
        HashMap<String, String> map = new HashMap<String, String>() {
            {
                put("99", "1");
                put("199", "2");
                put("299", "3");
                put("499", "4");
                put("999", "5");
                put("1999", "6");
                put("2999", "7");
                put("4999", "8");
                put("9999", "9");
                put("19999", "10");
                put("1299", "11");
                put("1499", "12");
            }
        };
        return packagePrefix + map.get(money);
    }
}
