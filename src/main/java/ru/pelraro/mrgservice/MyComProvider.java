package ru.pelraro.mrgservice;

/**
 * The my.com module element. It has no settings beyond enable and debug.
 */
class MyComProvider extends XmlConfigElement {
    @Override
    String getElementName() {
        return "MyCom";
    }

    @Override
    protected void applyAttribute(String name, String value) {
        logDebug("unknown attribute " + name + " = " + value);
    }
}
