// Stand-in server's command map: labels to commands, dispatch, tab completion, and the server's own say command.
package stubs.paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

final class Commands implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** A command of the server itself; a plugin command with the same label replaces it. */
    abstract static class ServerCommand extends Command {
        ServerCommand(String name, String usage, String permission) {
            super(name, "", usage, List.of());
            setPermission(permission);
        }
    }

    Commands(StandInServer server) {
        register("minecraft", new ServerCommand("say", "/say <message>", "minecraft.command.say") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!testPermission(sender)) return true;
                String text = String.join(" ", args).trim();
                if (text.isEmpty()) {
                    sender.sendMessage("Usage: " + getUsage());
                    return true;
                }
                String who = sender instanceof ConsoleCommandSender ? "Server" : sender.getName();
                server.broadcast(Component.text("[" + who + "] " + text));
                return true;
            }
        }, true);
    }

    @Override public Map<String, Command> getKnownCommands() { return known; }
    @Override public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }

    void register(String prefix, Command command, boolean serverOwned) {
        String ns = prefix.toLowerCase(Locale.ROOT).trim() + ":";
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        for (String l : labels) {
            String label = l.toLowerCase(Locale.ROOT).trim();
            known.put(ns + label, command);
            Command existing = known.get(label);
            if (existing == null || (!serverOwned && existing instanceof ServerCommand)) known.put(label, command);
        }
    }

    /** Runs a command line; false when the label is unknown. */
    boolean dispatch(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = label.isEmpty() ? null : known.get(label);
        if (target == null) return false;
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            // Any failure is logged, the sender is told, and the method still returns true.
            // Bukkit's SimpleCommandMap instead wraps the failure in a CommandException and throws
            // it to the caller.
            Out.log("SEVERE", null, "Unhandled exception executing '" + line + "' in " + target, t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completions for a partial line: command labels while there is no space yet, else the command's completer. */
    List<String> complete(CommandSender sender, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, Command> e : known.entrySet()) {
                String label = e.getKey();
                if (label.startsWith(prefix) && (prefix.contains(":") || !label.contains(":")) && e.getValue().testPermissionSilent(sender)) out.add(label);
            }
            out.sort(null);
            return out;
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        Command target = known.get(label);
        if (target == null) return List.of();
        try {
            List<String> out = target.tabComplete(sender, label, line.substring(space + 1).split(" ", -1));
            return out == null ? List.of() : out;
        } catch (Throwable t) {
            // A failing completer is logged and yields an empty list. Bukkit's SimpleCommandMap
            // wraps the failure in a CommandException and throws it.
            Out.log(Level.SEVERE.getName(), null, "Exception when " + sender.getName() + " attempted to tab complete " + partial, t);
            return List.of();
        }
    }
}
