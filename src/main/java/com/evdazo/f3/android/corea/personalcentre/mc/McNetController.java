/*
 * Builds and sends every membership-card request of the personal centre. Each static method puts
 * the fixed client and ecid entries plus its own arguments into a HashMap, turns it into a JSON
 * string with Gson, and hands it to HttpManager.postAsync under an endpoint path appended to
 * HOST_ADDRESS. Results come back through the caller's HttpManager.ResultCallback. The caller's
 * tag rides on each request, so destroyAllTask can later cancel them all at once, which the
 * screens do in onDestroy. Calls that carry a pay password instead RSA-encrypt the JSON with
 * PUBLIC_KEY and post the raw bytes, one call adds an MD5 signature, and two methods only build
 * URLs and send nothing.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.evdazo.f3.android.corea.manager.Engine;
import com.evdazo.f3.android.corea.manager.HttpManager;
import com.evdazo.f3.android.util.LogManager;
import com.evdazo.f3.android.util.MD5Utils;
import com.evdazo.f3.android.util.RSAUtils;
import com.evdazo.f3.android.util.base.StringUtil;
import com.evdazo.f3.ec690089.android.R;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Holds no state of its own; every member is static, so callers use it without creating an
 * instance.
 */
public class McNetController {

    /**
     * Base of every API endpoint; paths are appended with no separator, so this value must keep
     * its trailing slash, e.g. HOST_ADDRESS + "app/captcha!getCaptcha.action".
     */
    private static final String HOST_ADDRESS = "https://api.mcservice.example/";
    /**
     * Key text handed to RSAUtils.encryptByPublicKey by postWithRsa, savePayPwd and
     * rsaEncodeByPubKeyBase64; all three encrypt with this one key.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDsiBdCx1KOXsYyVCnukPWb15QeqpmtMrF6POd8hd0NGS3igUjPzOlhpJMn+pwoL/pzx55//SYrqM229g2hwQUHCjsefG3toeCuNJCiIbMAxKDe31W+3nKvVBq0tEwIQd8TWw4bgN/avpVaZKY3afFR9OegtRfcVjiX3AnRsaw8cQIDAQAB";
    /**
     * Page size sent as a string by every paged list request (shops, orders, points, experience),
     * so changing it changes all of them together.
     */
    private static final String PAGE_SIZE = "10";

    /**
     * 结束所有关于MC的网络请求
     * @param tag 请求标志
     */
    public static void destroyAllTask(Object tag){
        // Cancels by tag equality, so callers must pass the same object they gave as tag when
        // issuing requests; the screens use the activity itself for both.
        HttpManager.cancelTag(tag);
    }

    /**
     * 对获取到的字符串使用RSA加密后进行网络请求
     * @param url 请求服务器地址
     * @param bodyStr 请求服务器使用的参数字符串
     * @param callback 请求的回调接口
     * @param tag 请求的标志
     */
    public static void postWithRsa(String url, String bodyStr, HttpManager.ResultCallback callback, Object tag) throws Exception{
        // getBytes uses the platform default charset, which on Android is UTF-8; any failure
        // inside RSAUtils propagates as the declared Exception before any request is sent.
        byte[] data = RSAUtils.encryptByPublicKey(bodyStr.getBytes(), PUBLIC_KEY);
        // Uses the byte-array overload of postAsync, so the encrypted bytes go out as the body
        // instead of a JSON string.
        HttpManager.postAsync(url, data,  callback, tag);
    }

    /**
     * Builds a URL and sends nothing; orderId is appended as given, so it must already be usable
     * inside a query string. For orderId 123 the result is HOST_ADDRESS followed by
     * app/mc_recharge!alipayOrder?client=android&ecid=690089&orderId=123.
     */
    public static String createAliPayUrl(String orderId){
        StringBuilder stringBuilder = new StringBuilder(HOST_ADDRESS);
        stringBuilder.append("app/mc_recharge!alipayOrder");
        stringBuilder.append("?client="+"android");
        stringBuilder.append("&ecid="+"690089");
        stringBuilder.append("&orderId="+orderId);
        return stringBuilder.toString();
    }

    /**
     * 获取会员卡主页数据
     * @param termUserId
     * @param callback
     * @param tag
     */
    public static void getInitData(String termUserId, HttpManager.ResultCallback callback, Object tag){
        // Same shape as every JSON request here: the fixed client and ecid entries, then this
        // call's own fields; a HashMap keeps no key order, so the key order in the JSON is not
        // fixed.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("termuserId", termUserId);
        // A new Gson per call turns the map into a flat JSON object of string values, e.g. client,
        // ecid and termuserId each mapped to its string in some order.
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getInitData Params: "+paramStr);
        HttpManager.postAsync(HOST_ADDRESS +"app/mc_card_set!initCardSet.action", paramStr, callback, tag);
    }

    /**
     * 获取验证码
     * @param phone
     * @param callback
     * @param tag
     * @param operationType 操作类型
     */
    public static void getCaptcha(String phone, HttpManager.ResultCallback callback, Object tag, int operationType){
        // operationType is sent as its decimal string under operType, e.g. 4 becomes "4"; getCard
        // sends a fixed value under the same key.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("operType", String.valueOf(operationType));
        mapParams.put("phone", phone);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS +"app/captcha!getCaptcha.action", paramStr, callback, tag);
    }
    /**
     * 领取会员卡<br>
     *     POST数据
     * @param cardSetId 账套ID
     * @param phone 手机号
     * @param captchaCode
     * @param callback
     * @param tag
     */
    public static void getCard(String cardSetId, String mcMemberId, String phone, String captchaCode, HttpManager.ResultCallback callback, Object tag){
        // phone is sent twice, as phone and as membername, and mcMemberId goes out under the key
        // memberId.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("cardSetId", cardSetId);
        mapParams.put("phone", phone);
        mapParams.put("captchaCode", captchaCode);
        // Fixed operType for this request, unlike getCaptcha, which takes the value from its
        // caller.
        mapParams.put("operType", "4");
        mapParams.put("membername", phone);
        mapParams.put("memberId", mcMemberId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getCard Params: "+paramStr);
        HttpManager.postAsync(HOST_ADDRESS +"app/mc_member!getCard.action", paramStr, callback, tag);
    }

    /**
     * 获取会员卡说明
     * @param cardSetId
     * @param callback
     * @param tag
     */
    public static void getManual(String cardSetId, HttpManager.ResultCallback callback, Object tag){
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("cardSetId", cardSetId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getManual Params: "+paramStr);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_card_set!getExplain.action", paramStr, callback, tag);
    }

    /**
     * 获取店铺
     * @param callback
     * @param tag
     */
    public static void getShops(String cardSetId, HttpManager.ResultCallback callback, Object tag){
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        // Always asks for page 1 with PAGE_SIZE entries; no argument selects a later page.
        mapParams.put("curPage", "1");
        mapParams.put("pageSize", PAGE_SIZE);
        mapParams.put("cardSetId", cardSetId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getShops Params: "+paramStr);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_store!page.action", paramStr, callback, tag);
    }

    /**
     * Sends userId and memberId side by side; like most member and recharge paths below, this one
     * has no .action suffix.
     */
    public static void getProfile(String userId, String memberId, HttpManager.ResultCallback callback, Object tag){
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("userId", userId);
        mapParams.put("memberId", memberId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->getProfile Params: "+paramStr);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!getProfile", paramStr, callback, tag);
    }

    /**
     * 提交账号资料
     * @param name
     * @param remark
     * @param mobile
     * @param captcha
     * @param memberId
     * @param callback
     * @param tag
     */
    public static void submitProfile(String name, String remark, String mobile, String captcha,
                                     String memberId, HttpManager.ResultCallback callback, Object tag){
        // Profile fields carry a member prefix (memberName, memberRemark, memberMobile), while the
        // code goes under captchaCode, the same key getCard uses.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("memberId", memberId);
        mapParams.put("memberName", name);
        mapParams.put("memberRemark", remark);
        mapParams.put("memberMobile", mobile);
        mapParams.put("captchaCode", captcha);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->submitProfile Params: "+paramStr);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!saveProfile", paramStr, callback, tag);
    }

    /**
     * 保存名字
     * @param name
     * @param memberId
     * @param callback
     * @param tag
     */
    public static void saveUserName(String name, String memberId, HttpManager.ResultCallback callback, Object tag){
        // Sends only memberId and memberName, a subset of submitProfile's fields, to its own
        // endpoint, so no captcha is needed.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("memberId", memberId);
        mapParams.put("memberName", name);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        LogManager.d("UI--->submitProfile Params: "+paramStr);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!saveMemberName", paramStr, callback, tag);
    }

    /**
     * 根据会员id获取会员余额
     * @param memberId
     * @param callback
     * @param tag
     */
    public static void getMineBalance(String memberId, HttpManager.ResultCallback callback, Object tag){
        // Body holds only the fixed entries and memberId.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("memberId", memberId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!getAccountBalance", paramStr, callback, tag);
    }

    /**
     * 获取订单
     * @param curPage
     * @param memberId
     * @param callback
     * @param tag
     * @param type
     */
    public static void getOrderHistory(int curPage, String memberId, String type, HttpManager.ResultCallback callback, Object tag){
        // curPage is sent as its decimal string next to PAGE_SIZE, e.g. curPage 2 gives curPage
        // "2" and pageSize "10"; type is passed through unchanged.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("memberId", memberId);
        mapParams.put("type", type);
        mapParams.put("curPage", String.valueOf(curPage));
        mapParams.put("pageSize", PAGE_SIZE);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!listRechargeRecord", paramStr, callback, tag);
    }

    /**
     * 获取积分历史
     * @param curPage
     * @param memberId
     * @param callback
     * @param tag
     */
    public static void getPointHistory(int curPage, String memberId, HttpManager.ResultCallback callback, Object tag){
        // Same paging body as getOrderHistory without the type field; getExperienceHistory below
        // sends the identical body to a different path.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("memberId", memberId);
        mapParams.put("curPage", String.valueOf(curPage));
        mapParams.put("pageSize", PAGE_SIZE);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_point_log!listPointLog", paramStr, callback, tag);
    }

    /**
     * 获取经验历史
     * @param curPage
     * @param memberId
     * @param callback
     * @param tag
     */
    public static void getExperienceHistory(int curPage, String memberId, HttpManager.ResultCallback callback, Object tag){
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("memberId", memberId);
        mapParams.put("curPage", String.valueOf(curPage));
        mapParams.put("pageSize", PAGE_SIZE);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_experience_level!listExperience", paramStr, callback, tag);
    }

    /**
     * 获取充值页开始数据
     * @param callback
     * @param tag
     */
    public static void getInitRechargeData(HttpManager.ResultCallback callback, Object tag){
        // Body carries only the fixed client and ecid entries, as in getGradeRights.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!getInitRechargeInfo", paramStr, callback, tag);
    }

    /**
     * 提交订单
     * @param rechargePointSetId
     * @param memberId
     * @param callback
     * @param tag
     */
    public static void submitRechargeOrder(String rechargePointSetId, String memberId, HttpManager.ResultCallback callback, Object tag){
        // payMethod is always sent as "1"; callers cannot choose another value.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("rechargePointSetId", rechargePointSetId);
        mapParams.put("memberId", memberId);
        mapParams.put("payMethod", "1");
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!submitRechargeOrder", paramStr, callback, tag);
    }

    /**
     * 获取经验等级
     * @param cardSetId
     * @param callback
     * @param tag
     */
    public static void getExperienceLever(String cardSetId, HttpManager.ResultCallback callback, Object tag){
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("cardSetId", cardSetId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_experience_level!page.action", paramStr, callback, tag);
    }

    /**
     * 获取未使用订单
     * @param userId
     * @param callback
     * @param tag
     */
    public static void getNoHanderOrder(String userId, HttpManager.ResultCallback callback, Object tag){
        // Looks up orders by userId alone, next to the fixed entries.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("userId", userId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!getWaitForConsumeOrder", paramStr, callback, tag);
    }

    /**
     * 获取等级权益
     * @param callback
     * @param tag
     */
    public static void getGradeRights(HttpManager.ResultCallback callback, Object tag){
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_module_rights!getGradeRights", paramStr, callback, tag);
    }

    /**
     * 保存支付密码
     * @param memberId
     * @param paypwd
     * @param paypwdconfirm
     * @param captcha
     * @param callback
     * @param tag
     */
    public static void savePayPwd(String memberId, String paypwd, String paypwdconfirm, String captcha,
                                  HttpManager.ResultCallback callback, Object tag) throws Exception {
        // memberId goes out under the key userId, and both password fields are sent as typed, for
        // the server to compare.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("userId", memberId);
        mapParams.put("payPassword", paypwd);
        mapParams.put("confirmPayPassword", paypwdconfirm);
        mapParams.put("captchaCode", captcha);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        // Encrypts here instead of through postWithRsa. Encryption errors are therefore thrown to
        // the caller under the declared Exception and never reach the callback.
        byte[] data = RSAUtils.encryptByPublicKey(paramStr.getBytes(), PUBLIC_KEY);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_member!savePayPassword", data, callback, tag);
    }

    /**
     * 获取支付余额支付相关数据
     * @param memberId
     * @param orderType
     * @param callback
     * @param tag
     */
    public static void getPurchaseBalanceInfo(String memberId,  int orderType, HttpManager.ResultCallback callback, Object tag){
        // memberId is sent under termuserId and orderType as its decimal string.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("termuserId", memberId);
        mapParams.put("orderType", String.valueOf(orderType));
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_purchase_use!init.action", paramStr, callback, tag);
    }

    /**
     * 获取支付配置（参数带MD5签名）
     * @param memberId
     * @param amountPayable
     * @param callback
     * @param tag
     */
    public static void getPurchaseBalanceInfoNew(String memberId,
                                                 String amountPayable,
                                                 int orderType,
                                                 HttpManager.ResultCallback callback,
                                                 Object tag) throws NoSuchAlgorithmException {

        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("userId", memberId);
        mapParams.put("shouldPayMoney", amountPayable);
        // Signs only the four entries present at this point, so the signature entry is not part of
        // what is signed, and any entry added after this line would go unsigned too.
        String signature = MD5Utils.md5Signature(mapParams);
        // A null or empty result becomes an empty string, so the signature key is always present
        // in the JSON.
        if (StringUtil.isNullOrEmpty(signature)){
            signature = "";
        }
        mapParams.put("signature", signature);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_purchase_use!getPayConfig", paramStr, callback, tag);
    }

    /**
     * 获取模块权益
     * @param memberId
     * @param callback
     * @param tag
     */
    public static void getModuleRights(String memberId, HttpManager.ResultCallback callback, Object tag){
        // memberId is sent under the key termuserId, as in getPurchaseBalanceInfo.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("termuserId", memberId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_module_rights!getLevelRightsByMember.action", paramStr, callback, tag);
    }

    /**
     * 获取线下消费账单详情
     * @param memberId
     * @param orderId
     * @param callback
     * @param tag
     */
    public static void getBalanceOrderDetail(String memberId, String orderId,
                                             HttpManager.ResultCallback callback, Object tag){
        // orderId is sent under the key id, next to memberId.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("memberId", memberId);
        mapParams.put("id", orderId);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        HttpManager.postAsync(HOST_ADDRESS + "app/mc_recharge!getRechargeDetail", paramStr, callback, tag);
    }

    /**
     * 线下消费账单余额支付
     * @param memberId
     * @param orderId
     * @param pwd
     * @param appName 作为ecname提交
     * @param callback
     * @param tag
     */
    public static void payOfflineConsumeOrder(String memberId, String orderId, String pwd, String appName,
                                              String moduleType, HttpManager.ResultCallback callback, Object tag){
        // appName goes out under ecname and moduleType is passed through; the body holds the pay
        // password and leaves only in RSA-encrypted form through postWithRsa.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("client", "android");
        mapParams.put("ecid", "690089");
        mapParams.put("memberId", memberId);
        mapParams.put("id", orderId);
        mapParams.put("payPassword", pwd);
        mapParams.put("moduleType", moduleType);
        mapParams.put("ecname", appName);
        Gson gson = new Gson();
        String paramStr = gson.toJson(mapParams);
        // Unlike savePayPwd, encryption failures are caught here and turned into a callback error,
        // so callers need no try block; with a null callback the error is only printed.
        try {
            postWithRsa(HOST_ADDRESS + "app/mc_recharge!payOfflineConsumeOrder", paramStr, callback, tag);
        }catch (Exception e){
            e.printStackTrace();
            if (callback!=null){
                // Runs synchronously on the caller's thread with a null request, not from
                // HttpManager, so handlers must not rely on the request argument.
                callback.onError(null, e);
            }
        }
    }

    /**
     * 会员卡说明-网页版
     * @param context
     * @param cardSetId
     * @param type
     */
    public static void viewCardDetail(Context context, String cardSetId, int type){
        // Opens a web page on a host separate from HOST_ADDRESS. Nothing goes through HttpManager,
        // so tags and destroyAllTask do not apply here.
        StringBuilder stringBuilder = new StringBuilder("http://wap.mcservice.example/");
        stringBuilder.append("wx/mc_weixin!memberExplain.action");
        stringBuilder.append("?cardSetId="+cardSetId);
        stringBuilder.append("&ecid="+"690089");
        stringBuilder.append("&type="+type);
        // context supplies both the viewer and the page title from the membership_card_explain
        // string resource.
        Engine.viewUrl(context, stringBuilder.toString(), context.getString(R.string.membership_card_explain));
    }

    /**
     * Returns Base64 text of the RSA-encrypted input, or null when encryption fails, so callers
     * must check for null. Base64.DEFAULT wraps long output and ends it with a newline, which
     * callers must allow for.
     */
    public static String rsaEncodeByPubKeyBase64(String dataStr){
        String result = null;
        try {
            byte[] encryptedData = RSAUtils.encryptByPublicKey(dataStr.getBytes(), PUBLIC_KEY);
            result = Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
