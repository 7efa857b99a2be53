/*
 * Drives the money rewards through console lines and reads balances back with money: timed online
 * payouts chosen by permission group priority, mining and kill payouts, the death penalty in fixed
 * and percentage modes, world filters, and the placeholders. Values set with config before start
 * or before a console reload decide the amounts. Amounts not set here, such as 10 for diamond ore,
 * 5 for a zombie and 1 for other mobs, are what the bundled config.yml is expected to give.
 */
package me.nso.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Online, mining and kill rewards, the death penalty, reward groups and placeholders. */
class RewardTest extends ServerTestBase {

    /**
     * Path prefixes for the group sections under online rewards and for the default death penalty
     * group.
     */
    static final String ONLINE = "online-rewards.groups.";
    static final String DEATH = "death-penalty.groups.default.";

    @Test
    void onlineRewardPaysEveryPlayerByMessageType() throws Exception {
        // An interval of 5 and a wait of 6 leave room for exactly one payout, so each balance
        // equals one group's amount.
        config("online-rewards.interval", 5, ONLINE + "default.amount", "7");
        config(ONLINE + "bar.permission", "test.bar", ONLINE + "bar.priority", 5, ONLINE + "bar.amount", "3",
                ONLINE + "bar.message-type", "actionbar", ONLINE + "top.permission", "test.top",
                ONLINE + "top.priority", 6, ONLINE + "top.amount", "4", ONLINE + "top.message-type", "title");
        start();
        // Carol has both permissions: the higher priority group wins
        run("join Alice", "join Bob", "join Carol", "perm Bob test.bar true", "perm Carol test.bar true",
                "perm Carol test.top true");
        String out = run("wait 6");
        assertEquals(7.0, money("Alice"));
        assertEquals(3.0, money("Bob"));
        assertEquals(4.0, money("Carol"));
        assertTrue(out.contains("[Alice] [NsoRewards] 获得在线奖励 7.00 金币"), out);
        // The default group's chat message also plays a sound, while the other groups' message
        // types show up as actionbar and title lines.
        assertTrue(out.contains("[Alice] (sound) entity.experience_orb.pickup"), out);
        assertTrue(out.contains("[Bob] (actionbar) [NsoRewards] 获得在线奖励 3.00 金币"), out);
        assertTrue(out.contains("[Carol] (title) [NsoRewards] 获得在线奖励 4.00 金币"), out);
    }

    @Test
    void onlineRewardNeedsMinPlayers() throws Exception {
        // With min-players at 3 and only two players online, no payout happens even after the
        // interval passes.
        config("online-rewards.interval", 5, "online-rewards.min-players", 3, ONLINE + "default.amount", "7");
        start();
        run("join Alice", "join Bob", "wait 6");
        assertEquals(0.0, money("Alice"));
    }

    @Test
    void miningPaysListedBlocksWithoutSilkTouch() throws Exception {
        start();
        run("join Alice");
        String out = run("break Alice DIAMOND_ORE");
        assertEquals(10.0, money("Alice"));
        assertTrue(out.contains("[Alice] [NsoRewards] 挖掘获得 10.00 金币"), out);
        // Dirt is not a listed block, and a silk touch pickaxe stops the diamond ore payout, so
        // the balance stays at 10.
        String none = run("break Alice DIRT", "hold Alice DIAMOND_PICKAXE 1 silk", "break Alice DIAMOND_ORE");
        assertEquals(10.0, money("Alice"));
        assertFalse(none.contains("挖掘获得"), none);
    }

    @Test
    void killPaysPerMobOrDefault() throws Exception {
        start();
        run("join Alice");
        String out = run("kill Alice ZOMBIE");
        assertEquals(5.0, money("Alice"));
        assertTrue(out.contains("[Alice] [NsoRewards] 击杀获得 5.00 金币"), out);
        // Cow has no entry of its own, so the default kill amount applies; the balance going from
        // 5 to 6 shows that amount is 1.
        run("kill Alice COW");
        assertEquals(6.0, money("Alice"));
    }

    @Test
    void deathChargesWithinFixedRange() throws Exception {
        start();
        run("join Alice", "money Alice 1000");
        String out = run("die Alice");
        double charged = 1000 - money("Alice");
        // Fixed mode draws a charge between the default minimum and maximum, so only the range and
        // the printed two-decimal amount are checked.
        assertTrue(charged >= 10 && charged <= 100, "charged " + charged);
        assertTrue(out.contains(String.format("[Alice] [NsoRewards] 死亡扣除 %.2f 金币", charged)), out);
    }

    @Test
    void placeholdersFollowSignInAndRedPackets() throws Exception {
        start();
        run("join Alice");
        String query = "papi Alice s=%nsorewards_streak% t=%nsorewards_total% g=%nsorewards_signed% "
                + "r=%nsorewards_rank% d=%nsorewards_today% h=%nsorewards_hongbao_active%";
        String before = run(query);
        // Before any sign-in every value is zero or false; after one check-in Alice has a streak
        // and total of 1, rank 1, and one signer today.
        assertTrue(before.contains("s=0 t=0 g=false r=0 d=0 h=0"), before);
        run("Alice /nsr checkin");
        String after = run(query);
        assertTrue(after.contains("s=1 t=1 g=true r=1 d=1 h=0"), after);
        // Sending one red packet of 10 should make the active-count placeholder read 1.
        run("money Alice 1000", "Alice /nsr hongbao set amount 10", "Alice /nsr hongbao send");
        String sent = run("papi Alice %nsorewards_hongbao_active%");
        assertTrue(sent.contains("[papi] 1"), sent);
    }

    @Test
    void worldFilterWhitelistAndBlacklist() throws Exception {
        String filter = "mining-rewards.groups.default.world-filter.";
        // Alice is taken to be in the world named world. Whitelisting only the nether stops the
        // payout, blacklisting world stops it too, and blacklisting only the nether lets the 10
        // through.
        config(filter + "mode", "whitelist", filter + "worlds", List.of("world_nether"));
        start();
        run("join Alice", "break Alice DIAMOND_ORE");
        assertEquals(0.0, money("Alice"));
        config(filter + "mode", "blacklist", filter + "worlds", List.of("world"));
        run("console nsr reload", "break Alice DIAMOND_ORE");
        assertEquals(0.0, money("Alice"));
        config(filter + "worlds", List.of("world_nether"));
        run("console nsr reload", "break Alice DIAMOND_ORE");
        assertEquals(10.0, money("Alice"));
    }

    @Test
    void deathPenaltyPercentageClampsAndBalanceCap() throws Exception {
        config(DEATH + "use-percentage", 10, DEATH + "min-penalty", 10, DEATH + "max-penalty", 500);
        start();
        run("join Alice");
        // Ten percent of 1000 is 100, which lies inside 10 to 500, so 100 is taken.
        assertEquals(100.0, charge(1000));
        config(DEATH + "min-penalty", 150);
        run("console nsr reload");
        // Raising the minimum to 150 lifts the same 100 up to 150.
        assertEquals(150.0, charge(1000));
        // the minimum is more than the balance: the balance is what is taken
        assertEquals(100.0, charge(100));
        // balance 0: the minimum is not charged, and no message
        run("money Alice 0");
        String out = run("die Alice");
        assertEquals(0.0, money("Alice"));
        assertFalse(out.contains("死亡扣除"), out);
        config(DEATH + "min-penalty", 10, DEATH + "max-penalty", 50);
        run("console nsr reload");
        // With the maximum at 50, the 100 from ten percent is cut down to 50.
        assertEquals(50.0, charge(1000));
        // fixed mode never takes more than the balance
        config(DEATH + "use-percentage", 0);
        run("console nsr reload");
        // A use-percentage of 0 switches to the fixed amount, which a balance of 5 caps at 5.
        assertEquals(5.0, charge(5));
    }

    /** Sets Alice's balance, lets her die and returns what was taken, checking the message. */
    private double charge(double balance) {
        run("money Alice " + balance);
        String out = run("die Alice");
        // The amount taken comes from the balance difference, and the message must print that same
        // amount to two decimals; for example, 1000 down to 900 gives 100.00.
        double taken = balance - money("Alice");
        assertTrue(out.contains(String.format("死亡扣除 %.2f 金币", taken)), out);
        return taken;
    }
}
