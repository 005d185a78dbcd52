/*
 * Builds a slider from a parsed key-value map by copying the id, turning the click and skip time
 * strings into ints, and converting each entry of the campaigns list into a Campaign. Only
 * campaigns for which Campaign.fromMap returns non-null are kept. A null map yields a slider with
 * a null id, zero times and an empty campaign list.
 */
package ru.pelraro.mrgservice.advertising;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.advert.Campaign;

public class AdvertisingSlider {

    private ArrayList<Campaign> campaigns = new ArrayList();
    private String id;
    private int clickTime;
    private int skipTime;

    public static AdvertisingSlider fromMap(MRGSMap input) {
        AdvertisingSlider slider = new AdvertisingSlider();
        if (input != null) {
            slider.id = (String)input.get("id");
            String clickTime = (String)input.get("click_time");
            String skipTime = (String)input.get("skip_time");
            // An empty or missing value leaves the field at 0, and non-numeric text makes
            // Integer.valueOf throw NumberFormatException.
            if (!TextUtils.isEmpty(clickTime)) {
                slider.clickTime = Integer.valueOf(clickTime).intValue();
            }

            if (!TextUtils.isEmpty(skipTime)) {
                slider.skipTime = Integer.valueOf(skipTime).intValue();
            }

            ArrayList list = (MRGSList)input.get("campaigns");
            // Collects kept campaign ids only for the trace line, for example "7, 12, " for two
            // kept campaigns.
            String output = "";
            if (list != null) {
                slider.campaigns = new ArrayList(list.size());
                Iterator iterator = list.iterator();

                while(iterator.hasNext()) {
                    Object next = iterator.next();
                    // Each list entry is cast to MRGSMap, so an entry of another type throws
                    // ClassCastException.
                    MRGSMap item = (MRGSMap)next;
                    Campaign campaign = Campaign.fromMap(item);
                    if (campaign != null) {
                        output = output + campaign.getCampaignId() + ", ";
                        slider.campaigns.add(campaign);
                    }
                }
            }

            Logger.trace("MRGSAdvertisingSlider campaigns: " + output);
        }

        return slider;
    }

    public List<Campaign> getCampaigns() {
        return this.campaigns;
    }

    public String getId() {
        return this.id;
    }
}
