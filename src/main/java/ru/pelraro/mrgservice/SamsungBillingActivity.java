/*
 * Hosts the Samsung in-app purchase screens behind an empty layout. onCreate starts either the
 * account activity with request code 1001 or the payment activity with 1002, chosen by the
 * intention extra. onActivityResult turns the returned result into a broadcast.
 * SamsungBillingManager.login starts this activity without extras, so the default intention 1
 * means login. After a handled result the activity finishes itself, so each launch serves one
 * request.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class SamsungBillingActivity extends Activity {

    /**
     * Handles the login and purchase results and broadcasts them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity onActivityResult");
        String message;
        // Request codes match those passed to startActivityForResult in onCreate. Any other code
        // goes to the superclass and returns early without finishing.
        switch (requestCode) {
            case 1001:
                // Login only separates RESULT_OK from everything else, so a cancelled login is
                // broadcast as a login error.
                if (resultCode == RESULT_OK) {
                    sendBroadcast(new Intent("mrgs.samsung.ipa.login.success"));
                    message = "MRGSSamsungBillingActivity login ok";
                } else {
                    sendBroadcast(new Intent("mrgs.samsung.ipa.login.error"));
                    message = "MRGSSamsungBillingActivity login error";
                }
                PayLog.log("SamsungBilling ", message);
                break;
            case 1002:
                // With no result intent nothing is broadcast, but the activity still finishes
                // below.
                if (data == null) {
                    message = "REQUEST_PURCHASE and data is null";
                    PayLog.log("SamsungBilling ", message);
                } else {
                    Bundle bundle = data.getExtras();
                    String itemId = "";
                    String errorString = "";
                    String resultObject = "";
                    // These defaults apply when the extras lack ITEM_ID. Code 1 counts as a
                    // failure, so an OK result without details is broadcast as a purchase error
                    // with an empty item id.
                    int code = 1;
                    if (bundle != null && bundle.containsKey("ITEM_ID")) {
                        String name = bundle.getString("THIRD_PARTY_NAME");
                        code = bundle.getInt("STATUS_CODE");
                        errorString = bundle.getString("ERROR_STRING");
                        itemId = bundle.getString("ITEM_ID");
                        resultObject = bundle.getString("RESULT_OBJECT");

                        // Null values for these three extras become empty strings, so the log text
                        // and broadcast extras carry no null for them.
                        if (name == null) {
                            name = "";
                        }
                        if (errorString == null) {
                            errorString = "";
                        }
                        if (resultObject == null) {
                            resultObject = "";
                        }
                        message = "3rdParty Name : " + name + "\nItemId        : " + itemId + "\nStatusCode    : " + code + "\nerrorString   : " + errorString;
                        Logger.verbose(message);
                        PayLog.log("SamsungBilling ", message);
                        // If the ITEM_ID key is present but its value is null, the activity ends
                        // at once without any purchase broadcast.
                        if (itemId == null) {
                            message = "REQUEST_PURCHASE and itemId is null";
                            PayLog.log("SamsungBilling ", message);
                            finish();
                            return;
                        }
                    }

                    if (resultCode == RESULT_OK) {
                        // STATUS_CODE 0 means success. Any other value is broadcast as an error
                        // together with the code and the error string.
                        if (code != 0) {
                            Intent purchaseError = new Intent("mrgs.samsung.ipa.purchase.error");
                            purchaseError.putExtra("mrgs.samsung.extra.purchase.itemId", itemId);
                            purchaseError.putExtra("mrgs.samsung.extra.purchase.error.code", code);
                            purchaseError.putExtra("mrgs.samsung.extra.purchase.error.string", errorString);
                            sendBroadcast(purchaseError);
                            message = "MRGSSamsungBillingActivity purchase item (" + itemId + ") error: " + errorString;
                            PayLog.log("SamsungBilling ", message);
                        } else {
                            Intent purchaseSuccess = new Intent("mrgs.samsung.ipa.purchase.success");
                            purchaseSuccess.putExtra("mrgs.samsung.extra.purchase.itemId", itemId);
                            // The RESULT_OBJECT string travels unparsed in the success broadcast.
                            purchaseSuccess.putExtra("mrgs.samsung.extra.purchase.success.object", resultObject);
                            sendBroadcast(purchaseSuccess);
                            message = "MRGSSamsungBillingActivity purchase item (" + itemId + ") ok.";
                            PayLog.log("SamsungBilling ", message);
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        Intent purchaseCanceled = new Intent("mrgs.samsung.ipa.purchase.canceled");
                        purchaseCanceled.putExtra("mrgs.samsung.extra.purchase.itemId", itemId);
                        sendBroadcast(purchaseCanceled);
                        message = "MRGSSamsungBillingActivity purchase item (" + itemId + ") cancel.";
                        PayLog.log("SamsungBilling ", message);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }

        // Reached for both handled request codes, including the no-data case and the case with no
        // broadcast.
        finish();
    }

    /**
     * Starts the Samsung login or purchase flow depending on the passed intention extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        PayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity onCreate");
        super.onCreate(savedInstanceState);
        // An empty RelativeLayout gives this activity a blank content view while the Samsung
        // screen is on top.
        setContentView(new RelativeLayout(this));
        // A missing intention extra defaults to 1, the login flow.
        int intention = getIntent().getIntExtra("mrgs.samsung.extra.intention", 1);
        String message;
        switch (intention) {
            case 1:
                PayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity. Login.");
                // Explicit component in the com.sec.android.iap package. Its result arrives in
                // onActivityResult under request code 1001.
                ComponentName accountActivity = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.AccountActivity");
                Intent loginIntent = new Intent();
                loginIntent.setComponent(accountActivity);
                startActivityForResult(loginIntent, 1001);
                break;
            case 2:
                PayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity. Purchase.");
                Bundle bundle = new Bundle();
                // The purchase request names this app by its own package name. It forwards the
                // group and item ids from the launching intent, which are put as null when absent.
                bundle.putString("THIRD_PARTY_NAME", getPackageName());
                bundle.putString("ITEM_GROUP_ID", getIntent().getStringExtra("mrgs.samsung.extra.groupId"));
                bundle.putString("ITEM_ID", getIntent().getStringExtra("mrgs.samsung.extra.itemId"));
                ComponentName paymentActivity = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.PaymentMethodListActivity");
                Intent purchaseIntent = new Intent("android.intent.action.MAIN");
                purchaseIntent.addCategory("android.intent.category.LAUNCHER");
                purchaseIntent.setComponent(paymentActivity);
                purchaseIntent.putExtras(bundle);
                startActivityForResult(purchaseIntent, 1002);
                break;
            // An unknown intention starts nothing and only logs an error.
            default:
                message = String.format("Unknown intention for MRGSSamsungBillingActivity: %d", intention);
                Logger.error(message);
                PayLog.log("SamsungBilling ", message);
                break;
        }
    }
}
