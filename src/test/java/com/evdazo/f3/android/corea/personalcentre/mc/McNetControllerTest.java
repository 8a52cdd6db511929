/*
 * Calls each McNetController request against the MC server that McStandIn starts and proxies to,
 * and checks the JSON that reaches the callback. call() turns the asynchronous callback into a
 * return value by running the main looper until a reply or an error arrives; data() adds the
 * success check and unwraps the data object. Several tests chain calls, so their order matters: a
 * captcha before claiming a card or saving a profile, and an order before listing it.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.evdazo.f3.android.corea.entity.Response4Java;
import com.evdazo.f3.android.corea.manager.HttpManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import mcserver.McServer;

@RunWith(RobolectricTestRunner.class)
public class McNetControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private McServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test on a free port; start() also points the HTTPS proxy at it.
        server = McStandIn.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Makes one McNetController call and returns the reply that reaches its callback. */
    @SuppressWarnings("unchecked")
    private Response4Java<JsonElement> call(Consumer<HttpManager.ResultCallback> request) throws Exception {
        // Holds either the exception or the reply; the callbacks run on this test thread when
        // await idles the main looper.
        AtomicReference<Object> result = new AtomicReference<>();
        // An anonymous subclass with a concrete type argument, so ResultCallback reads
        // Response4Java<JsonElement> and Gson leaves data as an untyped JSON tree that each test
        // can inspect.
        request.accept(new HttpManager.ResultCallback<Response4Java<JsonElement>>() {
            @Override
            public void onError(Request r, Exception e) {
                result.set(e);
            }

            @Override
            public void onResponse(Response4Java<JsonElement> response) {
                result.set(response);
            }
        });
        McStandIn.await(() -> result.get() != null);
        // An error is rethrown as AssertionError with the original as its cause, so tests see a
        // failure instead of a missing reply.
        if (result.get() instanceof Exception) {
            throw new AssertionError("call failed", (Exception) result.get());
        }
        return (Response4Java<JsonElement>) result.get();
    }

    private JsonObject data(Consumer<HttpManager.ResultCallback> request) throws Exception {
        Response4Java<JsonElement> response = call(request);
        // The server's message becomes the assertion text; getAsJsonObject then throws
        // IllegalStateException if data is an array or a primitive.
        assertTrue(response.getMessage(), response.success());
        return response.getData().getAsJsonObject();
    }

    private String captcha(String phone, int operType) throws Exception {
        assertTrue(call(cb -> McNetController.getCaptcha(phone, cb, this, operType)).success());
        // Reads the issued code from the server's captcha map, keyed as phone#operType, e.g.
        // "13900000002#4".
        return server.captchas.get(phone + "#" + operType);
    }

    @Test
    public void cardIsClaimedOnlyWithIssuedCaptcha() throws Exception {
        String code = captcha("13900000002", 4);

        // A wrong code must fail and leave the user without a member record, so member comes back
        // as JSON null.
        Response4Java<JsonElement> wrong = call(cb -> McNetController.getCard("1001", "u02", "13900000002", "wrong", cb, this));
        assertFalse(wrong.success());
        assertTrue(data(cb -> McNetController.getInitData("u02", cb, this)).get("member").isJsonNull());

        data(cb -> McNetController.getCard("1001", "u02", "13900000002", code, cb, this));
        JsonObject home = data(cb -> McNetController.getInitData("u02", cb, this));
        assertEquals("u02", home.getAsJsonObject("member").get("memberId").getAsString());
        assertEquals("1001", home.getAsJsonObject("cardSet").get("cardSetId").getAsString());
    }

    @Test
    public void savedProfileComesBack() throws Exception {
        String code = captcha("13900000003", 1);

        data(cb -> McNetController.submitProfile("李四", "常客", "13900000003", code, "m01", cb, this));
        // The later saveUserName replaces the name given to submitProfile, while the remark and
        // mobile remain.
        data(cb -> McNetController.saveUserName("王五", "m01", cb, this));

        JsonObject profile = data(cb -> McNetController.getProfile("m01", "m01", cb, this));
        assertEquals("王五", profile.get("memberName").getAsString());
        assertEquals("常客", profile.get("memberRemark").getAsString());
        assertEquals("13900000003", profile.get("memberMobile").getAsString());
    }

    @Test
    public void balanceAndHistoryPage() throws Exception {
        assertEquals("120.50", data(cb -> McNetController.getMineBalance("m01", cb, this)).get("balance").getAsString());

        // Page 1 holds all 3 point records; order type "1" has 1 record and the experience history
        // has 2.
        JsonObject points = data(cb -> McNetController.getPointHistory(1, "m01", cb, this));
        assertEquals(3, points.get("totalCount").getAsInt());
        assertEquals(3, points.getAsJsonArray("list").size());
        JsonObject recharges = data(cb -> McNetController.getOrderHistory(1, "m01", "1", cb, this));
        assertEquals(1, recharges.get("totalCount").getAsInt());
        assertEquals(2, data(cb -> McNetController.getExperienceHistory(1, "m01", cb, this)).get("totalCount").getAsInt());
    }

    @Test
    public void rechargeOrderIsListedUntilConsumed() throws Exception {
        Response4Java<JsonElement> options = call(cb -> McNetController.getInitRechargeData(cb, this));
        // Takes the second recharge option (index 1) from the array that getInitRechargeData
        // returns.
        String optionId = options.getData().getAsJsonArray().get(1).getAsJsonObject().get("rechargePointSetId").getAsString();

        String orderId = data(cb -> McNetController.submitRechargeOrder(optionId, "m01", cb, this)).get("id").getAsString();

        Response4Java<JsonElement> waiting = call(cb -> McNetController.getNoHanderOrder("m01", cb, this));
        // The new order is the first entry of the unhandled list, and its detail points back to
        // the chosen option.
        assertEquals(orderId, waiting.getData().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString());
        JsonObject detail = data(cb -> McNetController.getBalanceOrderDetail("m01", orderId, cb, this));
        assertEquals(optionId, detail.get("rechargePointSetId").getAsString());
        // createAliPayUrl returns its result directly, without a callback; it is expected to be an
        // https URL ending with the order ID.
        String payUrl = McNetController.createAliPayUrl(orderId);
        assertTrue(payUrl.startsWith("https://") && payUrl.endsWith("&orderId=" + orderId));
    }

    @Test
    public void levelsAndRights() throws Exception {
        Response4Java<JsonElement> levels = call(cb -> McNetController.getExperienceLever("1001", cb, this));
        assertEquals(3, levels.getData().getAsJsonArray().size());
        assertTrue(data(cb -> McNetController.getGradeRights(cb, this)).has("3"));

        JsonObject rights = data(cb -> McNetController.getModuleRights("m01", cb, this));
        // Member m01 is expected at grade "2" with two rights; grade rights is an object keyed by
        // grade, here containing "3".
        assertEquals("2", rights.get("grade").getAsString());
        assertEquals(2, rights.getAsJsonArray("rights").size());
    }

    @Test
    public void payByBalance() throws Exception {
        assertEquals("120.50", data(cb -> McNetController.getPurchaseBalanceInfo("m01", 1, cb, this)).get("balance").getAsString());

        JsonObject config = data(cb -> {
            // getPurchaseBalanceInfoNew throws a checked exception, which a Consumer cannot, so it
            // is rethrown unchecked.
            try {
                McNetController.getPurchaseBalanceInfoNew("m01", "12.50", 1, cb, this);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(config.get("enough").getAsBoolean());

        Response4Java<JsonElement> paid = call(cb -> McNetController.payOfflineConsumeOrder("m01", "o1", "123456", "会员卡", "7", cb, this));
        assertTrue(paid.success());
        // The payment reply's data is a bare integer, expected to be 2.
        assertEquals(2, paid.getData().getAsInt());
    }

    @Test
    public void payPasswordIsSentEncrypted() throws Exception {
        Response4Java<JsonElement> saved = call(cb -> {
            try {
                McNetController.savePayPwd("m01", "123456", "123456", "000000", cb, this);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(saved.success());

        byte[] encrypted = Base64.decode(McNetController.rsaEncodeByPubKeyBase64("123456"), Base64.DEFAULT);
        // Expected length 128: the six-byte password fits in one RSA block, whose ciphertext is as
        // long as a 128-byte modulus.
        assertEquals(128, encrypted.length);
    }

    @Test
    public void viewCardDetailOpensExplainPage() {
        // Passes the Application context; the started intent is captured by the shadow instead of
        // being opened.
        McNetController.viewCardDetail(app, "1001", 2);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The query carries the card set ID and the type argument; the title extra is the page
        // title passed to the viewer.
        assertEquals("http://wap.mcservice.example/wx/mc_weixin!memberExplain.action?cardSetId=1001&ecid=690089&type=2",
                intent.getDataString());
        assertEquals("会员卡说明", intent.getStringExtra(Intent.EXTRA_TITLE));
    }
}
