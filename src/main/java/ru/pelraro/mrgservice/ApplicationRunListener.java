/*
 * Takes device info delivered as an MRGSMap, adds the session's application info under
 * "application", and sends it as the POST part of an "applicationRun" request through
 * TransferManager; results that are not maps are ignored.
 */
package ru.pelraro.mrgservice;

class ApplicationRunListener implements DeviceInfo.ObjectCallback {

    final ApplicationSession owner;

    ApplicationRunListener(ApplicationSession owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object result) {
        if (result instanceof MRGSMap) {
            MRGSMap request = new MRGSMap();
            request.put("GET", new MRGSMap("action", "applicationRun"));
            MRGSMap postReq = (MRGSMap) result;
            postReq.addObject("application", owner.buildSessionApplicationInfo());
            request.put("POST", postReq);
            TransferManager.send(request);
        }
    }
}
