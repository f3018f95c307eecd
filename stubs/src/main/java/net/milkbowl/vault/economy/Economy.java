// Stand-in for Vault's economy service interface: only the balance lookup the plugin calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy registered with the services manager. */
public interface Economy {
    /** The player's current balance (0 when they have none). */
    double getBalance(OfflinePlayer player);
}
