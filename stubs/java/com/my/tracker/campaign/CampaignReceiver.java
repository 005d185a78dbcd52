// Stand-in for the MyTracker SDK's campaign receiver: the install-referrer broadcast is recorded in
// the log.
package com.my.tracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MyTracker", "campaign " + intent.getAction() + " referrer=" + intent.getStringExtra("referrer"));
    }
}
