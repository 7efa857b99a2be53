/*
 * Holds one red packet: sender, world, type, whether it is lucky, content kind, totals, an item
 * for item packets, password, title and an absolute expiry time. All fields but three are fixed in
 * the constructor; remainingCount, remainingAmount and the set of players who claimed it change
 * through the decrement, decrease and add methods, which apply each change as given with no checks
 * of their own.
 */
package me.nso.rewards.hongbao;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class HongBao {
    /**
     * A random UUID per instance, not derived from any constructor argument.
     */
    private final UUID id;
    private final UUID senderId;
    private final String senderName;
    private final String worldName;
    private final HongBaoType type;
    private final boolean lucky;
    private final HongBaoContent contentType;
    private final double totalAmount;
    private final ItemStack itemStack;
    private final int totalCount;
    private int remainingCount;
    private double remainingAmount;
    /**
     * Never null: an empty string when no password is given.
     */
    private final String password;
    private final String title;
    /**
     * Absolute epoch milliseconds; a duration of 60000 gives an expiry one minute after
     * construction.
     */
    private final long expirationTime;
    private final Set<UUID> claimedPlayers;

    public HongBao(UUID senderId, String senderName, String worldName, HongBaoType type, boolean lucky, 
                   HongBaoContent contentType, double totalAmount, ItemStack itemStack, int totalCount, 
                   String password, String title, long durationMillis) {
        this.id = UUID.randomUUID();
        this.senderId = senderId;
        this.senderName = senderName;
        this.worldName = worldName;
        this.type = type;
        this.lucky = lucky;
        this.contentType = contentType;
        this.totalAmount = totalAmount;
        this.itemStack = itemStack;
        this.totalCount = totalCount;
        this.remainingCount = totalCount;
        this.remainingAmount = totalAmount;
        this.password = password != null ? password : "";
        this.title = title != null ? title : "恭喜发财";
        this.expirationTime = System.currentTimeMillis() + durationMillis;
        this.claimedPlayers = new HashSet<>();
    }

    public UUID getId() { return id; }
    public UUID getSenderId() { return senderId; }
    public String getSenderName() { return senderName; }
    public String getWorldName() { return worldName; }
    public HongBaoType getType() { return type; }
    public boolean isLucky() { return lucky; }
    public HongBaoContent getContentType() { return contentType; }
    public double getTotalAmount() { return totalAmount; }
    /**
     * Returns a clone, so edits by the caller don't change the stored stack; null when no item was
     * given.
     */
    public ItemStack getItemStack() { return itemStack != null ? itemStack.clone() : null; }
    public int getTotalCount() { return totalCount; }
    public int getRemainingCount() { return remainingCount; }
    public double getRemainingAmount() { return remainingAmount; }
    public String getPassword() { return password; }
    public String getTitle() { return title; }
    public long getExpirationTime() { return expirationTime; }
    /**
     * Returns the live set itself, so adding through it changes who counts as claimed.
     */
    public Set<UUID> getClaimedPlayers() { return claimedPlayers; }

    /**
     * With no lower bound, calls past zero make the count negative.
     */
    public void decrementCount() { this.remainingCount--; }
    public void decreaseRemainingAmount(double amount) { this.remainingAmount -= amount; }
    public void addClaimedPlayer(UUID playerId) { this.claimedPlayers.add(playerId); }
    /**
     * Strictly after: at exactly expirationTime the packet has not expired yet.
     */
    public boolean hasExpired() { return System.currentTimeMillis() > expirationTime; }
    public boolean isClaimed(UUID playerId) { return claimedPlayers.contains(playerId); }
}
