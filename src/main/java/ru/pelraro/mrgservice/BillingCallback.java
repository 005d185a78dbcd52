/*
 * Empty interface that declares no methods to implement.
 */
package ru.pelraro.mrgservice;

public interface BillingCallback {
}
