/*
 * Covers the daily sign-in through console lines: the book or dialog screen, the check-in and
 * click commands, the day rewards and the first-signer extra, signing in an offline player from
 * the console, the daily ranking and its pages, the join reminder, and the streak rules. Some
 * tests write rows straight into the SQLite tables and then restart, so the plugin starts from
 * them. Helpers read back streaks, item counts and stored dates from server output or from the
 * database.
 */
package me.nso.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Daily sign-in: screen, rewards, signing in for others, ranking, reminder, streak rules. */
class SignInTest extends ServerTestBase {

    /**
     * Dates in the expected output and in the inserted rows are all built from this value.
     */
    static final LocalDate TODAY = LocalDate.now();

    /** The same reward on every weekday, so amounts do not depend on today. */
    void dayReward(String money, String points, List<String> items, List<String> commands) throws Exception {
        // All seven day keys get the same values, since the reward paid depends on the weekday of
        // the sign-in day.
        for (int d = 1; d <= 7; d++) {
            config("signin-rewards.rewards.day" + d + ".money", money, "signin-rewards.rewards.day" + d + ".points",
                    points, "signin-rewards.rewards.day" + d + ".items", items,
                    "signin-rewards.rewards.day" + d + ".commands", commands);
        }
    }

    /** Total amount of a material in a player's inventory. */
    int count(String name, String material) {
        // Sums every matching stack line in the inv output, so an item split over several stacks
        // counts in full; for example, two lines of x 64 give 128.
        Matcher m = Pattern.compile(" " + material + " x (\\d+)").matcher(run("inv " + name));
        int total = 0;
        while (m.find()) total += Integer.parseInt(m.group(1));
        return total;
    }

    int streak(String output) {
        // Reads the streak from the success message; value throws with the whole output if there
        // is no match, which fails the test.
        return Integer.parseInt(value(output, "签到成功！连续签到 (\\d+) 天"));
    }

    void signinRow(String name, String dates, LocalDate last, int total, int streak) throws Exception {
        // Rows go straight into player_signin_data, and the tests restart after these inserts so
        // the plugin starts with them.
        try (Connection c = database(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO player_signin_data (uuid, signed_dates, last_sign_in, total_signins, continuous_signins)"
                        + " VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, uuid(name).toString());
            ps.setString(2, dates);
            ps.setString(3, last.toString());
            ps.setInt(4, total);
            ps.setInt(5, streak);
            ps.executeUpdate();
        }
    }

    String lastSignIn(String name) throws Exception {
        try (Connection c = database(); PreparedStatement ps = c.prepareStatement(
                "SELECT last_sign_in FROM player_signin_data WHERE uuid = ?")) {
            ps.setString(1, uuid(name).toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when the player has no row.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    void signInScreenShowsBookOrDialogAndSignsIn() throws Exception {
        set("gui/signin_dialog.yml", "inputs", List.of(Map.of("key", "remind", "kind", "bool", "label", "remind",
                "initial", true)));
        start();
        // Alice joins with an extra value and gets the book screen; Bob joins plainly and gets the
        // dialog, with the bool input that was added to the dialog file before start.
        run("join Alice 770", "join Bob");
        String book = run("Alice /nsr signin");
        assertTrue(book.contains("(book) page 1:"), book);
        assertTrue(book.contains("连续签到: 0 天") && book.contains("日期: " + TODAY)
                && book.contains("今日已签到: 0 人"), book);
        // Captures today's clickable line, the click text plus its [#n command] part, so the click
        // used next is the one on today's line.
        String todayLine = value(book, "(【点我签到】 \\[#\\d+ [^\\]]*\\])");
        // only today's line signs in; the days after it carry no click
        assertEquals(book.indexOf("/nsr signin click"), book.lastIndexOf("/nsr signin click"), book);
        String signed = run("click Alice " + clickable(todayLine, "/nsr signin click"));
        assertTrue(signed.contains("签到成功！连续签到 1 天，今日第 1 位签到。"), signed);
        // the book is reopened: today signed, no click left
        String reopened = signed.substring(signed.indexOf("(book)"));
        assertFalse(reopened.contains("/nsr signin click"), reopened);
        assertTrue(reopened.contains("✔") && reopened.contains("今日已签到: 1 人"), reopened);

        String dialog = run("Bob /nsr signin");
        assertTrue(dialog.contains("(dialog) 每日签到") && dialog.contains("日期: " + TODAY), dialog);
        assertTrue(dialog.contains("input remind (bool) label=remind initial=true"), dialog);
        // value picks the number of the sign-in button, which the dialog command then presses.
        String pressed = run("dialog Bob " + value(dialog, "#(\\d+) 签到 "));
        assertTrue(pressed.contains("[Bob] [NsoRewards] 签到成功！连续签到 1 天，今日第 2 位签到。"), pressed);
        // reopened dialog without the signin button; top shows the ranking
        assertFalse(pressed.matches("(?s).*#\\d+ 签到 .*"), pressed);
        // The ranking button lists Alice, then Bob, in the order they signed in.
        String top = run("dialog Bob " + value(pressed, "#(\\d+) 签到排行"));
        assertTrue(top.contains("1. Alice") && top.contains("2. Bob"), top);
    }

    @Test
    void checkinPaysDayRewardAndFirstSignInBonus() throws Exception {
        // Each day pays 30 money, 4 points and two diamonds, and runs a say command with the
        // player's name.
        dayReward("30", "4", List.of("DIAMOND{2}"), List.of("say {player} signed"));
        start();
        run("join Alice", "join Bob");
        String out = run("Alice /nsr checkin");
        assertTrue(out.contains("[Alice] [NsoRewards] 签到成功！连续签到 1 天，今日第 1 位签到。"), out);
        // Bob, who is online at the time, gets the broadcast for the day's first signer.
        assertTrue(out.contains("[Bob] [NsoRewards] 玩家 Alice 完成了今日首签！"), out);
        assertTrue(out.contains("[Server] Alice signed"), out);
        // day reward plus the default first-signin extra (100 money, one diamond)
        assertEquals(130.0, money("Alice"));
        assertEquals(4, points("Alice"));
        // Three diamonds: two from the day reward and one from the default first-signer extra,
        // which also adds 100 to make 130; points get no extra.
        assertEquals(3, count("Alice", "DIAMOND"));
        assertTrue(run("Alice /nsr checkin").contains("今天已经签到过了！"));
        assertEquals(130.0, money("Alice"));

        // Bob signs in second through the click subcommand, so he gets only the plain day reward
        // of 30 money and two diamonds, and no broadcast.
        out = run("Bob /nsr signin click");
        assertTrue(out.contains("今日第 2 位签到") && !out.contains("完成了今日首签"), out);
        assertEquals(30.0, money("Bob"));
        assertEquals(4, points("Bob"));
        assertEquals(2, count("Bob", "DIAMOND"));
    }

    @Test
    void signInForAnotherPlayerPaysOfflineAndStoresItems() throws Exception {
        dayReward("30", "4", List.of("DIAMOND{2}"), List.of());
        start();
        run("join Bob", "quit Bob", "join Eve");
        // A player without permission cannot sign in for someone else, and nothing is paid.
        assertTrue(run("Eve /nsr signin click Bob").contains("你没有权限！"));
        assertEquals(0.0, money("Bob"));

        // From the console Bob is signed in while offline: money and points are paid at once, 30
        // plus the 100 extra, while the items cannot go to an inventory.
        String out = run("console nsr signin click Bob");
        assertTrue(out.contains("[console] [NsoRewards] 已为玩家 Bob 完成签到，连续签到 1 天，今日第 1 位签到。"), out);
        assertEquals(130.0, money("Bob"));
        assertEquals(4, points("Bob"));
        assertTrue(run("console nsr signin click Bob").contains("[console] [NsoRewards] 今天已经签到过了！"));
        // A name that never joined is reported as not existing.
        assertTrue(run("console nsr signin click Nobody").contains("[console] [NsoRewards] 玩家不存在。"));

        String join = run("join Bob");
        // On rejoining, Bob is told about his stored items and, being signed in already, gets no
        // reminder.
        assertTrue(join.contains("你的暂存箱中有待领取的物品") && !join.contains("你今天还没有签到"), join);
        String storage = run("Bob /nsr storage");
        // Storage holds both diamond stacks, the day reward's two and the extra one, and the
        // inventory has none.
        assertTrue(storage.contains("item.minecraft.diamond x2") && storage.contains("item.minecraft.diamond x1"), storage);
        assertEquals(0, count("Bob", "DIAMOND"));
    }

    @Test
    void rankingListsSignersInOrderPerDay() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carol", "join Dave");
        run("Carol /nsr checkin", "Alice /nsr checkin", "Bob /nsr checkin");
        String top = run("Dave /nsr signin top");
        // Each line holds a number, a name and an hh:mm:ss time; order collects the first two so
        // the check covers both the numbering and the sign-in order.
        Matcher m = Pattern.compile("\\[Dave\\] (\\d+)\\. (\\w+) - \\d\\d:\\d\\d:\\d\\d").matcher(top);
        StringBuilder order = new StringBuilder();
        while (m.find()) order.append(m.group(1)).append(m.group(2)).append(' ');
        assertEquals("1Carol 2Alice 3Bob ", order.toString(), top);
        assertTrue(top.contains(TODAY + " 的签到排行") && top.contains("第 1/1 页"), top);
        // A clickable link to the previous day must exist; the next check rules out links to a
        // next page or to the following day, since there is one page and today is the newest day.
        clickable(top, "/nsr signin top 1:0");
        assertFalse(top.contains("top 0:1") || top.contains("top -1:0"), top);

        String console = run("console nsr signin top");
        assertTrue(console.contains("[console] 1. Carol - ") && console.contains("[console] 3. Bob - "), console);
        // The console gets the same list and page line but no [#n] clickable parts.
        assertTrue(console.contains("第 1/1 页") && !console.contains("[#"), console);

        // yesterday's ranking holds only its own rows
        try (Connection c = database(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO daily_signin_order (date, uuid, signin_time) VALUES (?, ?, ?)")) {
            ps.setString(1, TODAY.minusDays(1).toString());
            ps.setString(2, uuid("Dave").toString());
            // The row's time is set a day back, 86,400,000 ms, to match its date.
            ps.setLong(3, System.currentTimeMillis() - 86_400_000L);
            ps.executeUpdate();
        }
        // The argument 1:0 selects one day back, page 0; only Dave's row is there.
        String earlier = run("Dave /nsr signin top 1:0");
        assertTrue(earlier.contains(TODAY.minusDays(1) + " 的签到排行") && earlier.contains("1. Dave - "), earlier);
        assertFalse(earlier.contains("Carol"), earlier);
        // The link back to 0:0 returns to today, with Carol first.
        String back = run("click Dave " + clickable(earlier, "/nsr signin top 0:0"));
        assertTrue(back.contains("1. Carol"), back);
    }

    @Test
    void joinRemindsOnlyWhenNotSigned() throws Exception {
        start();
        String join = run("join Alice 770");
        // Alice is reminded on join, and the reminder's clickable part opens the book.
        assertTrue(join.contains("你今天还没有签到哦！"), join);
        assertTrue(run("click Alice " + clickable(join, "/nsr signin")).contains("(book)"));
        run("Alice /nsr checkin", "quit Alice");
        // After checking in, rejoining on the same day gives no reminder.
        assertFalse(run("join Alice").contains("你今天还没有签到"));
    }

    @Test
    void streakContinuesKeepsOrRestartsAndFollowsResetHour() throws Exception {
        start();
        // Streak rows: Alice last signed yesterday with streak 3, Bob two days ago with 5, Carol
        // today with 6 but no dates listed, and Dave two days ago with 2.
        signinRow("Alice", TODAY.minusDays(1).toString(), TODAY.minusDays(1), 3, 3);
        signinRow("Bob", TODAY.minusDays(2).toString(), TODAY.minusDays(2), 5, 5);
        signinRow("Carol", "", TODAY, 6, 6);
        signinRow("Dave", "", TODAY.minusDays(2), 2, 2);
        restart();
        run("join Alice", "join Bob", "join Carol");
        // Yesterday continues the streak from 3 to 4; a one-day gap restarts Bob at 1; Carol's row
        // dated today keeps 6 rather than adding one.
        assertEquals(4, streak(run("Alice /nsr checkin")));
        assertEquals(1, streak(run("Bob /nsr checkin")));
        assertEquals(6, streak(run("Carol /nsr checkin")));

        // reset hour 24: the sign-in day is yesterday, so two days ago continues the streak
        config("signin-rewards.reset-hour", 24, "signin-rewards.first-signin.type", "none");
        // and yesterday's weekday reward is paid, online and offline
        for (int d = 1; d <= 7; d++) config("signin-rewards.rewards.day" + d + ".money", String.valueOf(d));
        restart();
        run("join Dave");
        // With the reset hour at 24 the sign-in day is yesterday, so Dave's last sign-in two days
        // ago is the day before it, and his streak goes from 2 to 3.
        assertEquals(3, streak(run("Dave /nsr checkin")));
        assertTrue(run("Dave /nsr checkin").contains("今天已经签到过了！"));
        // The wait lets the server run once more before last_sign_in is read straight from the
        // database, where yesterday's date is expected.
        run("wait 1");
        assertEquals(TODAY.minusDays(1).toString(), lastSignIn("Dave"));
        // the screen and the ranking follow the sign-in day too
        assertFalse(run("Dave /nsr signin").matches("(?s).*#\\d+ 签到 .*"));
        assertTrue(run("console nsr signin top").contains("1. Dave"));
        // Each day key pays its own number, so the money expected is yesterday's weekday value, 1
        // for Monday up to 7 for Sunday, with the first-signer extra turned off.
        double weekday = TODAY.minusDays(1).getDayOfWeek().getValue();
        assertEquals(weekday, money("Dave"));
        // Eve, signed in offline from the console, gets the same weekday amount.
        run("join Eve", "quit Eve", "console nsr signin click Eve");
        assertEquals(weekday, money("Eve"));
    }

    @Test
    void firstSignInMultiplyScalesOnlyTheFirstReward() throws Exception {
        dayReward("10", "3", List.of("DIAMOND{2}"), List.of());
        // multiply with 3.0 scales the first signer's whole reward: 10 money to 30, 3 points to 9,
        // and 2 diamonds to 6; Bob, who signs in second, gets the plain amounts.
        config("signin-rewards.first-signin.type", "multiply", "signin-rewards.first-signin.multiplier", 3.0);
        start();
        run("join Alice", "join Bob", "Alice /nsr checkin", "Bob /nsr checkin");
        assertEquals(30.0, money("Alice"));
        assertEquals(9, points("Alice"));
        assertEquals(6, count("Alice", "DIAMOND"));
        assertEquals(10.0, money("Bob"));
        assertEquals(3, points("Bob"));
        assertEquals(2, count("Bob", "DIAMOND"));
    }

    @Test
    void rewardItemsParsedAndOverflowGoesToStorage() throws Exception {
        // DIAMOND{3~5} is expected to give a count from 3 to 5, the unknown material to be dropped
        // without stopping the others, and STONE{2304} to make 36 stacks of 64.
        dayReward("0", "0", List.of("DIAMOND{3~5}", "NO_SUCH_ITEM{2}", "STONE{2304}"), List.of());
        config("signin-rewards.first-signin.type", "none");
        start();
        run("join Alice");
        String out = run("Alice /nsr checkin");
        assertTrue(out.contains("背包已满，物品已存入暂存箱"), out);
        int diamonds = count("Alice", "DIAMOND");
        assertTrue(diamonds >= 3 && diamonds <= 5, "diamonds " + diamonds);
        // The test expects 35 stacks, 2240 stone, in the inventory, and exactly one stack of 64,
        // the rest of the 2304, in storage with no second entry.
        assertEquals(35 * 64, count("Alice", "STONE"));
        String storage = run("Alice /nsr storage");
        assertTrue(storage.contains("1. block.minecraft.stone x64") && !storage.contains("2. "), storage);
    }

    @Test
    void rankingPagesContinueNumbering() throws Exception {
        start();
        // Each player joins and quits once, so the console can sign them in by name while they are
        // offline.
        for (int i = 1; i <= 11; i++) run("join P" + i, "quit P" + i);
        for (int i = 1; i <= 11; i++) run("console nsr signin click P" + i);
        run("join P1");
        String first = run("P1 /nsr signin top");
        // Ten names fill the first page, so P11 moves to page 2 of 2.
        assertTrue(first.contains("[P1] 1. P1 - ") && first.contains("[P1] 10. P10 - "), first);
        assertFalse(first.contains("P11"), first);
        assertTrue(first.contains("第 1/2 页"), first);
        // Link 0:1 opens today's second page, where numbering carries on at 11 rather than
        // restarting.
        String second = run("click P1 " + clickable(first, "/nsr signin top 0:1"));
        assertTrue(second.contains("[P1] 11. P11 - ") && second.contains("第 2/2 页"), second);
        assertFalse(second.contains("[P1] 1. P1 - ") || second.contains("top 0:2"), second);
        // The second page must link back to page 0 and, being the last page, offer no 0:2.
        clickable(second, "/nsr signin top 0:0");
    }
}
