package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This class may be used to represent Mrgs dictionary.
 */
public class MRGSMap extends HashMap<Object, Object>{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Creates empty map.
	 */
	public MRGSMap(){
		super();
	}
	
	/**
	 * Creates map containing one value for key.
	 * @param key
	 * @param value
	 */
	public MRGSMap(Object key, Object value){
		super();
		put(key, value);
	}

	/**
	 * Creates map containing values for keys from passed map.
	 * @param map
	 */
	public MRGSMap(MRGSMap map){
		super();
		putAll(map);
	}
	
	/**
	 * Null values are skipped, so any existing entry for the key stays. Returns this for chaining.
	 */
	public MRGSMap addObject(Object key, Object value){
		if(value != null) {
			put(key, value);
		}
		return this;
	}

	/**
	 * Reads alternating key and value. For example, ("a", 1, "b") puts a=1 and b=null. A null key
	 * is skipped together with its value.
	 */
	public MRGSMap addWithKeysAndObjects(Object... params){
		for (int i=0;i<params.length;i+=2) {
			Object key = params[i]; 
			Object o = null;
			if(params.length > i+1)
				o = params[i+1];
			if (key != null) 
				put(key, o);
		}
		return this;
	}
	
	public String asJsonString() {
		return MrgsJsonConverter.toJsonString(this);
	}

    /**
     * Returns map value.
     * A LinkedHashMap value is returned as a MRGSMap and an ArrayList value as a MRGSList, holding the same child values.
     * @param key
     * @return value
     */
    @Override
    public Object get(Object key) {
        Object value = super.get(key);
        if (value instanceof LinkedHashMap) {
            HashMap<Object, Object> map = new MRGSMap();
            map.putAll((LinkedHashMap)value);
            value = map;
        } else if (value instanceof ArrayList){
            ArrayList<Object> list = new MRGSList();
            list.addAll((ArrayList)value);
            value = list;
        }
		return value;
    }

    /**
	 * Return map value, or def if there is none.
	 * A LinkedHashMap value is returned as a MRGSMap and an ArrayList value as a MRGSList, holding the same child values.
	 * @param key
	 * @param def
	 * @return value
	 */
    public Object get(Object key, Object def) {
        Object value = super.get(key);
        if (value != null && value instanceof LinkedHashMap) {
            HashMap<Object, Object> map = new MRGSMap();
            map.putAll((LinkedHashMap)value);
            value = map;
        } else if (value != null && value instanceof ArrayList){
            ArrayList<Object> list = new MRGSList();
            list.addAll((ArrayList)value);
            value = list;
        }
        if (value == null) {
            value = def;
        }
        return value;
    }

	
	/**
	 * Returns object using path of passed keys.
	 * Stops at the first missing or non-map value on the path and returns it.
	 * @param keys
	 * @return Object
	 */
	public Object getFromPath(Object... keys){
		Object result = null;
		MRGSMap map = this;
		for (int i = 0; i < keys.length; i++) {
			result = map.get(keys[i]);
			if (result == null) {
				break;
			} else {
				if (result instanceof MRGSMap) {
					map = (MRGSMap) result;
					continue;
				}
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same as get(key).
	 * @param key - key for find in map
	 * @return Object if find in map or null
	 */
	public Object objectForKey(Object key) {
		return get(key);
	}
	
	/**
	 * Puts the object for the key.
	 * @param key - key for save in map
	 * @param object - object for save in map
	 */
	public MRGSMap setObject(Object key, Object object) {
		put(key, object);
		return this;
	}

	
	/**
	 * Same as get(key).
	 * @param key - key for find in map
	 * @return Object if find in map or null
	 */
	public Object valueForKey(Object key) {
		return get(key);
	}
	
}
