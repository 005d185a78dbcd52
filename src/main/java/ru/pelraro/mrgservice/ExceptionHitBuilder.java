package ru.pelraro.mrgservice;

/**
 * Builds an exception hit by reflecting on HitBuilders$ExceptionBuilder. Each setter returns this
 * for chaining.
 */
class ExceptionHitBuilder extends HitBuilder<ExceptionHitBuilder> {
    ExceptionHitBuilder() {
        super(ReflectionUtils.createInstance("com.google.android.gms.analytics.HitBuilders$ExceptionBuilder"));
    }

    ExceptionHitBuilder description(String str) {
        this.builder.invoke("setDescription", new Class<?>[]{String.class}, str);
        return this;
    }

    ExceptionHitBuilder fatal(boolean z) {
        this.builder.invoke("setFatal", new Class<?>[]{Boolean.TYPE}, Boolean.valueOf(z));
        return this;
    }
}
