package ru.pelraro.mrgservice;

class TransactionHitBuilder extends HitBuilder<TransactionHitBuilder> {
    TransactionHitBuilder() {
        super(ReflectionUtils.createInstance("com.google.android.gms.analytics.HitBuilders$TransactionBuilder"));
    }

    TransactionHitBuilder revenue(double d) {
        this.builder.invoke("setRevenue", new Class<?>[]{Double.TYPE}, Double.valueOf(d));
        return this;
    }

    TransactionHitBuilder affiliation(String str) {
        this.builder.invoke("setAffiliation", new Class<?>[]{String.class}, str);
        return this;
    }

    TransactionHitBuilder shipping(double d) {
        this.builder.invoke("setShipping", new Class<?>[]{Double.TYPE}, Double.valueOf(d));
        return this;
    }

    TransactionHitBuilder currencyCode(String str) {
        this.builder.invoke("setCurrencyCode", new Class<?>[]{String.class}, str);
        return this;
    }

    TransactionHitBuilder tax(double d) {
        this.builder.invoke("setTax", new Class<?>[]{Double.TYPE}, Double.valueOf(d));
        return this;
    }

    TransactionHitBuilder transactionId(String str) {
        this.builder.invoke("setTransactionId", new Class<?>[]{String.class}, str);
        return this;
    }
}
