/*
 * Chainable wrapper around a reflectively created item hit builder. Each setter forwards its
 * argument to the same-named set method of the target and returns this; HitBuilder.build then
 * yields the hit map.
 */
package ru.pelraro.mrgservice;

class ItemHitBuilder extends HitBuilder<ItemHitBuilder> {
    ItemHitBuilder() {
        super(ReflectionUtils.createInstance("com.google.android.gms.analytics.HitBuilders$ItemBuilder"));
    }

    /**
     * The invoke call is given both the method name and its parameter types, so both must match
     * the target class's setter exactly.
     */
    ItemHitBuilder category(String category) {
        this.builder.invoke("setCategory", new Class<?>[]{String.class}, category);
        return this;
    }

    ItemHitBuilder currencyCode(String currencyCode) {
        this.builder.invoke("setCurrencyCode", new Class<?>[]{String.class}, currencyCode);
        return this;
    }

    ItemHitBuilder name(String name) {
        this.builder.invoke("setName", new Class<?>[]{String.class}, name);
        return this;
    }

    ItemHitBuilder price(double price) {
        // The double is boxed for the reflective call, while Double.TYPE selects the setter that
        // takes a primitive double; quantity below does the same with Long.TYPE.
        this.builder.invoke("setPrice", new Class<?>[]{Double.TYPE}, Double.valueOf(price));
        return this;
    }

    ItemHitBuilder quantity(long quantity) {
        this.builder.invoke("setQuantity", new Class<?>[]{Long.TYPE}, Long.valueOf(quantity));
        return this;
    }

    ItemHitBuilder sku(String sku) {
        this.builder.invoke("setSku", new Class<?>[]{String.class}, sku);
        return this;
    }

    ItemHitBuilder transactionId(String transactionId) {
        this.builder.invoke("setTransactionId", new Class<?>[]{String.class}, transactionId);
        return this;
    }
}
