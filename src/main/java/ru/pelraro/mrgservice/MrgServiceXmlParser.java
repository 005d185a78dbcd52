package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads assets/MRGService.xml. The root element's attributes become the settings bundle; each
 * child element is handed to the module with that element name.
 */
class MrgServiceXmlParser {
    /**
     * applyBundleSettings casts these to Boolean; every other setting is a String.
     */
    private static final List<String> BOOLEAN_KEYS = Arrays.asList("debug", "locations", "testDevice", "crashReports", "localPushNotifications", "firebase");

    private final Bundle settings = new Bundle();

    boolean load(Context context) {
        try (InputStream stream = context.getAssets().open("MRGService.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                if (BOOLEAN_KEYS.contains(name)) {
                    settings.putBoolean(name, "true".equals(value));
                } else {
                    settings.putString(name, value);
                }
            }
            List<XmlConfigElement> modules = MRGService.instance.getModules();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                XmlConfigElement module = null;
                for (XmlConfigElement candidate : modules) {
                    if (candidate.getElementName().equals(parser.getName())) {
                        module = candidate;
                    }
                }
                if (module != null) {
                    module.parseElement(parser);
                } else {
                    Logger.error("MRGService.xml: unknown module " + parser.getName());
                    parser.nextTag();
                }
            }
            return true;
        } catch (Exception e) {
            Logger.logErrorMessage("MRGService.xml read error - " + e.getMessage(), e);
            return false;
        }
    }

    Bundle toBundle() {
        return settings;
    }
}
