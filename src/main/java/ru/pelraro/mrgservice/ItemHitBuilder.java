package ru.pelraro.mrgservice;

/**
 * Reflective wrapper for HitBuilders$ItemBuilder. Each setter calls the method of the same name
 * and returns this for chaining.
 */
class ItemHitBuilder extends HitBuilder<ItemHitBuilder> {
    ItemHitBuilder() {
        super(ReflectionUtils.createInstance("com.google.android.gms.analytics.HitBuilders$ItemBuilder"));
    }

    ItemHitBuilder category(String str) {
        this.builder.invoke("setCategory", new Class<?>[]{String.class}, str);
        return this;
    }

    ItemHitBuilder currencyCode(String str) {
        this.builder.invoke("setCurrencyCode", new Class<?>[]{String.class}, str);
        return this;
    }

    ItemHitBuilder name(String str) {
        this.builder.invoke("setName", new Class<?>[]{String.class}, str);
        return this;
    }

    /**
     * Double.TYPE selects setPrice(double). With Double.class the reflective lookup would not find
     * the primitive-typed method.
     */
    ItemHitBuilder price(double d) {
        this.builder.invoke("setPrice", new Class<?>[]{Double.TYPE}, Double.valueOf(d));
        return this;
    }

    ItemHitBuilder quantity(long j) {
        this.builder.invoke("setQuantity", new Class<?>[]{Long.TYPE}, Long.valueOf(j));
        return this;
    }

    ItemHitBuilder sku(String str) {
        this.builder.invoke("setSku", new Class<?>[]{String.class}, str);
        return this;
    }

    ItemHitBuilder transactionId(String str) {
        this.builder.invoke("setTransactionId", new Class<?>[]{String.class}, str);
        return this;
    }
}
