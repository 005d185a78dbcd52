/*
 * Hosts the store's purchase screen. onCreate launches the PendingIntent found on
 * CafeBazaarBilling.instance with request code 124723. onActivityResult hands that result back to
 * the billing singleton and closes the activity.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

@SuppressWarnings({"unused"})
public class CafeBazaarBillingActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The extras are read only for the log line.
        Bundle extra = (null == intent) ? null : intent.getExtras();
        PayLog.log("MRGSCafebazaarBilling.onActivityResult", "requestCode = " + requestCode + " resultCode = " +
                resultCode + " intent = " + intent +
                " intent.extra = " + ((null == intent) ? "(null)" : PayLog.bundleToString(extra)));
        // Only results for 124723 that carry an intent are forwarded, then the activity closes;
        // other results are only logged. CafeBazaarBilling.instance must be set at this point.
        if (requestCode == 124723 && intent != null) {
            PayLog.log("MRGSCafebazaarBilling.onActivityResult", " getIntent is " + intent);
            CafeBazaarBilling.instance.handleActivityResult(requestCode, resultCode, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty layout gives the activity a blank screen behind the store's screen.
        setContentView(new RelativeLayout(this));

        // Without a billing instance or a pending intent there is nothing to launch, so the
        // activity logs and finishes.
        CafeBazaarBilling billing = CafeBazaarBilling.instance;
        if (billing != null) {
            PendingIntent pendingIntent = billing.pendingIntent;
            PayLog.log("MRGSCafebazaarBilling.onCreate", "PendingIntent is " + pendingIntent);
            if (pendingIntent != null) {
                IntentSender intentSender = pendingIntent.getIntentSender();
                try {
                    PayLog.log("MRGSCafebazaarBilling.onCreate",
                            "startIntentSenderForResult( " + intentSender + ", 124723,new Intent(), 0,0,0)");
                    // 124723 must match the code checked in onActivityResult and
                    // handleActivityResult. An empty fill-in intent and zero flags are passed.
                    startIntentSenderForResult(intentSender, 124723, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    PayLog.log("MRGSCafebazaarBilling.onCreate", "SendIntentExeption " + e);
                    Log.e("MRGS", "BillingActivity exception " + e, e);
                } catch (Throwable ex) {
                    PayLog.log("MRGSCafebazaarBilling.onCreate", "Throwable " + ex);
                    Log.e(Logger.tag, ex.getMessage(), ex);
                }
                // Returns without finishing whether the launch worked or threw; a failed launch is
                // only logged.
                return;
            }
        }
        Logger.error("Can`t get intentSender");
        finish();
    }
}
