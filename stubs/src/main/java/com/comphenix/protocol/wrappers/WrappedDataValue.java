// Stand-in for ProtocolLib (com.comphenix.protocol.wrappers.WrappedDataValue): one entity metadata entry.
package com.comphenix.protocol.wrappers;

public class WrappedDataValue {
    private final int index;
    private Object value;

    /**
     * ProtocolLib's constructor also takes a serializer between index and value.
     */
    public WrappedDataValue(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() { return index; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
