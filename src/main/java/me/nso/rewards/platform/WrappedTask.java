/*
 * Handle for a scheduled task, used to cancel it or query its state.
 */
package me.nso.rewards.platform;

public interface WrappedTask {
    void cancel();
    boolean isCancelled();
    int getTaskId();
}
