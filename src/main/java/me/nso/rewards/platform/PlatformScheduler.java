/*
 * Scheduling contract shared by the Folia and Bukkit adapters. It covers async work, global work
 * and work tied to one player, each run immediately, delayed or repeating, with delays and periods
 * given in ticks. Only the repeating variants return a WrappedTask for cancellation.
 */
package me.nso.rewards.platform;

import org.bukkit.entity.Player;

public interface PlatformScheduler {

    void runAsync(Runnable task);

    void runAsyncLater(Runnable task, long delayTicks);

    WrappedTask runAsyncTimer(Runnable task, long delayTicks, long periodTicks);

    void runGlobal(Runnable task);

    void runGlobalLater(Runnable task, long delayTicks);

    WrappedTask runGlobalTimer(Runnable task, long delayTicks, long periodTicks);

    void runForPlayer(Player player, Runnable task);

    void runForPlayerLater(Player player, Runnable task, long delayTicks);

    WrappedTask runForPlayerTimer(Player player, Runnable task, long delayTicks, long periodTicks);

    boolean isGlobalThread();

    boolean isPlayerRegionThread(Player player);

    void cancel(WrappedTask task);

    void cancelAll();
}
