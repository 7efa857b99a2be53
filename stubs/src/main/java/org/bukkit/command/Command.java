// Stand-in for the Bukkit API: a named command with usage and permission.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit's base Command suggests matching online player names here, while this stub
        // returns null.
        return null;
    }

    public String getName() { return name; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String u) { this.usageMessage = u == null ? "" : u; return this; }
    public void setPermission(String p) { this.permission = p; }
    public Command setPermissionMessage(String m) { this.permissionMessage = m; return this; }

    /** True if the sender may use this command; tells them otherwise. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        String msg = permissionMessage != null ? permissionMessage
                : "\u00A7cYou do not have permission to use this command.";
        if (!msg.isEmpty()) for (String line : msg.replace("<permission>", permission).split("\n")) target.sendMessage(line);
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        return false;
    }

    @Override
    public String toString() { return getClass().getName() + "(" + name + ")"; }
}
