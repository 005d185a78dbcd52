package ru.pelraro.mrgservice;

/**
 * Settings of the Samsung store billing: its mode and the price group of MRGSSamsungItems.xml.
 */
class SamsungBillingSdk extends XmlConfigElement {
    @Override
    String getElementName() {
        return "SamsungBilling";
    }

    @Override
    protected void applyAttribute(String name, String value) {
        if ("mode".equals(name)) {
            SamsungBillingManager.setMode(Integer.parseInt(value));
        } else if ("groupId".equals(name)) {
            SamsungBillingManager.setSessionKey(value);
        }
    }
}
