// Stand-in host: a player inventory of 36 storage slots; slot 0 is the main hand.
package standin.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps 36 slots in an array and merges added items into similar stacks before filling empty
 * slots. The main hand is always slot 0, whereas in Bukkit it follows the selected hotbar slot.
 */
public class SimplePlayerInventory implements PlayerInventory {
    private static final int SIZE = 36;
    private final ItemStack[] slots = new ItemStack[SIZE];
    private final int heldSlot = 0;

    public SimplePlayerInventory() {
    }

    private static boolean empty(ItemStack s) {
        return s == null || s.getType() == Material.AIR || s.getAmount() <= 0;
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public synchronized ItemStack getItem(int slot) {
        return empty(slots[slot]) ? null : slots[slot];
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("item is null");
            }
            if (empty(item)) {
                continue;
            }
            int rest = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < SIZE && rest > 0; s++) {
                ItemStack cur = slots[s];
                if (!empty(cur) && cur.isSimilar(item) && cur.getAmount() < max) {
                    int put = Math.min(rest, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + put);
                    rest -= put;
                }
            }
            for (int s = 0; s < SIZE && rest > 0; s++) {
                if (empty(slots[s])) {
                    int put = Math.min(rest, max);
                    ItemStack copy = item.clone();
                    copy.setAmount(put);
                    slots[s] = copy;
                    rest -= put;
                }
            }
            if (rest > 0) {
                ItemStack copy = item.clone();
                copy.setAmount(rest);
                left.put(i, copy);
            }
        }
        return left;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("item is null");
            }
            int rest = item.getAmount();
            for (int s = 0; s < SIZE && rest > 0; s++) {
                ItemStack cur = slots[s];
                if (!empty(cur) && cur.isSimilar(item)) {
                    int take = Math.min(rest, cur.getAmount());
                    cur.setAmount(cur.getAmount() - take);
                    if (cur.getAmount() <= 0) {
                        slots[s] = null;
                    }
                    rest -= take;
                }
            }
            if (rest > 0) {
                ItemStack copy = item.clone();
                copy.setAmount(rest);
                left.put(i, copy);
            }
        }
        return left;
    }

    @Override
    public synchronized boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        int total = 0;
        for (ItemStack cur : slots) {
            if (!empty(cur) && cur.isSimilar(item)) {
                total += cur.getAmount();
            }
        }
        return total >= amount;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public synchronized ItemStack getItemInMainHand() {
        ItemStack s = slots[heldSlot];
        return empty(s) ? new ItemStack(Material.AIR, 0) : s;
    }

    @Override
    public synchronized void setItemInMainHand(ItemStack item) {
        slots[heldSlot] = empty(item) ? null : item.clone();
    }
}
