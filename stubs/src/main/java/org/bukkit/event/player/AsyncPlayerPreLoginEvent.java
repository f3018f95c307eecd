// Stand-in for the Paper API's AsyncPlayerPreLoginEvent: only what the plugin calls.
package org.bukkit.event.player;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    /**
     * No client address is carried here, unlike Paper's event, which exposes one.
     */
    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        super(true);
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public void setLoginResult(Result result) { this.result = result; }
    public Component kickMessage() { return message; }
    public void kickMessage(Component message) { this.message = message; }

    public void allow() {
        result = Result.ALLOWED;
        message = Component.empty();
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
