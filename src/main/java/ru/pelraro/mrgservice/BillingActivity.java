/*
 * Blank activity that runs one Google Play buy flow: onCreate launches the pending intent held by
 * the GoogleBilling singleton, and onActivityResult passes the matching result back to that
 * singleton before closing. GoogleBilling.instance and its pendingIntent must be set before this
 * activity starts; if either is missing, it logs an error and finishes at once.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * Host activity that launches the buy PendingIntent from GoogleBilling.instance and passes the
 * result back to it.
 */
public class BillingActivity extends Activity {

    private boolean resultReceived = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        resultReceived = true;
        PayLog.log("MRGSGoogleBillingActivity.onActivityResult", "requestCode = " + requestCode + " resultCode = " + resultCode +
                " intent = " + intent + " intent.extra = " + (intent != null ? PayLog.bundleToString(intent.getExtras()) : "(null)"));
        // A result with another request code or without an intent is only logged, and the activity
        // stays open.
        if (requestCode == GoogleBilling.BUY_INTENT_REQUEST && intent != null) {
            PayLog.log("MRGSGoogleBillingActivity.onActivityResult", " getIntent is " + intent);
            GoogleBilling billing = GoogleBilling.instance;
            if (billing != null) {
                billing.onActivityResult(requestCode, resultCode, intent);
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        PendingIntent pendingIntent = null;
        GoogleBilling billing = GoogleBilling.instance;
        if (billing != null) {
            pendingIntent = billing.pendingIntent;
            PayLog.log("MRGSGoogleBillingActivity.onCreate", "PendingIntent is " + pendingIntent);

            if (pendingIntent != null) {
                IntentSender sender = pendingIntent.getIntentSender();
                try {
                    // The request code lets onActivityResult recognise the reply; the empty
                    // fill-in Intent and zero flags add nothing to the store's intent.
                    startIntentSenderForResult(sender,GoogleBilling.BUY_INTENT_REQUEST,new Intent(),0,0,0);
                    PayLog.log("MRGSGoogleBillingActivity.onCreate", "startIntentSenderForResult( " + sender + ", " + GoogleBilling.BUY_INTENT_REQUEST +
                            ",new Intent(), 0,0,0)");
                } catch (IntentSender.SendIntentException e) {
                    PayLog.log("MRGSGoogleBillingActivity.onCreate", "SendIntentExeption " + e);
                    Log.e("MRGS", "BillingActivity exception " + e, e);
                    finish();
                } catch (Throwable e) {
                    PayLog.log("MRGSGoogleBillingActivity.onCreate", "Throwable " + e);
                    Log.e(Logger.tag, e.getMessage(), e);
                }
                return;
            }
        }
        // Reached when there is no billing instance or it holds no pending intent.
        Logger.error("Can`t get intentSender");
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
