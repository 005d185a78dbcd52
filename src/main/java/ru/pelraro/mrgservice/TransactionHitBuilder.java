/*
 * Chainable wrapper around a reflectively created transaction hit builder. Each setter passes its
 * value to the matching set method of the target and returns this, and HitBuilder.build yields the
 * hit map.
 */
package ru.pelraro.mrgservice;

class TransactionHitBuilder extends HitBuilder<TransactionHitBuilder> {
    TransactionHitBuilder() {
        super(ReflectionUtils.createInstance("com.google.android.gms.analytics.HitBuilders$TransactionBuilder"));
    }

    TransactionHitBuilder revenue(double revenue) {
        // Declaring Double.TYPE makes the lookup find the setter that takes a primitive double;
        // the boxed value is unboxed by the reflective call.
        this.builder.invoke("setRevenue", new Class<?>[]{Double.TYPE}, Double.valueOf(revenue));
        return this;
    }

    TransactionHitBuilder affiliation(String affiliation) {
        this.builder.invoke("setAffiliation", new Class<?>[]{String.class}, affiliation);
        return this;
    }

    TransactionHitBuilder shipping(double shipping) {
        this.builder.invoke("setShipping", new Class<?>[]{Double.TYPE}, Double.valueOf(shipping));
        return this;
    }

    TransactionHitBuilder currencyCode(String currencyCode) {
        this.builder.invoke("setCurrencyCode", new Class<?>[]{String.class}, currencyCode);
        return this;
    }

    TransactionHitBuilder tax(double tax) {
        this.builder.invoke("setTax", new Class<?>[]{Double.TYPE}, Double.valueOf(tax));
        return this;
    }

    TransactionHitBuilder transactionId(String transactionId) {
        this.builder.invoke("setTransactionId", new Class<?>[]{String.class}, transactionId);
        return this;
    }
}
