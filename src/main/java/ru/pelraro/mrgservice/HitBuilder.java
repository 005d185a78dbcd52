/*
 * Base for the typed hit builders: it holds the reflective builder that the subclasses' setters
 * call, and build invokes its build method and casts the result to a string map.
 */
package ru.pelraro.mrgservice;

import java.util.Map;

public class HitBuilder<T extends HitBuilder> {
    protected final ReflectionUtils.ReflectiveInstance builder;

    HitBuilder(ReflectionUtils.ReflectiveInstance reflectiveInstance) {
        this.builder = reflectiveInstance;
    }

    Map<String, String> build() {
        return (Map) this.builder.invoke("build");
    }
}
