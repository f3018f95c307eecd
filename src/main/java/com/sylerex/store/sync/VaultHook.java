package com.sylerex.store.sync;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Optional, reflection-based Vault economy bridge used by the sync service.
 * It avoids a hard compile/runtime dependency on the Vault economy API while
 * still reading balances from the registered provider.
 */
final class VaultHook {
    /**
     * Once resolved, the provider and method are kept for the life of this hook and are not looked
     * up again.
     */
    private Object economy;
    private Method getBalance;
    private boolean unavailable;
    private long lastLookup;

    Double balance(OfflinePlayer player) {
        if (!resolve()) return null;
        try {
            Object value = getBalance.invoke(economy, player);
            // Anything that is not a number, or is NaN or infinite, gives null, so the balance key
            // is left out.
            return value instanceof Number n && Double.isFinite(n.doubleValue()) ? n.doubleValue() : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    boolean available() {
        return resolve();
    }

    private boolean resolve() {
        if (economy != null) return true;
        // Avoid reflective retries on every call while still detecting a later
        // installation (retry at most once a minute).
        long now = System.currentTimeMillis();
        // After a failure, calls within the next 60000 ms return false without any lookup.
        if (unavailable && now - lastLookup < 60_000L) return false;
        lastLookup = now;
        try {
            // Checking for the plugin first avoids trying to load the economy class when Vault is
            // absent.
            if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
                unavailable = true; return false;
            }
            Class<?> type = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(type);
            if (rsp == null) {
                unavailable = true; return false;
            }
            // The method is taken from the interface, so invoke runs the registered provider's
            // implementation.
            getBalance = type.getMethod("getBalance", OfflinePlayer.class);
            economy = rsp.getProvider();
            unavailable = false;
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            unavailable = true;
            return false;
        }
    }
}
