/*
 * Connects Amazon's in-app purchasing service to a Unity game object. The public methods pass
 * requests on to PurchasingService, and the overridden listener callbacks turn each asynchronous
 * response into a JSON string. Each string is sent to AmazonIAPManager through UnitySendMessage,
 * under a success or error method name chosen by the request status. A purchase-updates listing
 * gathers receipts across pages in a shared list, so getPurchaseUpdates must run before its
 * response arrives, since it creates that list. The autoVerify flag controls whether a successful
 * purchase first emits an awaiting-verification message and what its verified field holds.
 */
package com.lanradex.amazoniap;

import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIAPPlugin extends AmazonIAPPluginBase
{
    /**
     * Name of the Unity game object that every message from this class is addressed to; the
     * constants below are the method names invoked on it.
     */
    protected static final String UNITY_MANAGER_CLASS = "AmazonIAPManager";

    protected static final String FUNCTION_USER_DATA_RESPONSE_SUCCESS       = "onUserDataResponseSuccess";
    protected static final String FUNCTION_USER_DATA_RESPONSE_ERROR         = "onUserDataResponseError";
    protected static final String FUNCTION_LIST_PURCHASED_RESPONSE_SUCCESS  = "onListPurchasedResponseSuccess";
    protected static final String FUNCTION_LIST_PURCHASED_RESPONSE_ERROR    = "onListPurchasedResponseError";
    protected static final String FUNCTION_SKU_DATA_RESPONSE_SUCCESS        = "onSkuDataResponseSuccess";
    protected static final String FUNCTION_SKU_DATA_RESPONSE_ERROR          = "onSkuDataResponseError";
    protected static final String FUNCTION_PURCHASE_DATA_RESPONSE_SUCCESS   = "onPurchaseDataResponseSuccess";
    protected static final String FUNCTION_PURCHASE_DATA_RESPONSE_ERROR     = "onPurchaseDataResponseError";
    /**
     * Sent only for successful purchases while autoVerify is false.
     */
    protected static final String FUNCTION_PURCHASE_WAITING_VERIFICATION    = "onPurchaseCompleteAwaitingVerification";

    /**
     * Holds receipts from all pages of one purchase-updates request; getPurchaseUpdates replaces
     * it and onPurchaseUpdatesResponse appends to it, so a response before any getPurchaseUpdates
     * call would find it null.
     */
    private List<Receipt> purchaseUpdateReceipts;
    /**
     * With the default true, purchases are reported with verified true and no
     * awaiting-verification message; with false, Unity first receives receipt id, sku and user id
     * to check, and verified is false.
     */
    private boolean autoVerify = true;

    /**
     * Request product data for the given SKUs.
     *
     * @param skuList sku list.
     **/
    public void getProductData(String[] skuList) {
        // The set drops duplicate SKUs, so {"a","a","b"} requests two products; a null array
        // throws NullPointerException in the loop.
        Set<String> products = new HashSet<String>();
        for(String sku : skuList)
            products.add(sku);

        PurchasingService.getProductData(products);
    }

    /**
     * Get list of purchased items.
     *
     * @param reset Should reset.
     **/
    public void getPurchaseUpdates(boolean reset) {
        // Starts each request with an empty list and discards receipts gathered by any earlier
        // request.
        purchaseUpdateReceipts = new ArrayList<Receipt>();
        // The caller's reset value is used only for this first page; further pages are requested
        // with false.
        PurchasingService.getPurchaseUpdates(reset);
    }

    /**
     * Get user data.
     **/
    public void getUserData() {
        PurchasingService.getUserData();
    }

    /**
     * Notify that service has fulfilled the purchased item.
     *
     * @param receiptId Receipt id of the purchased item.
     * @param fullfilled Is Fulfiled?
     **/
    public void notifyFulfillment(String receiptId, boolean fullfilled) {
        // A false flag is reported to the service as UNAVAILABLE rather than FULFILLED.
        PurchasingService.notifyFulfillment(receiptId,  fullfilled ? FulfillmentResult.FULFILLED : FulfillmentResult.UNAVAILABLE);
    }

    /**
     * Called when a response to getProductData is received.
     *
     * @param response The productDataResponse object
     **/
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        // Only these three statuses produce a message; notSupport is true only for NOT_SUPPORTED.
        switch (status) {
            case SUCCESSFUL:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_SKU_DATA_RESPONSE_SUCCESS,
                        productDataResponseToJSON(response.getUnavailableSkus(), response.getProductData()));
                break;

            case FAILED:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_SKU_DATA_RESPONSE_ERROR,
                        errorJSON("Product data response: Failed!", false));
                break;

            case NOT_SUPPORTED:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_SKU_DATA_RESPONSE_ERROR,
                        errorJSON("Product data response: Not Supported!", true));
                break;
        }
    }

    /**
     * Called when a purchase response is received.
     *
     * @param response The purchaseResponse object
     **/
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        String requestId = response.getRequestId().toString();
        String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

        // Shared by every error branch below, so each error carries the sku when a receipt exists,
        // plus a flag specific to its status.
        JSONObject json = new JSONObject();
        try {
            // Unsuccessful purchases come without a receipt
            if (response.getReceipt() != null) {
                json.put("sku", response.getReceipt().getSku());
            }
        }
        catch(JSONException e) { }

        // A successful purchase sends up to three messages in this order: user data with
        // fromUserRequest false, the optional awaiting-verification data, then the purchase data.
        switch (status) {
            case SUCCESSFUL:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_USER_DATA_RESPONSE_SUCCESS,
                        userDataResponseToJSON(response.getUserData().getUserId(), response.getUserData().getMarketplace(), false));

                if(!autoVerify) {
                    UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_PURCHASE_WAITING_VERIFICATION,
                            verifyPurchaseDataToJSON(response.getReceipt(), response.getUserData()));
                }

                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_PURCHASE_DATA_RESPONSE_SUCCESS,
                        purchaseResponseToJSON(response.getReceipt(), autoVerify));
                break;

            case FAILED:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_PURCHASE_DATA_RESPONSE_ERROR,
                        errorJSON(json, "Purchase data response: Failed!", false));
                break;

            case INVALID_SKU:
                try {
                    json.put("errorInvalidSku", true);
                } catch (JSONException e) { }
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_PURCHASE_DATA_RESPONSE_ERROR,
                        errorJSON(json, "Purchase data response: Invalid item!", false));
                break;

            case ALREADY_PURCHASED:
                try {
                    json.put("errorAlreadyPurchased", true);
                } catch (JSONException e) { }
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_PURCHASE_DATA_RESPONSE_ERROR,
                        errorJSON(json, "Purchase data response: Already purchased!", false));
                break;

            case NOT_SUPPORTED:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_PURCHASE_DATA_RESPONSE_ERROR,
                        errorJSON(json, "Purchase data response: Not supported!", true));
                break;

            // Statuses not named above get the same message as FAILED.
            default:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_PURCHASE_DATA_RESPONSE_ERROR,
                        errorJSON(json, "Purchase data response: Failed!", false));
                break;
        }
    }

    /**
     * Called when getPurchaseUpdates is called.
     *
     * @param updatesResponse Purchase updates response.
     **/
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse updatesResponse) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + updatesResponse.getRequestId() + ") purchaseUpdatesResponseStatus (" + updatesResponse.getRequestStatus() + ") userId (" + updatesResponse.getUserData().getUserId() + ")");

        switch (updatesResponse.getRequestStatus()) {
            // User data is sent again for every page, so a listing of three pages emits it three
            // times before the receipt list.
            case SUCCESSFUL:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_USER_DATA_RESPONSE_SUCCESS,
                        userDataResponseToJSON(updatesResponse.getUserData().getUserId(), updatesResponse.getUserData().getMarketplace(), false));

                // Appends rather than replaces, so receipts accumulate across pages.
                for (final Receipt receipt : updatesResponse.getReceipts()) {
                    this.purchaseUpdateReceipts.add(receipt);
                }

                // While more pages remain, the next one is fetched with reset false and nothing is
                // sent yet; pages of 2 and 3 receipts reach Unity as one list of 5.
                if (updatesResponse.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                else
                    UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_LIST_PURCHASED_RESPONSE_SUCCESS,
                            purchaseUpdateResponseToJSON(this.purchaseUpdateReceipts));
                break;

            case FAILED:
                // If a later page fails, receipts already collected from earlier pages are never
                // sent to Unity.
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_LIST_PURCHASED_RESPONSE_ERROR,
                        errorJSON("Purchase update response: Failed!", false));
                break;

            case NOT_SUPPORTED:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_LIST_PURCHASED_RESPONSE_ERROR,
                        errorJSON("Purchase update response: Not supported!", true));
                break;
        }
    }

    /**
     * Called when a response to getUserData is received.
     *
     * @param response The UserDataResponse object
     **/
    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // fromUserRequest true marks this as an explicit user-data reply, unlike the user
                // data that the purchase and update callbacks emit with false.
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_USER_DATA_RESPONSE_SUCCESS,
                        userDataResponseToJSON(response.getUserData().getUserId(), response.getUserData().getMarketplace(), true));
                break;

            case FAILED:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_USER_DATA_RESPONSE_ERROR,
                        errorJSON("User data response: Failed!", false));
                break;

            case NOT_SUPPORTED:
                UnitySendMessage(UNITY_MANAGER_CLASS, FUNCTION_USER_DATA_RESPONSE_ERROR,
                        errorJSON("User data response: Not Supported!", true));
                break;
        }
    }

    /**
     * Purchase an item from the service.
     *
     * @param sku Sku to buy.
     **/
    public void purchase(String sku) {
        // The outcome arrives later in onPurchaseResponse rather than as a return value.
        PurchasingService.purchase(sku);
    }

    /**
     * Set to auto verify receipts or not.
     *
     * @param autoVerify should auto verify or not.
     */
    public void setAutoVerify(boolean autoVerify) {
        // Read when each purchase response is handled, so a change affects every response handled
        // after the call, including ones for purchases already started.
        this.autoVerify = autoVerify;
    }
}
