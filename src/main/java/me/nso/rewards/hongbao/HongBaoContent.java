/*
 * Lists the three kinds of packet content, each with a fixed display label.
 */
package me.nso.rewards.hongbao;

public enum HongBaoContent {
    MONEY("金币"),
    POINTS("点券"),
    ITEM("物品");

    private final String displayName;

    HongBaoContent(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
