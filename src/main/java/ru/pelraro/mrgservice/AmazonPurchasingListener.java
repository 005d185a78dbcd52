/*
 * Implements the Amazon in-app purchasing listener interface, keeping the AmazonBilling object
 * supplied at construction in a final field.
 */
package ru.pelraro.mrgservice;

import com.amazon.device.iap.PurchasingListener;

class AmazonPurchasingListener implements PurchasingListener
{

    final AmazonBilling listener;

    AmazonPurchasingListener(AmazonBilling myListener)
    {
        listener = myListener;
    }
}
