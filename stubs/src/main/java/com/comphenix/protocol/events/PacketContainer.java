// Stand-in for ProtocolLib (com.comphenix.protocol.events.PacketContainer): a packet's fields, read and written through
// typed modifiers (the i-th field of that kind).
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class PacketContainer {
    private final PacketType type;
    private final Object[] values;

    public PacketContainer(PacketType type) {
        this.type = type;
        this.values = new Object[type.fields().size()];
        for (int i = 0; i < values.length; i++) if (type.fields().get(i).equals("int")) values[i] = 0;
    }

    public PacketType getType() { return type; }

    private <T> StructureModifier<T> modifier(String kind) {
        List<Integer> indexes = new ArrayList<>();
        // Fields are picked by the kind names in the packet type's field list, not by their Java
        // classes as ProtocolLib does.
        for (int i = 0; i < values.length; i++) if (kind == null || type.fields().get(i).equals(kind)) indexes.add(i);
        return new StructureModifier<>(values, indexes);
    }

    public StructureModifier<Object> getModifier() { return modifier(null); }
    public StructureModifier<Integer> getIntegers() { return modifier("int"); }
    public StructureModifier<ItemStack> getItemModifier() { return modifier("item"); }
    public StructureModifier<List<ItemStack>> getItemListModifier() { return modifier("itemList"); }
    public StructureModifier<WrappedChatComponent> getChatComponents() { return modifier("chat"); }
    public StructureModifier<List<WrappedDataValue>> getDataValueCollectionModifier() { return modifier("dataValues"); }

    @Override
    public String toString() { return type + Arrays.toString(values); }
}
