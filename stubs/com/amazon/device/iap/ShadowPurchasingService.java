// Stand-in for the Amazon Appstore on the device (it can't be had here): a Robolectric shadow of the
// SDK's PurchasingService that answers the plug-in's calls from a store file, stubs/appstore.json or
// the file that the system property "appstore" names, with the SDK's own model objects.
// It never charges the user by itself: only a test's own call to setPaying(true) makes it pay.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Unlike the Amazon SDK's PurchasingService, which asks the Appstore on the device, this shadow
 * answers from a JSON store file and posts every answer to the main looper, so listeners run only
 * when a test idles that looper.
 */
@Implements(PurchasingService.class)
public class ShadowPurchasingService
{
    private static PurchasingListener listener;
    private static JSONObject store;
    private static boolean paying;
    private static int pageStart;
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<String, FulfillmentResult>();

    /** For a test's own call alone: whether purchases are paid from now on. */
    public static void setPaying(boolean pays) {
        paying = pays;
    }

    /** The result that notifyFulfillment recorded for a receipt, or null. */
    public static FulfillmentResult getFulfillment(String receiptId) {
        return fulfillments.get(receiptId);
    }

    /** Empties the store for the next test: no receipts, unpaid, the file read anew. */
    public static void reset() {
        store = null;
        paying = false;
        pageStart = 0;
        receipts.clear();
        fulfillments.clear();
    }

    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Implementation
    protected static RequestId getUserData() {
        final UserDataResponse response = new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(userData()).build();
        post(new Runnable() { public void run() { listener.onUserDataResponse(response); } });
        return response.getRequestId();
    }

    @Implementation
    protected static RequestId getProductData(Set<String> skus) {
        Map<String, Product> productData = new HashMap<String, Product>();
        Set<String> unavailableSkus = new HashSet<String>();
        JSONObject products = store().optJSONObject("products");
        for (String sku : skus) {
            JSONObject product = products.optJSONObject(sku);
            if (product == null) {
                unavailableSkus.add(sku);
                continue;
            }
            productData.put(sku, new ProductBuilder().setSku(sku).setProductType(productType(sku))
                    .setPrice(product.optString("price")).setTitle(product.optString("title"))
                    .setDescription(product.optString("description"))
                    .setSmallIconUrl(product.optString("smallIconUrl")).build());
        }
        final ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(productData).setUnavailableSkus(unavailableSkus).build();
        post(new Runnable() { public void run() { listener.onProductDataResponse(response); } });
        return response.getRequestId();
    }

    @Implementation
    protected static RequestId purchase(String sku) {
        // Where the real service shows the user a purchase dialog, this one decides the outcome
        // itself: INVALID_SKU, FAILED unless paying, ALREADY_PURCHASED for a held non-consumable,
        // and otherwise a receipt with id "r1", "r2" and so on.
        PurchaseResponseBuilder builder = new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(userData());
        ProductType type = store().optJSONObject("products").has(sku) ? productType(sku) : null;
        if (type == null) {
            builder.setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU);
        } else if (!paying) {
            builder.setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
        } else if (type != ProductType.CONSUMABLE && holds(sku)) {
            builder.setRequestStatus(PurchaseResponse.RequestStatus.ALREADY_PURCHASED);
        } else {
            Receipt receipt = new ReceiptBuilder().setReceiptId("r" + (receipts.size() + 1)).setSku(sku)
                    .setProductType(type).setPurchaseDate(new Date()).build();
            receipts.add(receipt);
            builder.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
        }
        final PurchaseResponse response = builder.build();
        post(new Runnable() { public void run() { listener.onPurchaseResponse(response); } });
        return response.getRequestId();
    }

    @Implementation
    protected static RequestId getPurchaseUpdates(boolean reset) {
        if (reset) pageStart = 0;
        int pageEnd = Math.min(receipts.size(), pageStart + store().optInt("pageSize", receipts.size()));
        List<Receipt> page = new ArrayList<Receipt>(receipts.subList(pageStart, pageEnd));
        pageStart = pageEnd;
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(userData())
                .setReceipts(page).setHasMore(pageEnd < receipts.size()).build();
        post(new Runnable() { public void run() { listener.onPurchaseUpdatesResponse(response); } });
        return response.getRequestId();
    }

    @Implementation
    protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // The result is only recorded for getFulfillment and printed; nothing is reported to an
        // Appstore.
        fulfillments.put(receiptId, result);
        System.out.println("Appstore: receipt " + receiptId + " " + result);
    }

    private static boolean holds(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku)) return true;
        }
        return false;
    }

    private static ProductType productType(String sku) {
        return ProductType.valueOf(store().optJSONObject("products").optJSONObject(sku).optString("productType"));
    }

    private static UserData userData() {
        return new UserDataBuilder().setUserId(store().optString("userId"))
                .setMarketplace(store().optString("marketplace")).build();
    }

    private static JSONObject store() {
        if (store == null) {
            try {
                String file = System.getProperty("appstore", "stubs/appstore.json");
                store = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the store file: " + e.getMessage(), e);
            }
        }
        return store;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
