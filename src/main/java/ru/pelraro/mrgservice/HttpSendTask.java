/*
 * Sends one queued request after the open UDID lookup finishes. It moves the device identifiers
 * from the GET parameters into POST and signs both query strings with TransferManager.computeHash.
 * It then AES-encrypts the POST string and posts it. The outcome goes to the SendCallback with the
 * queue entry: a 200 reply goes to onResponse, and any other code or an IOException goes to
 * onException.
 */
package ru.pelraro.mrgservice;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;

final class HttpSendTask extends TransferManager.SendTaskBase {
    HttpSendTask(MRGSMap request, MRGSMap entry, TransferManager.SendCallback sendCallback) {
        super(request, entry, sendCallback);
    }

    @Override
    public void onResult(String openUdid) {
        // The GET map must be present. idfa and openUDID are removed here so that they travel only
        // in the encrypted POST body and never in the URL.
        MRGSMap getParams = (MRGSMap) this.request.get("GET");
        if (getParams.containsKey("idfa")) {
            getParams.remove("idfa");
        }
        if (getParams.containsKey("openUDID")) {
            getParams.remove("openUDID");
        }
        String sessionKey = MrgUtils.generateSessionKey();
        MRGSMap postParams = (MRGSMap) this.request.get("POST");
        // dispatch passes null when GET already held an openUDID; the POST value is then left as
        // it was.
        if (openUdid != null) {
            postParams.put("openUDID", openUdid);
        }
        if (!postParams.containsKey("idfa") && DeviceInfo.getInstance().isAdvertisingIdSet()) {
            postParams.put("idfa", DeviceInfo.getInstance().getAdvertisingId());
        }
        String getString = MrgUtils.buildQueryString(getParams, null);
        String postString = MrgUtils.buildQueryString(postParams, null);
        // The hash is computed over the unencrypted GET and POST strings. The server base can be
        // overridden through the mrgservice.server system property.
        String url = String.format("%s?%s&hash=%s", System.getProperty("mrgservice.server", "https://api.example") + "/pub/api.php", getString, TransferManager.computeHash(getString, postString));
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.setHeader("User-Agent", "MRGSHTTPRequest");
        httpRequest.setHeader("ref", sessionKey);
        // GET must contain action; a missing action throws a NullPointerException here.
        httpRequest.setHeader("action", getParams.get("action").toString());
        // the POST parameters travel encrypted and base64-encoded
        httpRequest.addPostParam("POST", Base64.encodeToString(MrgUtils.encryptAes(postString.getBytes(), StringDecoder.decode(StringDecoder.table0).getBytes()), 2));
        try {
            httpRequest.execute(HttpRequest.HttpMethod.POST);
            String response = httpRequest.getResponseBody();
            int responseCode = httpRequest.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure, so
            // SendCallbackImpl puts the entry back in the queue.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.verbose("request url = " + url);
                Logger.verbose("responseCode = " + responseCode);
                Logger.verbose("response = " + response);
                this.listener.onException(this.entry, new TransferManager.TransferException("ResponseCode = " + responseCode + " url = " + url + " response = " + response));
                return;
            }
            this.listener.onResponse(this.entry, response);
        } catch (IOException e) {
            this.listener.onException(this.entry, new TransferManager.TransferException("IOException url = " + url + " message = " + e.getMessage()));
        }
    }
}
