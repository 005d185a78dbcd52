/*
 * Builds request descriptions as one map with three sections, keyed GET, POST and SENDING_PARAMS.
 * Subclasses fill the section maps; buildRequest wraps them in a new outer map on each call.
 * BankCheckReceiptRequest fills the sections for a BankCheckReceipt action. Its setters return the
 * builder, so calls can be chained before buildRequest.
 */
package ru.pelraro.mrgservice;

public abstract class RequestBuilder {

    protected final MRGSMap getParams = new MRGSMap();
    protected final MRGSMap postParams = new MRGSMap();
    protected final MRGSMap sendingParams = new MRGSMap();

    /**
     * Only wraps the three section maps; filling them is left to subclasses.
     */
    public MRGSMap buildRequest() {
        final MRGSMap result = new MRGSMap();
        result.addObject("GET", getParams);
        result.addObject("POST", postParams);
        result.addObject("SENDING_PARAMS", sendingParams);
        return result;
    }

    final static class BankCheckReceiptRequest extends RequestBuilder {
        private final MRGSMap productParams;

        /**
         * Sets the fixed action, platform and delivery flags, and stores statOnly as
         * PAYMENT_STAT_ONLY. The product map goes under "product" in POST here, and the product
         * setters below write into it.
         */
        BankCheckReceiptRequest(boolean statOnly) {
            super();
            productParams = new MRGSMap();
            getParams.put("action", "BankCheckReceipt");
            postParams.put("product", productParams);
            postParams.put("platform", "Android");
            sendingParams.put("SEND_NOW", true);
            sendingParams.put("SECURE", true);
            sendingParams.put("PAYMENT_STAT_ONLY", statOnly);
        }

        /**
         * Stores price as a number, while setPrice stores the same product key as a string.
         */
        BankCheckReceiptRequest setPriceAndLocale(double price, String locale) {
            productParams.put("price", price);
            productParams.put("localeIdentifier", locale);
            return this;
        }

        BankCheckReceiptRequest setBilling(final String value) {
            postParams.put("billing", value);
            return this;
        }

        BankCheckReceiptRequest setPromo(final boolean value) {
            postParams.put("promo", value);
            return this;
        }

        BankCheckReceiptRequest setDeveloperPayload(final String value) {
            postParams.put("developerPayload", value);
            return this;
        }

        BankCheckReceiptRequest setPrice(final String value) {
            productParams.put("price", value);
            return this;
        }

        BankCheckReceiptRequest setLocalizedDescription(final String value) {
            productParams.put("localizedDescription", value);
            return this;
        }

        /**
         * One value fills three fields: the GET parameter sq, transactionIdentifier in POST, and
         * productIdentifier in the product map.
         */
        BankCheckReceiptRequest setProductIdentifier(final String value) {
            getParams.put("sq", value);
            postParams.put("transactionIdentifier", value);
            productParams.put("productIdentifier", value);
            return this;
        }

        BankCheckReceiptRequest setLocalizedTitle(final String value) {
            productParams.put("localizedTitle", value);
            return this;
        }

        BankCheckReceiptRequest setProductType(final String value) {
            postParams.put("productType", value);
            return this;
        }

        BankCheckReceiptRequest setTransactionId(final String value) {
            postParams.put("transactionId", value);
            return this;
        }

        BankCheckReceiptRequest setTransactionReceipt(final String value) {
            postParams.put("transactionReceipt", value);
            return this;
        }

        BankCheckReceiptRequest setUserId(final String value) {
            postParams.put("userId", value);
            return this;
        }
    }

}
