/*
 * Server kinds set by Platform.detect; isPaper also treats FOLIA as Paper.
 */
package me.nso.rewards.platform;

public enum PlatformType {
    BUKKIT,
    PAPER,
    FOLIA
}
