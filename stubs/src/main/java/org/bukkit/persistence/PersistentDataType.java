// Stand-in for the Paper server API: how a value is stored in persistent data.
package org.bukkit.persistence;

/**
 * How a complex value C is stored as a primitive value P. The stand-in stores strings, integers,
 * longs and doubles.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    /** A type that stores a primitive value as it is. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> cls;

        Primitive(Class<T> cls) {
            this.cls = cls;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return cls;
        }

        @Override
        public Class<T> getComplexType() {
            return cls;
        }

        @Override
        public T toPrimitive(T complex) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive) {
            return primitive;
        }
    }
}
