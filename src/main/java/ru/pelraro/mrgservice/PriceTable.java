/*
 * Thread-safe map from string keys to double prices, adding no members.
 */
package ru.pelraro.mrgservice;

import java.util.concurrent.ConcurrentHashMap;

class PriceTable extends ConcurrentHashMap<String, Double> {

}
