package ru.pelraro.mrgservice;

/**
 * Adman Settings class
 */

public class AdmanSettings {
    static synchronized AdmanSlotSettings getSettings() {
        return AdmanSlotSettings.getInstance();
    }

    static class AdmanSlotSettings extends XmlConfigElement {
        private static AdmanSlotSettings instance;

        private Integer slotId = null;
        private Integer fullscreenSlotId = null;
        private Integer interstitialSlotId = null;

        private AdmanSlotSettings() {

        }

        private static synchronized AdmanSlotSettings getInstance() {
            if (instance == null) {
                instance = new AdmanSlotSettings();
            }

            return instance;
        }

        @Override
        String getElementName() {
            return "Adman";
        }

        @Override
        protected void applyAttribute(String attrName, String attrValue) {
            if ("slotId".equals(attrName)) {
                slotId = Integer.valueOf(attrValue);
            } else if ("fullscreenSlotId".equals(attrName)) {
                fullscreenSlotId = Integer.valueOf(attrValue);
            } else if ("interstitialSlotId".equals(attrName)) {
                interstitialSlotId = Integer.valueOf(attrValue);
            }

        }
    }
}
