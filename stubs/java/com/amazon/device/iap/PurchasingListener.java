// Stand-in for Amazon Appstore IAP's PurchasingListener: the project implements none of its callbacks.
package com.amazon.device.iap;

public interface PurchasingListener {
}
