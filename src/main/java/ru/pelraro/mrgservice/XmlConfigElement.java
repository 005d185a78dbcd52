/*
 * Base for a configuration element whose enable and debug flags and other settings come either
 * from an XML tag's attributes or from a Bundle. readBundle and parseElement handle "enable" and
 * "debug" themselves, matching only the exact string "true", and pass every other name and value
 * to the subclass's applyAttribute. parseElement expects an empty element: after reading the
 * attributes, the next tag must be the matching end tag.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class XmlConfigElement {
	private static final String namespace = null;

	abstract String getElementName();

	private boolean enabled = false;
	private boolean debug = false;

	void onAttach(Context context) {
	}

	final void readBundle(Bundle bundle) {
		String value;
		for (String key : bundle.keySet()) {
			// Values are turned into text with toString, so a Boolean true becomes "true" and sets
			// the flag.
			value = bundle.get(key).toString();

			if (key.equals("enable")) {
				enabled = "true".equals(value);
			} else if (key.equals("debug")) {
				debug = "true".equals(value);
			} else {
				applyAttribute(key, value);
			}
		}
	}

	/**
	 * Logs only when the debug flag is set, under the subclass's class name as tag.
	 */
	protected void logDebug(String message) {
		if (debug) {
			Log.d(this.getClass().getName(), message);
		}
	}

	protected abstract void applyAttribute(String name, String value);

	final void parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		String elementName = getElementName();
		parser.require(XmlPullParser.START_TAG, namespace, elementName);
		final int count = parser.getAttributeCount();
		for (int i = 0; i < count; ++i) {
			final String name = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			if (name.equals("enable")) {
				enabled = value.equals("true");
			} else if (name.equals("debug")) {
				debug = value.equals("true");
			} else {
				applyAttribute(name, value);
			}
		}
		// Leaves the parser on this element's end tag; the caller must advance past it.
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, elementName);
	}

	protected boolean isDebug() {
		return debug;
	}

	boolean isEnabled() {
		return enabled;
	}
}
