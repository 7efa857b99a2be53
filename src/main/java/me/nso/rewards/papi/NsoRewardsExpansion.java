package me.nso.rewards.papi;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.data.PlayerSignInData;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI 扩展，标识符 nsorewards
 * %nsorewards_streak%、_total、_signed、_rank、_today、_hongbao_active
 */
public class NsoRewardsExpansion extends PlaceholderExpansion {

    private final NsoRewardsPlugin plugin;

    public NsoRewardsExpansion(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "nsorewards";
    }

    @Override
    public String getAuthor() {
        return "nso";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Kept across PlaceholderAPI reloads, since this plugin registers it only once on enable.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Placeholders are asked for synchronously, so the blocking getters are used here. Unknown
     * names return null and PlaceholderAPI leaves them as they are.
     */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params == null) {
            return null;
        }
        String key = params.toLowerCase();

        // 不依赖玩家的占位符
        if (key.equals("today")) {
            return String.valueOf(plugin.getDatabaseManager().getSigninCount(plugin.getSignInRewardManager().getSignInDateString()));
        }
        if (key.equals("hongbao_active")) {
            return String.valueOf(plugin.getHongBaoManager().getActiveHongBaoCount());
        }

        if (!key.equals("streak") && !key.equals("total") && !key.equals("signed") && !key.equals("rank")) {
            return null;
        }
        if (player == null) {
            return "";
        }

        UUID uuid = player.getUniqueId();
        // Online players: the sign-in manager's live copy. Others: read from the database.
        PlayerSignInData data = plugin.getSignInRewardManager().getData(uuid);
        if (data == null) {
            data = plugin.getPlayerDataManager().getSignInData(uuid);
        }
        String date = plugin.getSignInRewardManager().getSignInDateString();
        boolean signed = data.isSigned(date);

        switch (key) {
            case "streak":
                return String.valueOf(data.getContinuousStreak());
            case "total":
                return String.valueOf(data.getTotalSignIns());
            case "signed":
                return String.valueOf(signed);
            default:
                // 今日未签到时排名为 0
                return String.valueOf(signed ? plugin.getDatabaseManager().getPlayerRank(date, uuid) : 0);
        }
    }
}
