/*
 * Receives the local broadcast sent when an advert finishes and forwards it to its
 * AdvertisingImpl. A click is tracked first, then the slider or campaign completion runs according
 * to the slider extra.
 */
package ru.pelraro.mrgservice.advert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CallbackReceiver extends BroadcastReceiver {

    final AdvertisingImpl owner;

    CallbackReceiver(AdvertisingImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are not processed but still unregister the receiver.
        if (intent.getAction().equals("ru.pelraro.mrgs.advertising.callback")) {
            boolean isSlider = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.slider", false);
            String id = intent.getStringExtra("campaign_id");
            boolean fromCrash = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", false);
            boolean clicked = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.clicked", false);

            // Tracking happens before completion, so it uses the campaign id from the intent even
            // after the campaign state is cleared.
            if (clicked) {
                owner.trackClick(id);
            }

            if (isSlider) {
                owner.completeSlider(fromCrash);
            } else {
                // Skipped and payload are read only for campaigns; a missing boolean extra
                // defaults to false.
                boolean skipped = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
                String payload = intent.getStringExtra("ru.pelraro.mrgs.advertising.callback.payload");
                owner.completeCampaign(skipped, payload, fromCrash);
            }
        }

        // Runs for every broadcast, so after one delivery this receiver stops listening.
        owner.unregisterReceiver();
    }
}
