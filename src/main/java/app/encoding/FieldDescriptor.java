/*
 * Describes a named field together with annotations keyed by their annotation type. A descriptor
 * comes either from of, with no annotations, or from a Builder that collects annotations through
 * add and freezes them with build. Two descriptors are equal when both their names and their
 * annotation maps match.
 */
package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

    private final String name;

    /**
     * Maps each annotation type to one annotation, so getProperty returns null for any type that
     * was never added.
     */
    private final Map properties;

    private FieldDescriptor(String str, Map map) {
        this.name = str;
        this.properties = map;
    }

    public static Builder builder(String str) {
        return new Builder(str);
    }

    public static FieldDescriptor of(String str) {
        return new FieldDescriptor(str, Collections.emptyMap());
    }

    public String getName() {
        return this.name;
    }

    public Annotation getProperty(Class cls) {
        return (Annotation) this.properties.get(cls);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
        // The name must be non-null, or equals and hashCode throw NullPointerException.
        return this.name.equals(fieldDescriptor.name) && this.properties.equals(fieldDescriptor.properties);
    }

    public int hashCode() {
        return (this.name.hashCode() * 31) + this.properties.hashCode();
    }

    public String toString() {
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }

    public static final class Builder {
        private final String name;
        private Map properties = null;

        Builder(String str) {
            this.name = str;
        }

        public final FieldDescriptor build() {
            // The collected map is copied before it is wrapped, so add calls made after build
            // never change a descriptor already built.
            return new FieldDescriptor(this.name, this.properties == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap(this.properties)));
        }

        public final Builder add(Annotation annotation) {
            if (this.properties == null) {
                this.properties = new HashMap();
            }
            // A second annotation of the same type replaces the first one.
            this.properties.put(annotation.annotationType(), annotation);
            return this;
        }
    }
}
