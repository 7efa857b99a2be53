package me.nso.rewards.dialog;

import org.bukkit.entity.Player;

/**
 * Dialog API 支持接口。
 * <p>
 * 定义跨版本的 Dialog 显示/关闭能力，与实际实现解耦：
 * - 支持的平台：使用 Dialog API
 * - 其他环境：提供无操作实现（不支持）
 * </p>
 */
public interface DialogSupport {

	/**
	 * 当前环境是否支持 Dialog API。
	 */
	boolean isSupported();

	/**
	 * 为玩家显示跨平台对话框。
	 */
	boolean show(Player player, DialogGui gui);

	/**
	 * 为玩家关闭当前对话框。
	 */
	void close(Player player);
}
