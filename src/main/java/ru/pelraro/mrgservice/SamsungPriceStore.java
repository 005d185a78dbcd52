/*
 * Loads item prices from the bundled asset MRGSSamsungItems.xml into memory, grouped by group id,
 * and answers lookups by group id and item id. The singleton parses the asset once, on the first
 * getInstance call. A read or parse failure is logged, leaving the table empty or partly filled.
 * Parsing walks SamsungItems, then each Group, then each Item with a pull parser; the Item and
 * Group methods each consume their element and leave the parser on the next tag.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SamsungPriceStore {

	/**
	 * A null namespace makes every require call match the tag name without checking its namespace.
	 */
	private static final String namespace = null;

	private static SamsungPriceStore instance;
    private Context context;

    /**
     * The outer key is a group id, and each inner map goes from item id to price.
     */
    private final Map<String, Map<String, Double>> pricesByGroup = new ConcurrentHashMap<String, Map<String, Double>>();

	private SamsungPriceStore(Context context) {
        this.context = context;
    }

    public static synchronized SamsungPriceStore getInstance() {
		if (instance == null) {
			instance = new SamsungPriceStore(MRGService.getContext());
			Logger.verbose("readPrices result: " + instance.loadSamsungItems());
		}
		return instance;
	}
	
	/**
	 * Takes the group's id attribute, then adds each Item up to the closing Group tag. A group's
	 * map is created on its first item, so a group with no items never appears.
	 */
	private void parseGroup(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "Group");
		final int count = parser.getAttributeCount();
		String groupId = null;
		for (int i = 0; i < count; ++i) {
			final String name = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			if (name.equals("id")) {
				groupId = value;
			}
		}
		parser.nextTag();
		while (!parser.getName().equals("Group") && (parser.getEventType() != XmlPullParser.END_DOCUMENT)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			PriceItem item = parseItem(parser);
			if (!pricesByGroup.containsKey(groupId)) {
				pricesByGroup.put(groupId, new ConcurrentHashMap<String, Double>());
			}
			pricesByGroup.get(groupId).put(item.id, item.price);
		}
		parser.require(XmlPullParser.END_TAG, namespace, "Group");
		parser.nextTag();
	}

	/**
	 * The stream is closed in finally even when parsing fails; true is returned only after the
	 * closing SamsungItems tag has been matched.
	 */
	private boolean parseStream(InputStream stream) throws IOException, XmlPullParserException {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(new InputStreamReader(stream));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, namespace, "SamsungItems");
			parser.nextTag();
			while (!parser.getName().equals("SamsungItems") && (parser.getEventType() != XmlPullParser.END_DOCUMENT)) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				parseGroup(parser);
			}
			parser.require(XmlPullParser.END_TAG, namespace, "SamsungItems");
		} finally {
			stream.close();
		}
		return true;
	}

	/**
	 * Reads id and price from the attributes; an Item without a price keeps 0.0. The element must
	 * be empty, since the next tag has to be its end tag.
	 */
	private PriceItem parseItem(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "Item");
		final int count = parser.getAttributeCount();
		PriceItem item = new PriceItem();
		for (int i = 0; i < count; ++i) {
			final String name = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			if (name.equals("id")) {
				item.id = value;
			} else if (name.equals("price")) {
				// A malformed price throws NumberFormatException, which stops loading and is
				// logged by the Throwable branch of loadSamsungItems.
				item.price = Double.parseDouble(value);
			}
		}
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "Item");
		parser.nextTag();
		return item;
	}
	
	private boolean loadSamsungItems() {
        try {
            final InputStream stream = context.getAssets().open("MRGSSamsungItems.xml");
            return parseStream(stream);
        } catch (XmlPullParserException e) {
            Logger.logErrorMessage("SamsungItems.xml parsing error - " + e.getMessage(), e);
        } catch (IOException e) {
            Logger.logErrorMessage("SamsungItems.xml read file error - " + e.getMessage(), e);
        } catch (Throwable e) {
            Logger.logErrorMessage("SamsungItems.sml other error - " + e.getMessage(), e);
        }
		return false;
	}
	
    /**
     * Returns -1 when either the group or the item id is unknown, for example a group that had no
     * items in the asset.
     */
    double getPrice(final String group, final String id) {
		if (!pricesByGroup.containsKey(group)) {
			return -1;
		}
        final Map<String, Double> map = pricesByGroup.get(group);
		if (!map.containsKey(id)) {
			return -1;
		}
		
		return map.get(id);
	}
	
	private class PriceItem {
		String id;
		double price;
	}
			
}
