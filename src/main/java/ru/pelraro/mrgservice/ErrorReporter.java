/*
 * A lazily created singleton that sends each reported description to the server as a
 * HandleException request with the reason MRGSAirLog.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;

class ErrorReporter {
    private static ErrorReporter instance;
    private final StringBuffer log;
    private boolean enabled;

    private ErrorReporter() {
        log = new StringBuffer();
        enabled = false;
    }

    static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    synchronized void reportError(String description) {
        log.insert(0, description + "\n");

        final MRGSMap parameters = new MRGSMap();
        parameters.put("GET", new MRGSMap("action", "HandleException"));
        @SuppressWarnings("serial")
        final HashMap<Object, Object> postParameters = new MRGSMap();
        postParameters.put("Description", log.toString());
        postParameters.put("Reason", "MRGSAirLog");
        parameters.put("POST", postParameters);
        // The buffer is emptied right after its text is copied into the POST map. Because of this,
        // each request carries only the current description.
        log.setLength(0);
        TransferManager.send(parameters);
    }

}
