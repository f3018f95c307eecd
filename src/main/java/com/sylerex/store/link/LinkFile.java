package com.sylerex.store.link;

import com.sylerex.store.FracturedStorePlugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The store link written by /linkserver: {@code plugins/FracturedStore/link.yml}. When present it
 * takes the place of the api.* keys of config.yml.
 */
public final class LinkFile {

    /** The store's address, this server's key id and secret, and its optional server key. */
    public record LinkData(String apiUrl, String keyId, String secret, String serverKey) {}

    private final File file;

    public LinkFile(FracturedStorePlugin plugin) {
        this.file = new File(plugin.getDataFolder(), "link.yml");
    }

    /** The saved link, or null when there is none (no file, or no url, key id or secret). */
    public LinkData read() {
        if (!file.isFile()) return null;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String url = yaml.getString("url", "");
        String keyId = yaml.getString("key-id", "");
        String secret = yaml.getString("secret", "");
        if (url.isBlank() || keyId.isBlank() || secret.isBlank()) return null;
        return new LinkData(url, keyId, secret, yaml.getString("server-key", ""));
    }

    public void write(LinkData link) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
            "Written by /linkserver. It holds this server's secret for the store: keep it private.",
            "Run /linkserver again to change it."));
        yaml.set("url", link.apiUrl());
        yaml.set("key-id", link.keyId());
        yaml.set("secret", link.secret());
        yaml.set("server-key", link.serverKey());
        yaml.save(file);
    }
}
