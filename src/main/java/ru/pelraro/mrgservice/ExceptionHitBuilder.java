/*
 * Chainable wrapper around a reflectively created exception hit builder: each setter forwards its
 * value to the matching set method and returns this, and HitBuilder.build produces the final map.
 */
package ru.pelraro.mrgservice;

class ExceptionHitBuilder extends HitBuilder<ExceptionHitBuilder> {
    ExceptionHitBuilder() {
        super(ReflectionUtils.createInstance("com.google.android.gms.analytics.HitBuilders$ExceptionBuilder"));
    }

    ExceptionHitBuilder description(String description) {
        this.builder.invoke("setDescription", new Class<?>[]{String.class}, description);
        return this;
    }

    ExceptionHitBuilder fatal(boolean fatal) {
        this.builder.invoke("setFatal", new Class<?>[]{Boolean.TYPE}, Boolean.valueOf(fatal));
        return this;
    }
}
