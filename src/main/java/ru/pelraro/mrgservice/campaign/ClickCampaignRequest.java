/*
 * Builds a campaign-click request map with the action as a get parameter, campaign id and user
 * agent as post parameters, and SEND_NOW set in the sending parameters.
 */
package ru.pelraro.mrgservice.campaign;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.RequestBuilder;

public class ClickCampaignRequest extends RequestBuilder {

    private ClickCampaignRequest() {
        this.getParams.put("action", "iuas_click_campaign");
    }

    public static MRGSMap build(String id, String userAgent) {
        ClickCampaignRequest builder = new ClickCampaignRequest();
        builder.postParams.put("campaign_id", id);
        builder.postParams.put("userAgent", userAgent);
        builder.sendingParams.put("SEND_NOW", true);
        return builder.buildRequest();
    }

}
