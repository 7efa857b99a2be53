/*
 * Runs a scripted test server to check pending-item storage and the reward-sound toggle. Each test
 * sets config values, calls start(), then feeds steps such as join, quit, console commands, clicks
 * and block breaks to run(...), and checks the text it returns. clickable(...) picks a button's
 * click id out of a storage book, so a later "click" step can press that exact button. One test
 * writes a raw row into player_pending_items through database(), then checks that a sign-in does
 * not overwrite it.
 */
package me.nso.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/** Pending-item storage and the sound toggle. */
class StorageAndSoundTest extends ServerTestBase {

    @Test
    void storageListsItemsAndClaimsWholePartialOrNothing() throws Exception {
        // Every day gives 64 diamonds and 10 emeralds, so whichever day the sign-in lands on,
        // diamonds sit at index 0 and emeralds at index 1.
        for (int day = 1; day <= 7; day++) {
            config("signin-rewards.rewards.day" + day + ".items", List.of("DIAMOND{64}", "EMERALD{10}"));
        }
        config("signin-rewards.first-signin.items", List.of());
        start();
        // Bob is signed in from the console after quitting, so the reward goes to storage and the
        // notice shows on his next join.
        run("join Bob", "quit Bob", "console nsr signin click Bob");
        String joined = run("join Bob");
        assertTrue(joined.contains("暂存箱中有待领取的物品"), joined);

        String book = run("Bob /nsr storage");
        assertTrue(book.contains("item.minecraft.diamond x64"), book);
        int claimFirst = clickable(book, "/nsorewards storage claim 0");

        // Room for 24 diamonds only: 35 slots of stone and one of 40 diamonds.
        PlayerInventory inventory = Bukkit.getPlayer("Bob").getInventory();
        // The 36 main slots hold 35 stacks of stone and 40 diamonds, so 64 - 40 = 24 diamonds fit
        // and 64 - 24 = 40 stay in storage.
        for (int i = 0; i < 35; i++) inventory.addItem(new ItemStack(Material.STONE, 64));
        inventory.addItem(new ItemStack(Material.DIAMOND, 40));
        String partial = run("click Bob " + claimFirst);
        assertTrue(partial.contains("部分物品领取成功"), partial);
        assertTrue(inventory.containsAtLeast(new ItemStack(Material.DIAMOND), 64));

        // The inventory is still full, so the remaining 40 diamonds cannot be claimed.
        assertTrue(run("Bob /nsr storage claim 0").contains("背包已满，无法领取"));

        inventory.clear();
        // Emeralds are claimed before diamonds because claiming index 0 first would shift the
        // emeralds to index 0 and leave index 1 invalid.
        assertTrue(run("Bob /nsr storage claim 1").contains("成功领取物品"));
        assertTrue(run("Bob /nsr storage claim 0").contains("成功领取物品"));
        assertTrue(inventory.containsAtLeast(new ItemStack(Material.DIAMOND), 40));
        assertTrue(inventory.containsAtLeast(new ItemStack(Material.EMERALD), 10));
        assertTrue(run("Bob /nsr storage").contains("暂存箱为空"));
    }

    @Test
    void undecodableStoredItemsAreNotOverwrittenByANewItem() throws Exception {
        start();
        // The value is written straight through JDBC, so no plugin code has encoded it.
        try (Connection c = database(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO player_pending_items (uuid, items_base64) VALUES (?, 'AAAAAQ==x')")) {
            ps.setString(1, uuid("Bob").toString());
            ps.executeUpdate();
        }
        // the first-signin diamond goes to Bob's storage
        run("join Bob", "quit Bob", "console nsr signin click Bob", "wait 1");
        // The value is read back after the wait step, so an unchanged value means the first-signin
        // item was not written over it.
        try (Connection c = database(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT items_base64 FROM player_pending_items")) {
            assertTrue(rs.next());
            assertEquals("AAAAAQ==x", rs.getString(1));
        }
    }

    @Test
    void storageBookListsPastTenAndStaleButtonClaimsNothing() throws Exception {
        // Eleven items, one more than ten, so the eleventh, bread, must still be listed.
        List<String> items = List.of("STONE{1}", "DIRT{1}", "OAK_PLANKS{1}", "COAL_ORE{1}", "IRON_ORE{1}",
                "GOLD_ORE{1}", "DIAMOND_ORE{1}", "EMERALD_ORE{1}", "IRON_INGOT{1}", "GOLD_INGOT{1}", "BREAD{1}");
        for (int day = 1; day <= 7; day++) config("signin-rewards.rewards.day" + day + ".items", items);
        config("signin-rewards.first-signin.items", List.of());
        start();
        run("join Bob", "quit Bob", "console nsr signin click Bob", "join Bob");
        String book = run("Bob /nsr storage");
        assertTrue(book.contains("11. item.minecraft.bread x1"), book);

        int first = clickable(book, "/nsorewards storage claim 0");
        assertTrue(run("click Bob " + first).contains("成功领取物品"));
        // the same button again: the stone is gone, and the dirt now first stays in storage
        assertTrue(run("click Bob " + first).contains("无效的物品索引"));
        // The stale click handed out nothing, so the dirt is not in the inventory.
        assertFalse(run("inv Bob").contains("DIRT"));
    }

    @Test
    void soundToggleSilencesRewardSoundsUntilTurnedBackOn() throws Exception {
        config("mining-rewards.groups.default.sound", "entity.experience_orb.pickup");
        start();
        run("join Alice");
        assertTrue(run("break Alice DIAMOND_ORE").contains("(sound) entity.experience_orb.pickup"));

        assertTrue(run("Alice /nsr sound").contains("音效已关闭"));
        String silent = run("break Alice DIAMOND_ORE");
        // The break still gives its normal output; only the sound line is missing.
        assertTrue(silent.contains("10.00"), silent);
        assertFalse(silent.contains("(sound)"), silent);

        assertTrue(run("Alice /nsr sound-toggle").contains("音效已开启"));
        assertTrue(run("break Alice DIAMOND_ORE").contains("(sound)"));
    }
}
