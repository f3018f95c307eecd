// Stand-in for the Paper API's ConsoleCommandSender: only what the plugin calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
