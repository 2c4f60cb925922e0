/*
 * Robolectric tests that drive AmazonIAPPlugin against ShadowPurchasingService and check what it
 * sends to the game through UnityPlayer.UnitySendMessage. The shadow answers each store call by
 * posting to the main looper, so a test calls the plug-in, idles the looper and then reads
 * UnityPlayer.messages, where each line is "AmazonIAPManager.<method> <json>". setUp clears the
 * shadow's receipts and the recorded messages before each test, so receipt ids restart at "r1" and
 * message indexes start at 0. drain runs and discards pending answers between steps of one test,
 * and only, methods and json parse what is left.
 */
package com.lanradex.amazoniap;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.ShadowPurchasingService;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPPluginTest
{
    private AmazonIAPPlugin plugin;

    @Before
    public void setUp() {
        // Without this reset the receipt list would carry over between tests, so a first purchase
        // would no longer get id "r1", and paying could still be true from an earlier test.
        ShadowPurchasingService.reset();
        UnityPlayer.messages.clear();
        // The Activity is set before instance() is called, so the plug-in can take the game's
        // Activity from UnityPlayer.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = AmazonIAPPlugin.instance();
    }

    @Test
    public void getUserDataSendsTheStoreUser() throws Exception {
        // The store's answer is posted to the main looper; only() idles the looper through
        // methods() before it reads the messages.
        plugin.getUserData();
        JSONObject json = only("onUserDataResponseSuccess");
        assertEquals("user-1", json.getString("uid"));
        assertEquals("US", json.getString("market"));
        assertTrue(json.getBoolean("fromUserRequest"));
    }

    @Test
    public void getProductDataSendsAvailableAndUnavailableSkus() throws Exception {
        // "nosuch" has no entry under "products" in the store file, so the shadow puts it into the
        // unavailable set rather than building a Product for it.
        plugin.getProductData(new String[] {"gem", "nosuch"});
        JSONObject json = only("onSkuDataResponseSuccess");
        assertEquals("[\"nosuch\"]", json.getJSONArray("unavailableSkus").toString());
        JSONObject gem = json.getJSONArray("availableSkus").getJSONObject(0);
        assertEquals(1, json.getJSONArray("availableSkus").length());
        assertEquals("gem", gem.getString("sku"));
        assertEquals("CONSUMABLE", gem.getString("type"));
        assertEquals("$0.99", gem.getString("price"));
        assertEquals("Gem", gem.getString("title"));
        assertEquals("A shiny gem", gem.getString("description"));
        assertEquals("http://localhost/gem.png", gem.getString("smallIconUrl"));
    }

    @Test
    public void paidPurchaseSendsUserDataThenVerifiedReceipt() throws Exception {
        // Without setPaying(true) the shadow answers every known SKU with FAILED, as
        // purchaseErrorsNameTheirCause shows.
        ShadowPurchasingService.setPaying(true);
        long before = System.currentTimeMillis();
        plugin.purchase("sword");
        // A purchase is expected to produce a user-data message first, with fromUserRequest false,
        // unlike the explicit getUserData call in the first test, where it is true.
        assertEquals(Arrays.asList("onUserDataResponseSuccess", "onPurchaseDataResponseSuccess"), methods());
        assertFalse(json(0).getBoolean("fromUserRequest"));
        JSONObject receipt = json(1);
        assertEquals("sword", receipt.getString("sku"));
        assertEquals("ENTITLED", receipt.getString("type"));
        assertEquals("r1", receipt.getString("token"));
        assertFalse(receipt.getBoolean("canceled"));
        assertTrue(receipt.getBoolean("verified"));
        // The shadow stamps the receipt with new Date() inside purchase, so its date can be no
        // earlier than the time taken just before.
        assertTrue(receipt.getLong("date") >= before);
        assertEquals("r1", new JSONObject(receipt.getString("originalJson")).getString("receiptId"));
        // An ENTITLED receipt with no cancel date is expected to carry no subscriptionEndDate key
        // at all.
        assertFalse(receipt.has("subscriptionEndDate"));
    }

    @Test
    public void purchaseWithoutAutoVerifyAwaitsVerificationFirst() throws Exception {
        ShadowPurchasingService.setPaying(true);
        // With autoVerify off, the plug-in is expected to send
        // onPurchaseCompleteAwaitingVerification before the receipt, and the receipt then arrives
        // with verified false.
        plugin.setAutoVerify(false);
        plugin.purchase("gem");
        List<String> methods = methods();
        // Turned back on before the assertions, so autoVerify is on again even when one of them
        // fails.
        plugin.setAutoVerify(true);
        assertEquals(Arrays.asList("onUserDataResponseSuccess", "onPurchaseCompleteAwaitingVerification",
                "onPurchaseDataResponseSuccess"), methods);
        JSONObject awaiting = json(1);
        assertEquals("r1", awaiting.getString("purchaseData"));
        assertEquals("gem", awaiting.getString("sku"));
        assertEquals("user-1", awaiting.getString("userData"));
        assertFalse(json(2).getBoolean("verified"));
    }

    @Test
    public void getPurchaseUpdatesGathersEveryPageInOneList() throws Exception {
        ShadowPurchasingService.setPaying(true);
        plugin.purchase("gem");
        plugin.purchase("sword");
        plugin.purchase("vip");
        // Clears the three purchases' own messages, so index 0 below is the first message caused
        // by getPurchaseUpdates.
        drain();

        // The two user-data messages before a single list message expect the receipts of every
        // page to be gathered into one list. For example, with a pageSize of 2 the shadow returns
        // r1 and r2 with hasMore true, then r3 with hasMore false.
        plugin.getPurchaseUpdates(true);
        assertEquals(Arrays.asList("onUserDataResponseSuccess", "onUserDataResponseSuccess",
                "onListPurchasedResponseSuccess"), methods());
        JSONArray receipts = json(2).getJSONArray("receipts");
        assertEquals(3, receipts.length());
        assertEquals("r1", receipts.getJSONObject(0).getString("token"));
        // The third purchase, "vip", got receipt id "r3"; its receipt is expected last and marked
        // verified.
        assertEquals("vip", receipts.getJSONObject(2).getString("sku"));
        assertTrue(receipts.getJSONObject(2).getBoolean("verified"));
    }

    @Test
    public void notifyFulfillmentRecordsTheResultForTheReceipt() {
        // No purchase is needed first: the shadow records a result for any receipt id it is given.
        plugin.notifyFulfillment("r1", true);
        plugin.notifyFulfillment("r2", false);
        assertEquals(FulfillmentResult.FULFILLED, ShadowPurchasingService.getFulfillment("r1"));
        assertEquals(FulfillmentResult.UNAVAILABLE, ShadowPurchasingService.getFulfillment("r2"));
    }

    @Test
    public void purchaseErrorsNameTheirCause() throws Exception {
        // Paying is still false, so the shadow answers FAILED; the error carries no sku key and
        // notSupport is false.
        plugin.purchase("sword");
        JSONObject unpaid = only("onPurchaseDataResponseError");
        assertEquals("Purchase data response: Failed!", unpaid.getString("errorMessage"));
        assertFalse(unpaid.getBoolean("notSupport"));
        assertFalse(unpaid.has("sku"));

        drain();
        // The shadow tests for an unknown SKU before it looks at paying, so this gives INVALID_SKU
        // even while paying is still false.
        plugin.purchase("nosuch");
        assertTrue(only("onPurchaseDataResponseError").getBoolean("errorInvalidSku"));

        ShadowPurchasingService.setPaying(true);
        // "sword" is not consumable, so the first paid purchase succeeds and the second finds it
        // in the shadow's receipts and gets ALREADY_PURCHASED.
        plugin.purchase("sword");
        drain();
        plugin.purchase("sword");
        JSONObject owned = only("onPurchaseDataResponseError");
        assertTrue(owned.getBoolean("errorAlreadyPurchased"));
        assertFalse(owned.has("errorInvalidSku"));

        drain();
        // The shadow never answers NOT_SUPPORTED, so this response is built by hand and passed
        // straight to the listener method.
        plugin.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(user())
                .setRequestStatus(PurchaseResponse.RequestStatus.NOT_SUPPORTED).build());
        assertTrue(only("onPurchaseDataResponseError").getBoolean("notSupport"));
    }

    @Test
    public void failedAndUnsupportedAnswersAreErrors() throws Exception {
        // Each failed and unsupported response is fed directly to the plug-in's listener methods,
        // in pairs of FAILED then NOT_SUPPORTED.
        plugin.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.FAILED).build());
        plugin.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.NOT_SUPPORTED).build());
        plugin.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.FAILED).build());
        plugin.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.NOT_SUPPORTED).build());
        plugin.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setUserData(user()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.FAILED).build());
        plugin.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setUserData(user()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED).build());

        assertEquals(Arrays.asList("onUserDataResponseError", "onUserDataResponseError",
                "onSkuDataResponseError", "onSkuDataResponseError",
                "onListPurchasedResponseError", "onListPurchasedResponseError"), methods());
        // Even indexes hold the FAILED answers, so notSupport is false; odd indexes hold
        // NOT_SUPPORTED, so it is true.
        for (int i = 0; i < 6; i++) {
            assertTrue(json(i).getBoolean("error"));
            assertEquals(i % 2 == 1, json(i).getBoolean("notSupport"));
        }
    }

    @Test
    public void canceledSubscriptionsCarryTheirEndDate() throws Exception {
        Date end = new Date(1700000000000L);
        Receipt subscription = new ReceiptBuilder().setReceiptId("s1").setSku("vip").setProductType(ProductType.SUBSCRIPTION)
                .setPurchaseDate(new Date(1600000000000L)).setCancelDate(end).build();
        Receipt entitlement = new ReceiptBuilder().setReceiptId("e1").setSku("sword").setProductType(ProductType.ENTITLED)
                .setPurchaseDate(new Date(1600000000000L)).setCancelDate(end).build();

        // Index 1 is read because the plug-in sends the user-data message at index 0 ahead of the
        // receipt.
        plugin.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(user())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(subscription).build());
        assertEquals(end.getTime(), json(1).getLong("subscriptionEndDate"));

        drain();
        // A real request is made and its answer drained, then a hand-built final page with hasMore
        // false is passed to the listener.
        plugin.getPurchaseUpdates(true);
        drain();
        plugin.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setUserData(user()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setReceipts(Arrays.asList(subscription, entitlement)).setHasMore(false).build());
        JSONArray receipts = json(1).getJSONArray("receipts");
        assertEquals(end.getTime(), receipts.getJSONObject(0).getLong("subscriptionEndDate"));
        // The entitlement has a cancel date too but is expected to get no subscriptionEndDate:
        // only subscriptions carry one.
        assertFalse(receipts.getJSONObject(1).has("subscriptionEndDate"));
    }

    /**
     * The same user id "user-1" and marketplace "US" that getUserDataSendsTheStoreUser expects the
     * shadow to report.
     */
    private static UserData user() {
        return new UserDataBuilder().setUserId("user-1").setMarketplace("US").build();
    }

    private static void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        UnityPlayer.messages.clear();
    }

    /**
     * Idles the looper first so posted answers are delivered, then takes each line's text between
     * the "AmazonIAPManager." prefix and the first space. A line sent to any other game object
     * fails the assertion.
     */
    private static List<String> methods() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> methods = new ArrayList<String>();
        for (String line : UnityPlayer.messages) {
            assertTrue(line, line.startsWith("AmazonIAPManager."));
            methods.add(line.substring("AmazonIAPManager.".length(), line.indexOf(' ')));
        }
        return methods;
    }

    /**
     * Reads without idling the looper, so it sees only messages already recorded; the JSON is
     * everything after the first space.
     */
    private static JSONObject json(int index) throws Exception {
        String line = UnityPlayer.messages.get(index);
        return new JSONObject(line.substring(line.indexOf(' ') + 1));
    }

    /**
     * Fails unless exactly one message was sent, and to that method.
     */
    private static JSONObject only(String method) throws Exception {
        assertEquals(Arrays.asList(method), methods());
        return json(0);
    }
}
