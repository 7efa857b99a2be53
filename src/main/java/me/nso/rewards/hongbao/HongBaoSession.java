package me.nso.rewards.hongbao;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One player's red packet while it is being set up. HongBaoManager keeps one per player and drops
 * it after the packet is sent.
 */
public class HongBaoSession {

    // 会话所属玩家
    private final UUID playerId;
    private HongBaoType type = HongBaoType.NORMAL;
    // 是否拼手气
    private boolean lucky;
    private HongBaoContent content = HongBaoContent.MONEY;
    private double amount;
    // Starts at one packet; callers that change it keep their own lower bound.
    private int count = 1;
    // 物品红包的物品，发送时从主手取得
    private ItemStack item;
    private String password;
    private String title = "恭喜发财";

    public HongBaoSession(UUID playerId) {
        this.playerId = playerId;
    }

    public HongBaoType getType() {
        return type;
    }

    public void setType(HongBaoType type) {
        this.type = type;
    }

    public boolean isLucky() {
        return lucky;
    }

    public void setLucky(boolean lucky) {
        this.lucky = lucky;
    }

    public void toggleLucky() {
        this.lucky = !lucky;
    }

    public HongBaoContent getContent() {
        return content;
    }

    public void setContent(HongBaoContent content) {
        this.content = content;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
