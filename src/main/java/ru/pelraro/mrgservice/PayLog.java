/*
 * Collects timestamped billing log lines in one process-wide buffer and can send them as a single
 * exception report through TransferManager. The static helpers append to the buffer and also echo
 * to the debug log. enableSending marks that a failure happened. flush sends the buffer only when
 * that mark is set, then clears the mark and always empties the buffer.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class PayLog {

    private static PayLog instance = null;
	private final StringBuffer buffer = new StringBuffer();
	private boolean enabled = false;
	
	private PayLog() {
		
	}
	
	static String bundleToString(Bundle bundle) {
        if(bundle == null) return "(null)";
        Set<String> keys = bundle.keySet();
        Iterator<String> iterator = keys.iterator();
        
        StringBuilder builder = new StringBuilder();
        while(iterator.hasNext()) {
        	String key = iterator.next();
        	
        	// Each entry is written as "key"="value" followed by a comma and a space. An empty
        	// bundle yields an empty string.
        	builder.append('"').append(key).append("\"=\"").append(bundle.get(key)).append("\", ");
        }
        
        return builder.toString();
    }
	
	static void logPurchase(String tag, String text, PurchaseItem item) {
		String itemInfo;
		if(item == null) {
			itemInfo = "MRGSPurchaseItem is (null)"; 
		}
		else {
			itemInfo = item.toString();
		}
		getInstance().add(tag, text + " " + itemInfo);
		
		Logger.debugLog(tag + text + " " + itemInfo);
	}
	
    static synchronized PayLog getInstance() {
        if(instance == null) {
            instance = new PayLog();
        }
        
        return instance;
    }
    
    static void log(String tag, String text) {
        getInstance().add(tag, text);
        
        Logger.debugLog(tag + text);
    }

    static void enableSending() {
    	getInstance().setEnabled(true);
    }
    
    synchronized void flush() {
    	if(isEnabled()) {
    		sendReport("Force send info");
    		setEnabled(false);
    	}
    	buffer.setLength(0);
    }
    
    public synchronized void sendReport(String description) {
    	
        // The description becomes the first line, ahead of the buffered entries. The buffer is
        // emptied once its text has been copied into the POST map.
        buffer.insert(0, description + "\n");

        MRGSMap toSend = new MRGSMap();
        toSend.put("GET", new MRGSMap("action", "HandleException"));
        
        MRGSMap post = new MRGSMap();
        post.put("Description", buffer.toString());
        post.put("Reason", "MRGSPayLog");
        toSend.put("POST", post);
        buffer.setLength(0);
        TransferManager.send(toSend);
    }
    
    synchronized void add(String tag, String text) {
        Calendar calendar = Calendar.getInstance();
        // Each line holds a bracketed timestamp, the process id, the bracketed tag and the text,
        // and ends in a newline.
        SimpleDateFormat format = new SimpleDateFormat("[yyyy:MM:dd HH:mm:ss] ");
        String time = format.format(calendar.getTime());
        Log.d("MRGSPayLog", "add: [" + tag + "]: " + text);
        buffer.append(time).append(android.os.Process.myPid()).append(" - ").append("[").append(tag).append("]:").append(text).append("\n");
    }

	synchronized void setEnabled(boolean state) {
		this.enabled = state;
	}

	synchronized boolean isEnabled() {
		return enabled;
	}
}
