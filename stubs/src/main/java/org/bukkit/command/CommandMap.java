// Stand-in for the Paper API's CommandMap: only what the plugin calls.
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {
    Map<String, Command> getKnownCommands();
    Command getCommand(String name);
}
