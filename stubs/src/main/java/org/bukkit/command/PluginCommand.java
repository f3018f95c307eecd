// Stand-in for the Paper API's PluginCommand: only what the plugin calls.
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
            return true;
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            CommandExecutor e = executor != null ? executor : owningPlugin instanceof CommandExecutor ce ? ce : null;
            success = e != null && e.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            // On an executor exception this stub logs it and tells the sender an internal error
            // occurred, whereas Bukkit throws a CommandException.
            owningPlugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return true;
        }
        if (!success && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owningPlugin.isEnabled() || !testPermissionSilent(sender)) return List.of();
        TabCompleter c = completer != null ? completer
                : executor instanceof TabCompleter t ? t : owningPlugin instanceof TabCompleter t2 ? t2 : null;
        List<String> out = null;
        if (c != null) {
            try {
                out = c.onTabComplete(sender, this, alias, args);
            } catch (Throwable ex) {
                owningPlugin.getLogger().log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + alias + "' in plugin " + owningPlugin.getName(), ex);
                return List.of();
            }
        }
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    /**
     * In this stub this returns null until setExecutor is called, whereas Bukkit starts with the
     * owning plugin and falls back to it.
     */
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
    public Plugin getPlugin() { return owningPlugin; }
}
