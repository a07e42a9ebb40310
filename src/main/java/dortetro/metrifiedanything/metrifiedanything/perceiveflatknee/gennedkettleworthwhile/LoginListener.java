/*
 * Passes login results from the SDK to a shared GamePayHandler. A failure is logged and shown
 * through the handler. A success message is parsed as JSON, and its uid, username and guest flag
 * go to the handler's settings for a login check.
 */
package dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.gennedkettleworthwhile;

import android.util.Log;

import com.lormeno.sdk.sdk.callback.LoginCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录回调
 */
public class LoginListener implements LoginCallback {
    public final GamePayHandler owner;
    public LoginListener(GamePayHandler handler) {
        owner = handler;
    }

    @Override
    public void loginFail(String msg) {
        // 登录失败
        Log.e(GamePayHandler.logTag(), "login fail:" + msg);
        GamePayHandler.showError(owner, msg);
    }

    @Override
    public void loginSuccess(String msg) {
        // 登录成功
        Log.e(GamePayHandler.logTag(), "login success:" + msg);
        try {
            JSONObject jsonobject = new JSONObject(msg);
            HashMap map = new HashMap<>();
            // uid is stored on the owner before the other fields are read. If a later field is
            // missing, the owner keeps the new userId, checkLogin is skipped and the exception is
            // only printed.
            owner.userId = jsonobject.getString("uid");
            map.put("uid", owner.userId);
            map.put("username", jsonobject.getString("username"));
            map.put("usermode", jsonobject.getInt("isGuest") + "");
            owner.settings.checkLogin(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
