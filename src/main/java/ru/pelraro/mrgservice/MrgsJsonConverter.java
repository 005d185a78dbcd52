/*
 * Converts in both directions between MRGSMap/MRGSList trees and org.json objects, recursing into
 * nested maps and lists and passing other values through unchanged. toJsonString serializes a map,
 * and parseMap turns a JSON object string back into a map; both report failure by logging and
 * returning null.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.util.TextUtils;

public class MrgsJsonConverter {

    /**
     * Map keys become strings through toString, and a null value removes its key in org.json, so
     * {"a":[1,{"b":null}]} read by parseMap and written back becomes {"a":[1,{}]}.
     */
    private static Object toJsonValue(Object object) throws JSONException {
        Object json = null;
        if (object instanceof MRGSMap) {
            json = new JSONObject();
            MRGSMap map = (MRGSMap)object;
            for (Object key : map.keySet()) {
                Object value = toJsonValue(map.get(key));
                ((JSONObject)json).put(key.toString(), value);
            }
            
        } else if (object instanceof MRGSList) {
            json = new JSONArray();
            for (Object value : (MRGSList)object) {
                ((JSONArray)json).put(toJsonValue(value));
            }
        } else { 
            json = object;
        }
        
        return json;
    }
    
    public static String toJsonString(MRGSMap map) {
        JSONObject rootJsonObject;
        String jsonString = null;
        try {
            rootJsonObject = (JSONObject) toJsonValue(map);
            jsonString = rootJsonObject.toString();

        } catch (JSONException e) {
            Logger.error("Error create JSON string");
            Log.e(Logger.tag, e.getMessage(), e);
        }

        return jsonString;
    }
    
    /**
     * Element order is kept, and nested values are converted through fromJsonValue.
     */
    public static MRGSList fromJsonArray(JSONArray array) throws JSONException {
        MRGSList msArray = new MRGSList();
        
        for(int i = 0; i < array.length(); i++) {
            Object value = fromJsonValue(array.get(i));
            msArray.add(value);
        }
        
        return msArray;
    }

    public static MRGSMap parseMap(String json) {
        // Null or empty input returns null without any parse attempt.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return parseMapString(json);
    }
    
    public static MRGSMap fromJsonObject(JSONObject object) throws JSONException {
        
        MRGSMap map = new MRGSMap();
        
        Iterator<String> keys = object.keys();
        
        while(keys.hasNext()) {
            String key = keys.next();
            
            map.put(key, fromJsonValue(object.get(key)));
        }
        
        return map;
    }
    
    private static Object fromJsonValue(Object object) throws JSONException {
        
        Object value = null;
        
        // JSON null becomes a Java null, so a key with a null value still exists in the resulting
        // map.
        if (object == JSONObject.NULL) {
            value = null;
        }    
        else if (object instanceof JSONObject) {
            value = fromJsonObject((JSONObject)object);
        }
        else if (object instanceof JSONArray) {
            value = fromJsonArray((JSONArray)object);
        }
        else { // object is Boolean, String, Integer, Double or long
            value = object;
        }
        
        return value;
    }
    
    private static MRGSMap parseMapString(String serializedMap) {
        
        MRGSMap map = null;

        try {
            // Input that is not a JSON object, such as a top-level array, fails here and yields
            // null.
            JSONObject json = new JSONObject(serializedMap);
            map = fromJsonObject(json);
            
        } catch (JSONException e) {
            Log.e(Logger.tag, e.getMessage(), e);
        }
        
        return map;
        
    }
}
