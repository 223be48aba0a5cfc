/*
 * Connects the Unity game to a singleton login, payment, reporting and ad session, and reports
 * results back to Unity as messages. Unity scripts call public methods on the static Instance.
 * Each method forwards to LoginSession.getInstance(), and most outcomes return through
 * sendUnityMessage as a method name plus a string payload. Role and payment methods parse
 * comma-separated strings from Unity into one map through createRoleMap. Activity lifecycle events
 * are passed to the same session, and onCreate must run first because it sets Instance and calls
 * initActivity.
 */
package com.zalvirex.cathotel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.unity3d.player.UnityPlayer;
import com.sdk.core.LoginSession;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;

public class UnityKotBridge extends MyUnityPlayerActivity {
    /**
     * Set in onCreate and static so Unity-side code can reach the live activity; initSDK, onCreate
     * and OpenCustomerSys hand this field, not this, to the session, so it is null until the first
     * onCreate.
     */
    public static UnityKotBridge Instance = null;
    private static final String TAG = "UnityKotlinBridge";
    /**
     * Name of the Unity GameObject that receives every message; sendUnityMessage passes it to
     * UnitySendMessage, so it must match the object's name in the Unity scene.
     */
    private static final String UNITY_CALLBACK_OBJECT = "XipuSDKBridge";
    /**
     * Becomes true only after initActivity returns without throwing, either in onCreate or in
     * initSDK; initSDK reads it to avoid a second initActivity call.
     */
    boolean isInit = false;

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded after the superclass call, so the session is told once the activity has
        // resumed.
        LoginSession.getInstance().onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded unfiltered, so the session receives the results of all
        // activities started from this one.
        LoginSession.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must come before initActivity, which is given Instance; in the other order the first
        // create would pass null.
        Instance = this;

        try {
            // 动态初始化SDK
            Log.i(TAG, "SDK在Activity中初始化开始");
            // An exception here is caught below, so isInit stays false, Unity gets OnSDKInitFailed
            // with the exception message, and initSDK can try again later.
            LoginSession.getInstance().initActivity(Instance);
            Log.i(TAG, "SDK在Activity中初始化成功");
            isInit = true;

            // 通知Unity SDK初始化成功
            sendUnityMessage("OnSDKInitSuccess", "");

        } catch (Exception e) {
            Log.e(TAG, "SDK初始化失败", e);

            // 通知Unity SDK初始化失败
            sendUnityMessage("OnSDKInitFailed", e.getMessage());
        }

    }


    // SDK初始化
    public void initSDK() {
        // Lets Unity request init at any time: after a successful onCreate it only repeats
        // OnSDKInitSuccess. An exception from initActivity in the else branch leaves isInit false
        // and reaches the caller rather than Unity.
        if(isInit){
            // 通知Unity SDK初始化成功
            sendUnityMessage("OnSDKInitSuccess", "");
        }
        else{
            // 动态初始化SDK
            Log.i(TAG, "SDK在Activity中初始化开始");
            LoginSession.getInstance().initActivity(Instance);
            Log.i(TAG, "SDK在Activity中初始化成功");
            isInit = true;

            // 通知Unity SDK初始化成功
            sendUnityMessage("OnSDKInitSuccess", "");
        }
    }

    // 登录
    public void login() {
        try {
            // login takes two callbacks: the first reports each login attempt, the second fires
            // when the session reports a logout. Both return Unit.INSTANCE because they implement
            // Kotlin function types.
            LoginSession.getInstance()
                    .login(this,
                            (success, message, data) -> {
                                if(success){
                                    // On success the data map supplies the payload fields; for
                                    // example openid "u1", sign "s9", timestamp "100" and message
                                    // "ok" give {"openid":"u1","sign":"s9","timestamp":"100",
                                    // "msg":"ok"}.
                                    Log.i(TAG,"登录成功 "+data.get("openid"));

                                    // 发送成功消息到Unity，包含完整的登录信息
                                    sendUnityMessage("OnLoginSuccess", String.format(
                                            "{\"openid\":\"%s\",\"sign\":\"%s\",\"timestamp\":\"%s\", \"msg\":\"%s\"}",
                                            data.get("openid"), data.get("sign"), data.get("timestamp"),message
                                    ));

                                    // 显示浮动按钮
                                    showFloatButton();
                                } else{
                                    Log.i(TAG,"登录失败："+message);

                                    // 发送失败消息到Unity
                                    sendUnityMessage("OnLoginFailed", message);
                                }

                                // Runs after either branch, so the float button request is also
                                // made after a failed login.
                                showFloatButton();

                                return Unit.INSTANCE;
                            },
                            (v) -> {
                                Log.i(TAG,"SDK登出");

                                // Sends the same message name as the explicit logout method, so
                                // Unity handles both in one place.
                                sendUnityMessage("OnLogout", "");

                                return Unit.INSTANCE;
                            });
        } catch (Exception e) {
            // Only exceptions thrown while starting login land here; failures reported later
            // arrive through the callback as OnLoginFailed.
            Log.e(TAG, "登录启动失败", e);

            // 通知Unity登录启动失败
            sendUnityMessage("OnLoginError", e.getMessage());
        }
    }

    // 登出
    public void logout() {
        try {
            LoginSession.getInstance().logout();
            Log.i(TAG, "已调用登出方法");

            // Sent as soon as logout returns without throwing, without waiting for any callback.
            sendUnityMessage("OnLogout", "");

        } catch (Exception e) {
            Log.e(TAG, "登出调用失败", e);

            // 通知Unity登出失败
            sendUnityMessage("OnLogoutError", e.getMessage());
        }
    }

    // 角色创建上报接口
    public void createRole(String strRole) {
        // Expects at least seven comma-separated fields in this order: serverId, serverName,
        // roleId, roleName, roleLevel, vipLevel, remainder. Fields past the seventh are ignored, an
        // empty field is kept as "", and fewer fields are reported as the error.
        try {
            // The -1 limit keeps trailing empty fields: "1,S1,r9,Ann,5,0," gives seven fields with
            // the last one "", which createRoleMap turns into remainder 0. Without it there would
            // be six fields and fields[6] would throw.
            String[] fields = strRole.split(",", -1);
            String serverId=fields[0];
            String serverName=fields[1];
            String roleId=fields[2];
            String roleName=fields[3];
            String roleLevel=fields[4];
            String vipLevel=fields[5];
            String remainder=fields[6];

            // All fields are passed as strings; the numeric ones are parsed, with fallbacks,
            // inside createRoleMap.
            HashMap<String, Object> roleMap = createRoleMap(serverId, serverName, roleId,
                    roleName, roleLevel, vipLevel,remainder);

            // The report counts as successful as soon as createRole returns without throwing; no
            // result callback is involved.
            LoginSession.getInstance().createRole(this, roleMap);
            Log.i(TAG, "角色创建上报成功");

            sendUnityMessage("OnCreateRoleSuccess", "");

        } catch (Exception e) {
            Log.e(TAG, "角色创建上报失败", e);

            // 通知Unity角色创建上报失败
            sendUnityMessage("OnCreateRoleError", e.getMessage());
        }
    }

    // 角色登录上报接口
    public void roleLogin(String strRole) {
        try {
            // Same seven-field parsing as createRole; for example "a,b" has two fields, so
            // fields[2] throws and Unity receives OnRoleLoginError.
            String[] fields = strRole.split(",", -1);
            String serverId=fields[0];
            String serverName=fields[1];
            String roleId=fields[2];
            String roleName=fields[3];
            String roleLevel=fields[4];
            String vipLevel=fields[5];
            String remainder=fields[6];

            HashMap<String, Object> roleMap = createRoleMap(serverId, serverName, roleId,
                    roleName, roleLevel, vipLevel,remainder);

            // The same map layout as role creation, sent to loginRole instead.
            LoginSession.getInstance().loginRole(this, roleMap);
            Log.i(TAG, "角色登录上报成功");

            sendUnityMessage("OnRoleLoginSuccess", "");

        } catch (Exception e) {
            Log.e(TAG, "角色登录上报失败", e);

            // 通知Unity角色登录上报失败
            sendUnityMessage("OnRoleLoginError", e.getMessage());
        }
    }

    // 角色升级上报接口
    public void roleUpgrade(String strRole) {
        try {
            // Same parsing again; a non-numeric level such as "5x" is reported as role_level 1 by
            // createRoleMap.
            String[] fields = strRole.split(",", -1);
            String serverId=fields[0];
            String serverName=fields[1];
            String roleId=fields[2];
            String roleName=fields[3];
            String roleLevel=fields[4];
            String vipLevel=fields[5];
            String remainder=fields[6];

            HashMap<String, Object> roleMap = createRoleMap(serverId, serverName, roleId,
                    roleName, roleLevel, vipLevel,remainder);

            // Success is judged only by upgradeRole returning without an exception.
            LoginSession.getInstance().upgradeRole(this, roleMap);
            Log.i(TAG, "角色升级上报成功");

            sendUnityMessage("OnRoleUpgradeSuccess", "");

        } catch (Exception e) {
            Log.e(TAG, "角色升级上报失败", e);

            // 通知Unity角色升级上报失败
            sendUnityMessage("OnRoleUpgradeError", e.getMessage());
        }
    }

    // 支付
    public void pay(String strRole) {
        try {
            Log.i(TAG, strRole);
            // The payload is a role part and an order part split at ':'; for example
            // "1,S1,r9,Ann,5,0,100:gem,cb,nu" gives the seven role fields, then product_id "gem",
            // callback "cb" and notify_url "nu". g[1] ends at the next colon, so no field may
            // contain one.
            String[] g = strRole.split(":");
            String strRole2 = g[0];
            // Unlike the role methods, this split has no limit, so trailing empty fields are
            // dropped: an empty last remainder leaves six entries, g1[6] throws and Unity gets
            // OnPayError.
            String[] g1 = strRole2.split(",");
            String serverId=g1[0];
            String serverName=g1[1];
            String roleId=g1[2];
            String roleName=g1[3];
            String roleLevel=g1[4];
            String vipLevel=g1[5];
            String remainder=g1[6];

            HashMap<String, Object> roleMap = createRoleMap(serverId, serverName, roleId,
                    roleName, roleLevel, vipLevel,remainder);

            String strOrder=g[1];
            String[] g2 = strOrder.split(",");
            String productId = g2[0];  // 商品ID (如 "com.example.product_a")
            String callback=g2[1];
            String notifyUrl=g2[2];
            // The order keys go into the same map as the role data, so pay receives one flat map.
            roleMap.put("product_id", productId);
            roleMap.put("callback", callback);
            roleMap.put("notify_url", notifyUrl);

            LoginSession.getInstance().pay(this, roleMap,
                    (success, result) -> {
                        if(success){
                            Log.i(TAG,"支付成功: "+result);
                            // 发送成功消息到Unity
                            sendUnityMessage("OnPaySuccess", result);
                        }
                        else{
                            Log.i(TAG,"支付失败："+result);
                            // 发送失败消息到Unity
                            sendUnityMessage("OnPayFailed", result);
                        }
                        return Unit.INSTANCE;
                    });

        } catch (Exception e) {
            Log.e(TAG, "支付启动失败", e);
            // 通知Unity支付启动失败
            sendUnityMessage("OnPayError", e.getMessage());
        }
    }
    // 新手引导完成上报
    public void reportTutorialComplete(String guidetype, String guidename) {
        try {
            // guidetype and guidename are passed through unparsed; success means only that the
            // call did not throw.
            LoginSession.getInstance().reportTutorialComplete(guidetype,guidename);
            Log.i(TAG, "新手引导完成上报成功");
            sendUnityMessage("OnTutorialReportSuccess", "");

        } catch (Exception e) {
            Log.e(TAG, "新手引导完成上报失败", e);
            // 通知Unity新手引导完成上报失败
            sendUnityMessage("OnTutorialReportError", e.getMessage());
        }
    }
    public void queryProducts(String strproduct) {
        try {
        // IDs are '#'-separated and trimmed, so "a # b" becomes ["a", "b"]; an empty input yields
        // a list holding one empty ID.
        String[] g1 = strproduct.split("#");
        // 转换为List
        ArrayList<String> productIds = new ArrayList<>();

        // 遍历添加并去除可能的空格
        for (String id : g1) {
            productIds.add(id.trim());
        }
        // Every query uses the fixed product type "inapp", so other product types cannot be
        // requested through this method.
        LoginSession.getInstance().queryProducts(
                productIds,
                "inapp",  // 商品类型
                (success, details) -> {
                    // details is forwarded unchanged in both the success and the failure message.
                    if (success) {
                        Log.i(TAG, "查询到详情: " + details);

                        // 通知Unity查询商品详情成功
                        sendUnityMessage("OnQueryProductsSuccess", details);

                    } else {
                        Log.i(TAG, "查询详情失败: " + details);
                        // 通知Unity查询商品详情失败
                        sendUnityMessage("OnQueryProductsFailed", details);
                    }
                    return Unit.INSTANCE;
                }
        );
    } catch (Exception e) {
        Log.e(TAG, "查询商品详情失败", e);
        // 通知Unity查询商品详情失败
        sendUnityMessage("OnQueryProductsError", e.getMessage());
    }
}

    // 检查广告是否可用
    public void checkAdAvailability() {
        try {
            // String.valueOf turns whatever value the callback receives into the text sent to
            // Unity.
            LoginSession.getInstance().checkWorkAvailable(0, available -> {
                Log.i(TAG, "广告是否可用: " + available);
                sendUnityMessage("OnAdAvailabilityCheck", String.valueOf(available));
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            Log.e(TAG, "检查广告可用性失败", e);
            sendUnityMessage("OnAdAvailabilityError", e.getMessage());
        }
    }

    // 显示激励广告
    public void showRewardedAd() {
        try {

            // Each call registers a new listener object; every ad event it receives becomes one
            // Unity message named after that event.
            LoginSession.getInstance().setRewardedVideoListener(new LevelPlayRewardedVideoListener() {
                @Override

                public void onAdRewarded(Placement placement, AdInfo adInfo) {
                    Log.i(TAG, "onAdRewarded");
                    sendUnityMessage("OnAdRewarded", "");
                }
                @Override

                public void onAdUnavailable() {
                    Log.i(TAG, "onAdUnavailable");
                    sendUnityMessage("OnAdUnavailable", "");
                }
                @Override

                public void onAdAvailable(AdInfo adInfo) {

                    Log.i(TAG, "onAdAvailable");
                    sendUnityMessage("OnAdAvailable", "");
                }
                @Override

                public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
                    // A null error is logged and reported as "unknown error", so Unity always
                    // receives a non-null string.
                    Log.i(TAG, "onAdShowFailed: " + (error != null ? error.getErrorMessage() : "unknown error"));
                    sendUnityMessage("OnAdShowFailed", error != null ? error.getErrorMessage() : "unknown error");
                }
                @Override

                public void onAdOpened(AdInfo adInfo) {

                    Log.i(TAG, "onAdOpened");
                    sendUnityMessage("OnAdOpened", "");
                }
                @Override

                public void onAdClosed(AdInfo adInfo) {

                    Log.i(TAG, "onAdClosed");
                    sendUnityMessage("OnAdClosed", "");
                }
                @Override
                public void onAdClicked(Placement placement, AdInfo adInfo) {
                    Log.i(TAG, "onAdClicked");
                    sendUnityMessage("OnAdClicked", "");
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "显示激励广告失败", e);

            // 通知Unity激励广告播放失败
            sendUnityMessage("OnShowRewardedAdError", e.getMessage());
        }
    }


    // 显示浮动按钮
    public void showFloatButton() {
        try {
            // Hands this activity and the session's getCodeFour value to requestPermission;
            // success is only logged, and Unity hears only about failures.
            LoginSession.getInstance().requestPermission(this,LoginSession.getInstance().getCodeFour());
            Log.i(TAG, "显示悬浮球成功");
        } catch (Exception e) {
            Log.e(TAG, "显示悬浮球失败", e);

            // 通知Unity显示悬浮球失败
            sendUnityMessage("OnShowFloatButtonError", e.getMessage());
        }
    }


    // 设置语言
    public void setLanguage(String language) {
        try {
            // Success is only logged; Unity receives a message only if updateLanguage throws.
            LoginSession.getInstance().updateLanguage(language);
            Log.i(TAG, "设置语言成功: " + language);
        } catch (Exception e) {
            Log.e(TAG, "设置语言失败", e);

            // 通知Unity语言设置失败
            sendUnityMessage("OnSetLanguageError", e.getMessage());
        }
    }

    // 客服接口
    public void OpenCustomerSys() {
        // Uses the static Instance; there is no try block, so exceptions reach the caller instead
        // of Unity.
        LoginSession.getInstance().attachActivity(Instance);
    }


    /**
     * Converts the three numeric fields with fallbacks: "12" becomes Integer 12, while "", "abc"
     * or " 12" (parseInt does not trim) fall back to role_level 1, vip_level 0 and remainder 0.
     * The other fields are stored as the given strings.
     */
    private HashMap<String,Object> createRoleMap(String serverId,String serverName,String roleId,
                                                 String roleName,String roleLevel,String vipLevel, String remainder){
        // 准备角色数据
        HashMap<String, Object> roleMap = new HashMap<>();

        roleMap.put("server_id", serverId); // 设置服务器ID
        roleMap.put("server_name",serverName); // 设置服务器名称
        roleMap.put("role_id", roleId); // 设置角色ID
        roleMap.put("role_name", roleName); // 设置角色名称
        try {
            int level = Integer.parseInt(roleLevel);
            roleMap.put("role_level", level);
        } catch (NumberFormatException e) {
            // 转换失败
            roleMap.put("role_level", 1);
        }
        try {
            int vip = Integer.parseInt(vipLevel);
            roleMap.put("vip_level", vip);
        } catch (NumberFormatException e) {
            // 转换失败
            roleMap.put("vip_level", 0);
        }
        try {
            int remainderValue = Integer.parseInt(remainder);
            roleMap.put("remainder", remainderValue);
        } catch (NumberFormatException e) {
            // 转换失败
            roleMap.put("remainder", 0);
        }

        return roleMap;
    }
    /**
     * 发送消息给Unity
     */
    private void sendUnityMessage(String methodName, String data) {
        try {
            // Exceptions are caught and only logged, so a failed send never aborts the SDK
            // callback or method that called it.
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, methodName, data);
        } catch (Exception e) {
            Log.e(TAG, "发送Unity消息失败: " + methodName, e);
        }
    }

    /**
     * String md5
     * */
    private String stringMd5(String str) {
        // A null or empty input returns "" without hashing.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        StringBuffer buf = new StringBuffer("");
        int i =0;
        try {
            // getBytes uses the platform default charset. Adding 256 maps a signed byte to 0..255
            // and the '0' pad keeps two hex digits per byte, so the result has 32 characters; byte
            // -1 gives "ff" and byte 10 gives "0a".
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte b[] = md.digest();
            for (i = 0; i < b.length; i++) {
                int j = b[i];
                if (j < 0)
                    j += 256;
                if (j < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(j));
            }
            return buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 在Activity中调用Google评论
    public void OpenForum() {
        try {
            Log.i(TAG, "开始请求Google评论");

            // The review runs in two asynchronous steps: requestReviewFlow must first produce a
            // ReviewInfo, which launchReviewFlow then needs.
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();

            request.addOnCompleteListener(reviewTask -> {
                if (reviewTask.isSuccessful()) {
                    Log.i(TAG, "获取ReviewInfo对象成功");

                    ReviewInfo reviewInfo = reviewTask.getResult();
                    // Launched inside the first listener because the ReviewInfo exists only once
                    // the request task succeeds.
                    Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);

                    flow.addOnCompleteListener(flowTask -> {
                        Log.i(TAG, "Google评论流程完成");
                        // 无论成功与否都调用完成回调
                        sendUnityMessage("OnForumSuccess", "评论流程完成");
                    });
                } else {
                    Log.e(TAG, "请求评论流程失败");

                    // 获取详细错误信息
                    Exception exception = reviewTask.getException();
                    // A ReviewException reports only its numeric error code; any other exception
                    // reports its message, and a null exception gets fallback text.
                    if (exception instanceof ReviewException) {
                        ReviewException reviewException = (ReviewException) exception;
                        int errorCode = reviewException.getErrorCode();
                        String errorMsg = "评论请求失败，错误代码: " + errorCode;
                        Log.e(TAG, "ReviewErrorCode: " + errorCode);
                        sendUnityMessage("OnForumFailed", errorMsg);
                    } else {
                        String errorMsg = "评论请求失败: " + (exception != null ? exception.getMessage() : "未知错误");
                        sendUnityMessage("OnForumFailed", errorMsg);
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "启动Google评论失败", e);
            sendUnityMessage("OnForumError", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Hands back presses to the session instead of calling the superclass, so the activity
        // does not finish here by default.
        LoginSession.getInstance().confirmExit();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Forwarded after the superclass has handled the change, so the session sees the updated
        // configuration.
        LoginSession.getInstance().onConfigurationChanged(configuration);
    }
}
