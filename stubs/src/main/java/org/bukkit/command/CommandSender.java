// Stand-in for the Paper API's CommandSender: only what the plugin calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String name);
    String getName();
    boolean isOp();
}
