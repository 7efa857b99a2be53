package me.nso.rewards.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.nso.rewards.NsoRewardsPlugin;

import org.bukkit.entity.Player;

/**
 * 音效工具类
 * 提供音效播放功能，支持Minecraft原版和资源包自定义音效
 * 所有音效名称会自动转换为小写
 * 包含异常处理，避免无效音效名称导致异常
 */
public class SoundUtil {
    
    /** 插件实例 */
    private static NsoRewardsPlugin plugin;
    
    /**
     * 音效设置缓存（内存缓存，避免频繁查询数据库）
     * Key: 玩家UUID, Value: 是否启用
     */
    private static final Map<UUID, Boolean> SOUND_PREFERENCE_CACHE = new ConcurrentHashMap<>();
    
    /**
     * 私有构造函数，防止实例化
     */
    private SoundUtil() {
    }
    
    /**
     * 初始化工具类
     * @param pluginInstance 插件实例
     */
    public static void init(NsoRewardsPlugin pluginInstance) {
        // Until this is called, plugin is null: preferences are ignored, every sound plays, and
        // playback errors go unlogged.
        plugin = pluginInstance;
    }
    
    /**
     * 设置玩家的音效启用状态（更新缓存）
     * @param playerUuid 玩家UUID
     * @param enabled 是否启用
     */
    public static void setSoundEnabled(UUID playerUuid, boolean enabled) {
        if (playerUuid != null) {
            // A concurrent map is used because the asynchronous database callback also writes here
            // from another thread.
            SOUND_PREFERENCE_CACHE.put(playerUuid, enabled);
        }
    }
    
    /**
     * 清除玩家的音效设置缓存
     * @param playerUuid 玩家UUID
     */
    public static void clearSoundPreference(UUID playerUuid) {
        if (playerUuid != null) {
            SOUND_PREFERENCE_CACHE.remove(playerUuid);
        }
    }
    
    /**
     * 预加载玩家的音效设置到缓存（异步）
     * @param playerUuid 玩家UUID
     */
    public static void preloadSoundPreference(UUID playerUuid) {
        // Skips the query when a value is cached. Calls made before the first result arrives each
        // start another query.
        if (plugin == null || playerUuid == null || SOUND_PREFERENCE_CACHE.containsKey(playerUuid)) {
            return;
        }
        
        // The callback runs on whichever thread completes the future, not necessarily the server
        // main thread. A value set meanwhile by a toggle is newer and is kept.
        plugin.getDatabaseManager().isSoundEnabledAsync(playerUuid).thenAccept(enabled -> {
            SOUND_PREFERENCE_CACHE.putIfAbsent(playerUuid, enabled);
        });
    }
    
    /**
     * 播放音效给玩家
     * 
     * 此方法使用Bukkit原生的playSound(Location, String, float, float)方法，
     * 支持播放Minecraft原版音效和资源包中的自定义音效。
     * 
     * 音效名称支持以下格式：
     * 1. Minecraft原版音效：minecraft:entity.player.levelup
     * 2. Minecraft原版音效（可省略命名空间）：entity.player.levelup
     * 3. 资源包自定义音效：customnamespace:custom.sound.name
     * 
     * 播放逻辑：
     * 1. 检查玩家与音效名称是否为空
     * 2. 检查缓存中的音效设置；缓存未命中时异步预加载，本次照常播放
     * 3. 规范化音效名称后播放
     * 
     * @param player 要播放音效的玩家
     * @param soundName 音效名称（支持命名空间和自定义格式）
     */
    public static void playSound(Player player, String soundName) {
        if (player == null || soundName == null || soundName.isEmpty()) {
            return;
        }
        
        // 检查缓存中的音效设置
        if (plugin != null) {
            UUID playerUuid = player.getUniqueId();
            Boolean enabled = SOUND_PREFERENCE_CACHE.get(playerUuid);
            
            // 如果缓存中没有数据，异步加载
            if (enabled == null) {
                // On a cache miss the sound still plays this time. A disabled preference only
                // takes effect once the load has finished.
                preloadSoundPreference(playerUuid);
            } else if (!enabled) {
                // 音效已禁用，直接返回
                return;
            }
        }
        
        // 规范化音效名
        String normalized = normalizeSoundName(soundName);
        try {
            // Plays at the player's own position with volume 1 and pitch 1. Unknown names are
            // caught below instead of propagating.
            player.playSound(player.getLocation(), normalized, 1.0f, 1.0f);
        } catch (Exception ex) {
            if (plugin != null) {
                plugin.getLogger().log(Level.WARNING, "播放音效失败，无效的音效名称: " + soundName, ex);
            }
        }
    }
    
    /**
     * 规范化音效名称
     * 无命名空间时添加 minecraft:，不含点号时将下划线转换为点号，最后转换为小写
     * 
     * @param soundName 原始音效名称
     * @return 规范化后的音效名称
     */
    public static String normalizeSoundName(String soundName) {
        // Trimmed first, so "  " becomes "" and is returned unchanged. playSound then passes that
        // empty name on.
        String normalized = soundName.trim();
        if (normalized.isEmpty()) {
            return normalized;
        }
        
        // 如果没有命名空间，自动添加 minecraft:
        if (!normalized.contains(":")) {
            // 将下划线转换为点号（适用于原版音效）；已是点号形式时保留键中的下划线
            normalized = "minecraft:" + (normalized.contains(".") ? normalized : normalized.replace('_', '.'));
        }
        
        // Without a colon, "ENTITY_PLAYER_LEVELUP" becomes "minecraft:entity.player.levelup" and
        // "entity.experience_orb.pickup" keeps its underscore. With a colon, underscores are kept
        // and only the case changes, so "Custom:My_Sound" becomes "custom:my_sound".
        return normalized.toLowerCase();
    }
}
