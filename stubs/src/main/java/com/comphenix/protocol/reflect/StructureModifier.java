// Stand-in for ProtocolLib (com.comphenix.protocol.reflect.StructureModifier).
package com.comphenix.protocol.reflect;

import java.util.List;

public class StructureModifier<T> {
    private final Object[] values;
    private final List<Integer> indexes;

    public StructureModifier(Object[] values, List<Integer> indexes) {
        this.values = values;
        this.indexes = indexes;
    }

    public int size() { return indexes.size(); }

    /**
     * An index out of range throws IndexOutOfBoundsException here, not ProtocolLib's
     * FieldAccessException.
     */
    @SuppressWarnings("unchecked")
    public T read(int index) { return (T) values[indexes.get(index)]; }

    public StructureModifier<T> write(int index, T value) {
        values[indexes.get(index)] = value;
        return this;
    }
}
