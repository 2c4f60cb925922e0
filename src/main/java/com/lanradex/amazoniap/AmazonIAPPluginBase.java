package com.lanradex.amazoniap;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIAPPluginBase implements PurchasingListener
{
    protected static final String TAG = "AmazonIAPPlugin";
    private static AmazonIAPPlugin _instance = null;
    private static Class<?> _unityPlayerClass = null;
    private static Method _unitySendMessageMethod = null;
    private static Field _unityPlayerActivityField = null;

    public AmazonIAPPluginBase() {
        PurchasingService.registerListener(getActivity().getApplicationContext(), this);
    }

    public static Activity _activity;
    public static Activity getActivity()
    {
        if (_unityPlayerActivityField != null) {
            Activity activity;
            try {
                activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
                if (activity == null) {
                    Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
                }
                return activity;
            } catch (Exception e) {
                Log.i(TAG, "error getting currentActivity: " + e.getMessage());
            }
        }
        return _activity;
    }

    public static AmazonIAPPlugin instance()
    {
        if (_instance == null)
        {
            try {
                _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
                _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
            } catch (NoSuchFieldException e) {
                Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
            } catch (Exception e) {
                Log.i(TAG, "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage());
            }

            _instance = new AmazonIAPPlugin();
        }

        return _instance;
    }

    public void UnitySendMessage(String gameObject, String methodName, String message) {
        if (message == null) message = "";

        if (_unitySendMessageMethod != null) {
            try {
                _unitySendMessageMethod.invoke(null, gameObject, methodName, message);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        } else {
            Toast.makeText(getActivity(), "UnitySendMessage:\n" + methodName + "\n" + message, Toast.LENGTH_LONG).show();
            Log.i(TAG, "UnitySendMessage: " + gameObject + ", " + methodName + ", " + message);
        }
    }

    /**
     * Create error JSON.
     *
     * @param message Message to encode in JSON.
     * @return Return the encoded message.
     **/
    protected String errorJSON(String message) {
        return errorJSON(message, false);
    }

    /**
     * Create error JSON.
     *
     * @param message Message to encode in JSON.
     * @param notSupport Whether the operation is not supported.
     * @return Return the encoded message.
     **/
    protected String errorJSON(String message, boolean notSupport) {
        return this.errorJSON(new JSONObject(), message, notSupport);
    }

    /**
     * Create error JSON.
     *
     * @param json Json to add error data to.
     * @param message Message to encode in JSON.
     * @param notSupport Whether the operation is not supported.
     * @return Return the encoded message.
     **/
    protected String errorJSON(JSONObject json, String message, boolean notSupport) {
        String encodedJSON = "{}";
        try {
            json.put("error", true);
            json.put("notSupport", notSupport);
            json.put("errorMessage", message);
            encodedJSON = json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "error encoding JSON: " + e.getMessage());
        }

        return encodedJSON;
    }

    /**
     * Called when a response to getProductData is received.
     *
     * @param productDataResponse The productDataResponse object
     **/
    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) { }

    /**
     * Called when a purchase response is received.
     *
     * @param purchaseResponse The purchaseResponse object
     **/
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) { }

    /**
     * Called when a purchase updates response is received.
     *
     * @param purchaseUpdatesResponse The purchaseUpdatesResponse object
     **/
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) { }

    /**
     * Called when a response to getUserData is received.
     *
     * @param userDataResponse The userDataResponse object
     **/
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) { }

    /**
     * Create JSON data of product data response.
     *
     * @param unavailableSkus The array of unavailable skus.
     * @param productData The map of the product data.
     * @return The encoded JSON.
     **/
    protected String productDataResponseToJSON(Set<String> unavailableSkus, Map<String, Product> productData) {
        String encodedJSON = "{}";
        JSONObject json = new JSONObject();
        try {
            JSONArray unavailableJSONArr = new JSONArray();
            for(String sku : unavailableSkus) {
                unavailableJSONArr.put(sku);
            }

            json.put("unavailableSkus", unavailableJSONArr);

            JSONArray availableJSONArr = new JSONArray();
            for(String sku : productData.keySet()) {
                Product product = productData.get(sku);
                JSONObject productJSONObj = new JSONObject();

                productJSONObj.put("description", product.getDescription());
                productJSONObj.put("type", product.getProductType());
                productJSONObj.put("price", product.getPrice());
                productJSONObj.put("sku", product.getSku());
                productJSONObj.put("smallIconUrl", product.getSmallIconUrl());
                productJSONObj.put("title", product.getTitle());

                availableJSONArr.put(productJSONObj);
            }

            json.put("availableSkus", availableJSONArr);
            encodedJSON = json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "error encoding JSON: " + e.getMessage());
            encodedJSON = errorJSON("Error encoding ProductDataResponse JSON: " + e.getMessage());
        }

        return encodedJSON;
    }

    /**
     * Create JSON data of purchase data response.
     *
     * @param receipt The receipt object of the transaction.
     * @param verified Whether the purchase counts as verified.
     * @return The encoded JSON.
     **/
    protected String purchaseResponseToJSON(Receipt receipt, boolean verified) {
        String encodedJSON = "{}";
        JSONObject json = new JSONObject();
        try {
            json.put("type", receipt.getProductType());
            json.put("token", receipt.getReceiptId());
            json.put("date", receipt.getPurchaseDate().getTime());
            json.put("sku", receipt.getSku());
            json.put("canceled", receipt.isCanceled());
            json.put("originalJson", receipt.toJSON());
            json.put("verified", verified);

            // Active subscriptions have no cancel date
            if(receipt.getProductType() == ProductType.SUBSCRIPTION && receipt.getCancelDate() != null)
                json.put("subscriptionEndDate", receipt.getCancelDate().getTime());

            encodedJSON = json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "error encoding JSON: " + e.getMessage());
            encodedJSON = errorJSON("Error encoding PurchaseDataResponse JSON: " + e.getMessage());
        }

        return encodedJSON;
    }

    /**
     * Create JSON data of verified purchase update response.
     *
     * @param receipts The list of receipts.
     * @return The encoded JSON.
     **/
    protected String purchaseUpdateResponseToJSON(List<Receipt> receipts) {
        String encodedJSON = "{}";
        JSONObject json = new JSONObject();
        try {
            JSONArray purchasesJSONArr = new JSONArray();
            for(Receipt receipt : receipts) {
                JSONObject jsonReceipt = new JSONObject();
                jsonReceipt.put("type", receipt.getProductType());
                jsonReceipt.put("token", receipt.getReceiptId());
                jsonReceipt.put("date", receipt.getPurchaseDate().getTime());
                jsonReceipt.put("sku", receipt.getSku());
                jsonReceipt.put("canceled", receipt.isCanceled());
                jsonReceipt.put("originalJson", receipt.toJSON());
                jsonReceipt.put("verified", true);

                // Active subscriptions have no cancel date
                if(receipt.getProductType() == ProductType.SUBSCRIPTION && receipt.getCancelDate() != null)
                    jsonReceipt.put("subscriptionEndDate", receipt.getCancelDate().getTime());

                purchasesJSONArr.put(jsonReceipt);
            }

            json.put("receipts", purchasesJSONArr);
            encodedJSON = json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "error encoding JSON: " + e.getMessage());
            encodedJSON = errorJSON("Error encoding PurchaseUpdateResponse JSON: " + e.getMessage());
        }

        return encodedJSON;
    }

    /**
     * Create JSON data of user data response.
     *
     * @param userId Id of the user.
     * @param marketplace The user's marketplace.
     * @param fromUserRequest Is it from a specific user request.
     * @return The encoded JSON.
     **/
    protected String userDataResponseToJSON(String userId, String marketplace, boolean fromUserRequest) {
        String encodedJSON = "{}";
        JSONObject json = new JSONObject();
        try {
            json.put("success", true);
            json.put("uid", userId);
            json.put("market", marketplace);
            json.put("fromUserRequest", fromUserRequest);

            encodedJSON = json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "error encoding JSON: " + e.getMessage());
            encodedJSON = errorJSON("Error encoding UserDataResponse JSON: " + e.getMessage());
        }

        return encodedJSON;
    }

    /**
     * Create JSON data of verify purchased data.
     *
     * @param receipt The receipt object of the transaction.
     * @param userData The user object of the transaction.
     * @return The encoded JSON.
     **/
    protected String verifyPurchaseDataToJSON(Receipt receipt, UserData userData) {
        String encodedJSON = "{}";
        JSONObject json = new JSONObject();
        try {
            json.put("purchaseData", receipt.getReceiptId());
            json.put("sku", receipt.getSku());
            json.put("userData", userData.getUserId());

            encodedJSON = json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "error encoding JSON: " + e.getMessage());
            encodedJSON = errorJSON("Error encoding VerifyPurchaseData JSON: " + e.getMessage());
        }

        return encodedJSON;
    }
}
