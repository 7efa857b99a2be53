/*
 * Drives a test server through red packet commands and checks the printed output, money, points
 * and inventories. Helpers pick one player's lines, the number shown in a book control and a
 * packet's ID out of that output, while startWith and sendMoney cover common setup. The tests
 * cover the setup book and dialog, sending each content, claiming, listing and admin end, expiry
 * refunds, the order of send checks, and how even and lucky splits divide money, points and items.
 */
package me.nso.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Red packets: setup screens, send, claim, list/end, expiry and the send/split rules. */
class HongBaoTest extends ServerTestBase {

    /** Only the lines printed to one player. */
    static String of(String output, String name) {
        // Each printed line starts with the receiving player's name in brackets, as in "[Bob]
        // [NsoRewards] ...", so this keeps just what that player was sent.
        return output.lines().filter(l -> l.startsWith("[" + name + "] ")).collect(Collectors.joining("\n"));
    }

    /** The number shown in the book's amount or count control (the value before "[+1]"). */
    static String shown(String output, String label) {
        // The last matching line wins, because one output can hold several refreshed books and
        // only the newest shows the current value; orElseThrow fails the test when no line shows
        // the control.
        String line = output.lines().filter(l -> l.contains(label + ": ")).reduce((a, b) -> b).orElseThrow();
        // The number must sit between a closing brace and " [+1]" with only digits between, so
        // "...} 25 [+1]" gives "25".
        return value(line, "\\} (\\d+) \\[\\+1\\]");
    }

    static String packetId(String output) {
        // A packet ID is a 36-character lowercase UUID taken from the claim command in the send
        // broadcast; password packets print no such command, so this fits normal packets only.
        return value(output, "hongbao claim ([0-9a-f-]{36})");
    }

    /** Starts with cooldown 0, the given players joined and the first one holding 1000 money. */
    void startWith(String... joins) throws Exception {
        // Set before start; with no cooldown a test can send one packet right after another.
        config("hongbao.cooldown", 0);
        start();
        run(joins);
        // joins[0] reads like "join Alice", so the second word is the name; only that first player
        // is given money.
        run("money " + joins[0].split(" ")[1] + " 1000");
    }

    /** Sets up a money packet for Alice with commands and sends it; returns the output of the send. */
    String sendMoney(int amount, int count) {
        // Type, content, lucky and password set before the call are already in Alice's session, so
        // this one helper sends every kind of packet.
        run("Alice /nsr hongbao set amount " + amount, "Alice /nsr hongbao set count " + count);
        return run("Alice /nsr hongbao send");
    }

    @Test
    void setupBookChangesSessionAndDialogOpensOnNewClients() throws Exception {
        set("gui/hongbao.yml", "book.pages", List.of(
                List.of("{type_selector}", "{lucky_toggle}", "{content_selector}", "{title_display} mid {lucky_toggle} end", "{password_display}"),
                List.of("{amount_control}", "{count_control}", "{send_button}")));
        start();
        // Old is answered with the book and Bob with the dialog, as the assertions below show.
        run("join Old 770", "join Bob");
        String book = run("Old /hongbao");
        for (String part : new String[] {"(book) page 1:", "类型: 普通红包", "拼手气: 关", "内容:", "金额:", "个数:",
                "标题: 恭喜发财", "[ 发送红包 ] [#"}) {
            assertTrue(book.contains(part), part + " in:\n" + book);
        }
        // a line does not take the click of the button ending the line before it
        assertTrue(book.contains("内容: 金币 [#"), book);
        // plain text after a control, inside a line or at its end, takes none of its click
        assertTrue(book.contains("{hover: 点击在聊天栏输入标题} mid 拼手气") && book.contains("{hover: 点击切换拼手气} end"), book);
        // A new session starts at amount 0; add10 raises it to 10 and the refreshed book shows
        // that.
        assertEquals("0", shown(book, "金额"));
        assertEquals("10", shown(run("Old /nsr hongbao set amount add10"), "金额"));
        // One type step from the default normal type gives the password type, which adds the
        // password line, unset until a password is given.
        String typed = run("Old /nsr hongbao set type next", "Old /nsr hongbao set lucky toggle");
        assertTrue(typed.contains("类型: 口令红包") && typed.contains("拼手气: 开"), typed);
        assertTrue(typed.contains("口令: 未设置"), typed);

        assertTrue(run("Old /nsr hongbao set amount input").contains("请在聊天栏输入内容"));
        // The next chat line is taken as the amount instead of being shown as chat, and the book
        // comes back with 25.
        String input = run("Old 25");
        assertEquals("25", shown(input, "金额"));
        assertFalse(input.contains("<Old> 25"), input);
        run("Old /nsr hongbao set count input");
        assertFalse(run("Old C").contains("(book)"));
        // Input was cancelled: the next line is plain chat and the count stays 1.
        assertTrue(run("Old 7").contains("<Old> 7"));
        assertEquals("1", shown(run("Old /nsr hongbao"), "个数"));

        // Bob's session is still at the default normal type, so the dialog offers no password
        // input.
        String dialog = run("Bob /nsr hongbao");
        assertTrue(dialog.contains("(dialog) 发红包") && !dialog.contains("(book)"), dialog);
        for (String part : new String[] {"input lucky", "input amount", "input count", "input title", "类型: 普通",
                "内容: 金币", "发送", "取消"}) {
            assertTrue(dialog.contains(part), part + " in:\n" + dialog);
        }
        assertFalse(dialog.contains("input password"), dialog);
    }

    @Test
    void sendTakesMoneyPointsOrItemAndBroadcasts() throws Exception {
        startWith("join Alice", "join Bob");
        // Money packet from the dialog's send button with typed inputs.
        String dialog = run("Alice /nsr hongbao");
        // The dialog's send button is clicked by its number with typed amount 100 and count 2, so
        // Alice pays 100 and keeps 900.
        String sent = run("dialog Alice " + value(dialog, "#(\\d+) 发送") + " amount=100 count=2");
        assertEquals(900.0, money("Alice"));
        assertTrue(sent.contains("[Bob] [NsoRewards] Alice 发了一个红包！ [点击领取] [#"), sent);
        assertTrue(of(sent, "Bob").contains("/nsr hongbao claim " + packetId(sent)), sent);
        // Item packet from the dialog: the held stack leaves the hand.
        String items = run("hold Bob EMERALD 5", "Bob /nsr hongbao set content ITEM");
        // Only count is typed; the five held emeralds become the packet and leave Bob's hand.
        items = run("dialog Bob " + value(items, "#(\\d+) 发送") + " count=5");
        assertTrue(items.contains("[Alice] [NsoRewards] Bob 发了一个红包！"), items);
        assertFalse(run("inv Bob").contains("EMERALD"));

        // The earlier send dropped Alice's session, so this starts fresh: one type step gives the
        // password type.
        run("Alice /nsr hongbao set type next", "Alice /nsr hongbao set password abc");
        String password = sendMoney(10, 1);
        assertTrue(password.contains("Alice 发了一个口令红包！在聊天栏输入口令 abc 即可领取！"), password);
        assertFalse(password.contains("hongbao claim"), password);
        assertEquals(890.0, money("Alice"));

        run("hold Alice DIAMOND 6", "Alice /nsr hongbao set content ITEM", "Alice /nsr hongbao set count 2");
        assertTrue(run("Alice /nsr hongbao send").contains("Alice 发了一个红包！"));
        // The whole held stack of six leaves the hand, though only two shares are made.
        assertFalse(run("inv Alice").contains("DIAMOND"));

        run("points Alice 50", "Alice /nsr hongbao set content POINTS");
        assertTrue(sendMoney(20, 2).contains("Alice 发了一个红包！"));
        // Points content takes 20 of Alice's 50 points and leaves her money at 890.
        assertEquals(30, points("Alice"));
        assertEquals(890.0, money("Alice"));
    }

    @Test
    void claimPaysShareOnceAndTellsSenderWhenFinished() throws Exception {
        startWith("join Alice", "join Bob", "join Carol", "join Dave");
        // 100 over two even shares is 50 for each claimer.
        String sent = sendMoney(100, 2);
        String id = packetId(sent);
        String claimed = run("click Bob " + clickable(of(sent, "Bob"), "/nsr hongbao claim"));
        assertEquals(50.0, money("Bob"));
        assertTrue(claimed.contains("[Bob] [NsoRewards] 你 领取了 Alice 的红包，获得 50.00 金币！"), claimed);
        assertTrue(claimed.contains("[Carol] [NsoRewards] Bob 领取了 Alice 的红包"), claimed);
        // A repeat claim by the same player is refused and pays nothing more.
        assertTrue(run("Bob /nsr hongbao claim " + id).contains("你已经领取过这个红包了！"));
        assertEquals(50.0, money("Bob"));

        String last = run("Carol /nsr hongbao claim " + id);
        assertEquals(50.0, money("Carol"));
        // Carol takes the last share, so Alice hears the packet is finished; Dave then finds no
        // packet and gets nothing.
        assertTrue(last.contains("[Alice] [NsoRewards] 你的红包已被领完！"), last);
        assertTrue(run("Dave /nsr hongbao claim " + id).contains("红包不存在或已被领完！"));
        assertEquals(0.0, money("Dave"));

        // A password packet is claimed by typing its password in chat.
        run("Alice /nsr hongbao set type next", "Alice /nsr hongbao set password open123");
        sendMoney(10, 1);
        // A wrong chat line pays nothing; the right password adds the single share of 10, taking
        // Bob from 50 to 60.
        run("Bob wrong");
        assertEquals(50.0, money("Bob"));
        run("Bob open123");
        assertEquals(60.0, money("Bob"));

        // Even splits that do not divide: the last share takes the rest.
        run("hold Alice DIAMOND 10", "Alice /nsr hongbao set content ITEM", "Alice /nsr hongbao set count 3");
        id = packetId(run("Alice /nsr hongbao send"));
        run("Bob /nsr hongbao claim " + id, "Carol /nsr hongbao claim " + id, "Dave /nsr hongbao claim " + id);
        // 10 diamonds over 3 shares is 3, 3 and 4, so Dave, the last claimer, gets 4.
        assertTrue(run("inv Dave").contains("DIAMOND x 4"));
        run("points Alice 10", "Alice /nsr hongbao set content POINTS");
        id = packetId(sendMoney(10, 3));
        run("Bob /nsr hongbao claim " + id, "Carol /nsr hongbao claim " + id, "Dave /nsr hongbao claim " + id);
        // The same 3, 3, 4 split on 10 points; Dave held none before.
        assertEquals(4, points("Dave"));
    }

    @Test
    void listShowsPacketsAndAdminEndRefundsTheRest() throws Exception {
        startWith("join Alice", "join Admin op", "join Bob");
        // 100 over 4 shares is 25 each; after Bob's claim 3 shares remain, worth 75.
        String id = packetId(sendMoney(100, 4));
        run("Bob /nsr hongbao claim " + id);
        String list = run("Admin /nsr hongbao list");
        assertTrue(list.contains("[普通] Alice - 剩余: 3/4个 {hover: ID: " + id), list);
        assertTrue(list.contains("剩余金额: 75.00"), list);
        assertTrue(list.contains("[领取] [#") && list.contains("[结束] [#"), list);
        String plain = run("Bob /nsr hongbao list");
        // Bob is not an op, so his list carries the claim link but no end link.
        assertTrue(plain.contains("/nsr hongbao claim " + id) && !plain.contains("/nsr hongbao end"), plain);

        assertTrue(run("Bob /nsr hongbao end " + id).contains("你没有权限！"));
        assertTrue(run("Admin /nsr hongbao end not-an-id").contains("无效的红包ID！"));
        String end = run("click Admin " + clickable(list, "/nsr hongbao end"));
        assertTrue(end.contains("[Admin] [NsoRewards] 红包已强制结束并退还剩余金额/物品！"), end);
        // Ending refunds the 75 not yet claimed: 900 plus 75 is 975.
        assertEquals(975.0, money("Alice"));
        assertTrue(run("Admin /nsr hongbao list").contains("当前没有活动的红包。"));
        assertTrue(run("Admin /nsr hongbao end " + id).contains("红包不存在或已被领完！"));
        assertEquals(975.0, money("Alice"));
    }

    @Test
    void expiredPacketsAreRefundedOnlineAndToStorageOffline() throws Exception {
        config("hongbao.expiration-time", 1);
        startWith("join Alice", "join Carol", "join Bob");
        sendMoney(100, 2);
        run("hold Carol DIAMOND 6", "Carol /nsr hongbao set content ITEM", "Carol /nsr hongbao set count 3",
                "Carol /nsr hongbao send", "quit Carol");
        assertEquals(900.0, money("Alice"));
        // Real time has to pass the expiration time set above before the server run lets both
        // packets expire.
        Thread.sleep(1100);
        String expired = run("wait 61");
        assertTrue(expired.contains("[Alice] [NsoRewards] 红包过期，金额已退还！"), expired);
        // Alice is online, so her unclaimed 100 comes straight back.
        assertEquals(1000.0, money("Alice"));
        assertTrue(run("Bob /nsr hongbao list").contains("当前没有活动的红包。"));
        String rejoin = run("join Carol");
        // Carol was offline at expiry, so her six diamonds went to her pending-item storage,
        // announced when she joins again.
        assertTrue(rejoin.contains("你的暂存箱中有待领取的物品"), rejoin);
        String storage = run("Carol /nsr storage");
        assertTrue(storage.contains("diamond x6"), storage);
    }

    @Test
    void sendChecksRunInOrderWithTheirMessages() throws Exception {
        config("hongbao.enabled-types.PASSWORD", false, "hongbao.enabled-contents.POINTS", false);
        start();
        run("join Alice", "join Bob", "money Alice 1000");
        // Each step leaves the earlier failures in the session, so only the first check may speak.
        run("Bob /nsr hongbao set count 101", "Bob /nsr hongbao set type next");
        String type = run("Bob /nsr hongbao send");
        assertTrue(type.contains("此类型红包未启用！") && !type.contains("个数不能超过"), type);
        run("Bob /nsr hongbao set type next", "Bob /nsr hongbao set content POINTS");
        assertTrue(run("Bob /nsr hongbao send").contains("此内容类型的红包未启用！"));
        run("Bob /nsr hongbao set content MONEY");
        String count = run("Bob /nsr hongbao send");
        // With type and content allowed, count is checked before amount, which is still 0.
        assertTrue(count.contains("红包个数不能超过 100 个！") && !count.contains("金额不能少于"), count);
        run("Bob /nsr hongbao set count 2");
        // Amount limits come next: 0 is below the minimum of 1.0, and 20000 is above the maximum
        // of 10000.0.
        assertTrue(run("Bob /nsr hongbao send").contains("红包金额不能少于 1.0！"));
        run("Bob /nsr hongbao set amount 20000");
        assertTrue(run("Bob /nsr hongbao send").contains("红包金额不能超过 10000.0！"));
        run("Bob /nsr hongbao set amount 100");
        // Bob was never given money, so the balance check refuses 100.
        assertTrue(run("Bob /nsr hongbao send").contains("你的金币不足！"));
        run("Bob /nsr hongbao set content ITEM");
        assertTrue(run("Bob /nsr hongbao send").contains("请手持要发送的物品！"));

        config("hongbao.enabled-types.PASSWORD", true);
        // The reload picks up the changed setting; the empty password must be reported before
        // Bob's missing money.
        run("console nsr reload", "Bob /nsr hongbao set content MONEY", "Bob /nsr hongbao set type next");
        String password = run("Bob /nsr hongbao send");
        assertTrue(password.contains("口令不能为空！") && !password.contains("金币不足"), password);

        // Default cooldown 5 s: the second send right after a good one is refused and takes nothing.
        assertTrue(sendMoney(10, 1).contains("Alice 发了一个红包！"));
        // This test did not use startWith, so the default cooldown applies to Alice's second send.
        assertTrue(run("Alice /nsr hongbao set amount 10", "Alice /nsr hongbao send").contains("请等待冷却时间！"));
        assertEquals(990.0, money("Alice"));
    }

    @Test
    void luckySharesStayInRangeAndAddUpToTheTotal() throws Exception {
        startWith("join Alice", "join B1", "join B2", "join B3", "join B4");
        run("Alice /nsr hongbao set lucky toggle");
        // Lucky shares vary, but each of the four must be above 0 and together they must make 100.
        String id = packetId(sendMoney(100, 4));
        double sum = 0;
        for (String name : new String[] {"B1", "B2", "B3", "B4"}) {
            run(name + " /nsr hongbao claim " + id);
            double share = money(name);
            assertTrue(share > 0 && share <= 100, name + " got " + share);
            sum += share;
        }
        assertEquals(100.0, sum, 1e-6);
        assertEquals(900.0, money("Alice"));

        // Points are paid whole, so the shares still add up to the total.
        run("points Alice 10", "Alice /nsr hongbao set content POINTS", "Alice /nsr hongbao set lucky toggle");
        id = packetId(sendMoney(10, 3));
        for (String name : new String[] {"B1", "B2", "B3"}) run(name + " /nsr hongbao claim " + id);
        assertEquals(10, points("B1") + points("B2") + points("B3"));
    }

    @Test
    void itemCountIsClampedToTheHeldStack() throws Exception {
        startWith("join Alice", "join Bob");
        run("hold Alice DIAMOND 6", "Alice /nsr hongbao set content ITEM", "Alice /nsr hongbao set count 10");
        String sent = run("Alice /nsr hongbao send");
        // Count 10 is more than the six held, so it is cut to six and the sender is told.
        assertTrue(sent.contains("红包个数不能大于物品数量，已自动修正为 6 个。"), sent);
        run("Bob /nsr hongbao claim " + packetId(sent));
        assertTrue(run("inv Bob").contains("DIAMOND x 1"));
        // Bob's share is one diamond and five of the six shares remain.
        assertTrue(run("Bob /nsr hongbao list").contains("剩余: 5/6个"));
    }

    @Test
    void luckySharesLeaveEnoughForEveryLaterShare() throws Exception {
        // Lowering the minimum allows the 0.1 total used below.
        config("hongbao.min-amount", 0.1);
        startWith("join Alice");
        for (int i = 1; i <= 10; i++) run("join P" + i);
        // 0.1 over 10 shares: every claim succeeds and gets 0.01 (up to rounding of the rest).
        run("Alice /nsr hongbao set lucky toggle", "Alice /nsr hongbao set amount 0.1", "Alice /nsr hongbao set count 10");
        String id = packetId(run("Alice /nsr hongbao send"));
        for (int i = 1; i <= 10; i++) {
            run("P" + i + " /nsr hongbao claim " + id);
            assertEquals(0.01, money("P" + i), 1e-9, "P" + i);
        }
        // 10 items over 10 shares: no share is left without an item.
        run("hold Alice EMERALD 10", "Alice /nsr hongbao set content ITEM", "Alice /nsr hongbao set lucky toggle",
                "Alice /nsr hongbao set count 10");
        // The money send dropped the session, so lucky was toggled on again above for this item
        // packet.
        id = packetId(run("Alice /nsr hongbao send"));
        for (int i = 1; i <= 10; i++) {
            run("P" + i + " /nsr hongbao claim " + id);
            assertTrue(run("inv P" + i).contains("EMERALD x 1"), "P" + i);
        }
    }
}
