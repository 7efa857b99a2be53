/*
 * Checks that a list of item stacks written to Base64 by ItemSerializer reads back as the same
 * list, null slots included. It also checks that bad input gives a result instead of an exception:
 * the plain reader returns a list, and the safe pair reports success or failure.
 */
package me.nso.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import me.nso.rewards.util.ItemSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The Base64 form that pending items are stored in. */
class ItemSerializerTest {

    @Test
    void roundTripKeepsNullSlotsAndDamagedPayloadsDoNotThrow() {
        // The null middle entry checks that empty slots keep their position, so the list read back
        // has size 3 with index 1 null.
        List<ItemStack> items = Arrays.asList(new ItemStack(Material.DIAMOND, 3), null, new ItemStack(Material.EMERALD));
        String data = ItemSerializer.toBase64(items);

        List<ItemStack> back = ItemSerializer.fromBase64(data);
        assertEquals(3, back.size());
        assertEquals(new ItemStack(Material.DIAMOND, 3), back.get(0));
        assertNull(back.get(1));
        assertEquals(Material.EMERALD, back.get(2).getType());
        ItemSerializer.DeserializationResult safe = ItemSerializer.fromBase64Safe(ItemSerializer.toBase64Safe(items).getData());
        assertTrue(safe.isSuccess());
        assertEquals(back, safe.getItems());

        // Not Base64 at all: an empty list, and the safe variant reports the failure.
        assertTrue(ItemSerializer.fromBase64("%%%").isEmpty());
        assertFalse(ItemSerializer.fromBase64Safe("%%%").isSuccess());

        // Cut short after the count: one null placeholder per written slot.
        byte[] bytes = Base64.getDecoder().decode(data);
        // Keeping a third of the decoded bytes is expected to leave the slot count readable but
        // lose the later items, and the reader fills unread slots with null, so the size stays 3
        // and index 2 is null.
        String truncated = Base64.getEncoder().encodeToString(Arrays.copyOf(bytes, bytes.length / 3));
        List<ItemStack> partial = ItemSerializer.fromBase64(truncated);
        assertEquals(3, partial.size());
        assertNull(partial.get(2));
    }
}
