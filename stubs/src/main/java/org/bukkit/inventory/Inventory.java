// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

public class Inventory {
    private final ItemStack[] items;

    public Inventory(int size) {
        this.items = new ItemStack[size];
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /**
     * Each stack goes to the first empty slot; what finds none is returned by its argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int slot = Arrays.asList(items).indexOf(null);
            if (slot < 0) {
                leftover.put(i, stacks[i]);
            } else {
                items[slot] = stacks[i];
            }
        }
        return leftover;
    }

    @Override
    public String toString() {
        return Arrays.stream(items).filter(Objects::nonNull).map(ItemStack::toString)
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
