/*
 * Turns the Bukkit configuration, plus optional link data, into immutable typed settings. Each
 * integer setting is clamped into a fixed range. List sections are filtered entry by entry, and
 * invalid entries are dropped silently. The constructor reads every field and then calls
 * validate(), which collects readable problems instead of throwing; isUsable() is true only when
 * none were found.
 */
package com.sylerex.store;

import com.sylerex.store.link.LinkFile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed, validated view of config.yml.
 */
public final class StoreConfig {

    private final String apiUrl;
    private final String keyId;
    private final String secret;
    /**
     * At least 5 seconds; defaults to 15.
     */
    private final int pollIntervalSeconds;
    /**
     * Clamped to 1..25. For example, a configured 40 becomes 25 and 0 becomes 1; defaults to 10.
     */
    private final int batchSize;
    /**
     * At least 5 seconds; defaults to 20.
     */
    private final int requestTimeoutSeconds;
    /**
     * Zero or more, so a negative value becomes 0; defaults to 300.
     */
    private final int commandDelayCapSeconds;
    private final boolean announceToPlayer;
    private final String deliveryMessage;
    private final boolean debug;

    private final boolean syncEnabled;
    /**
     * At least 15 seconds; defaults to 60.
     */
    private final int syncIntervalSeconds;
    private final boolean syncStats;
    private final boolean syncRanks;
    /**
     * Sorted by ascending priority. The defaults apply only when the section is absent, so a
     * present section whose entries are all rejected leaves this empty.
     */
    private final List<LuckPermsGroup> profileRankGroups;
    private final boolean syncStaff;
    private final boolean syncCountdowns;
    private final List<StaffRole> staffRoles;
    private final boolean staffFromLuckPerms;
    /**
     * Never empty, because the built-in groups fill in when no entry survives filtering.
     */
    private final List<LuckPermsGroup> luckPermsGroups;

    // Community-channel forwarding.
    private final boolean forwardVotes;
    private final boolean reportPunishments;

    /** A configured staff role with the players who hold it. */
    public record StaffRole(String name, String color, List<String> players) {}

    /**
     * A LuckPerms group mapped to a display role. Lists are ordered by
     * ascending priority.
     */
    public record LuckPermsGroup(String group, String role, String color, int priority) {}

    /**
     * Filled only by validate() during construction; an empty list means usable.
     */
    private final List<String> problems = new ArrayList<>();

    public StoreConfig(FileConfiguration cfg) {
        // Passes no link data, so all credentials come from config.yml's api.* keys.
        this(cfg, null);
    }

    /**
     * When link data is present, its URL, key id and secret replace the api.*
     * values from config.yml.
     */
    public StoreConfig(FileConfiguration cfg, LinkFile.LinkData link) {
        String rawUrl = (link != null ? link.apiUrl() : cfg.getString("api.url", "")).trim();
        // Tolerate a trailing slash so "https://host/" and "https://host" both work.
        while (rawUrl.endsWith("/")) {
            rawUrl = rawUrl.substring(0, rawUrl.length() - 1);
        }
        this.apiUrl = rawUrl;
        this.keyId = (link != null ? link.keyId() : cfg.getString("api.key-id", "")).trim();
        this.secret = (link != null ? link.secret() : cfg.getString("api.secret", "")).trim();

        this.pollIntervalSeconds = Math.max(5, cfg.getInt("delivery.poll-interval-seconds", 15));
        this.batchSize = Math.min(25, Math.max(1, cfg.getInt("delivery.batch-size", 10)));
        this.requestTimeoutSeconds = Math.max(5, cfg.getInt("delivery.request-timeout-seconds", 20));
        this.commandDelayCapSeconds = Math.max(0, cfg.getInt("delivery.max-command-delay-seconds", 300));

        this.announceToPlayer = cfg.getBoolean("messages.announce-to-player", true);
        this.deliveryMessage = cfg.getString(
            "messages.delivery-received", "&6[Store] &fYour purchase has been delivered. Thank you!");
        this.debug = cfg.getBoolean("debug", false);

        this.syncEnabled = cfg.getBoolean("sync.enabled", true);
        this.syncIntervalSeconds = Math.max(15, cfg.getInt("sync.interval-seconds", 60));
        this.syncStats = cfg.getBoolean("sync.stats", true);
        this.syncRanks = cfg.getBoolean("sync.ranks", true);
        this.profileRankGroups = readProfileRanks(cfg);
        this.syncStaff = cfg.getBoolean("sync.staff", true);
        this.syncCountdowns = cfg.getBoolean("sync.countdowns", true);
        this.staffRoles = readStaff(cfg);
        this.staffFromLuckPerms = cfg.getBoolean("staff.luckperms.enabled", true);
        this.luckPermsGroups = readLuckPermsGroups(cfg);

        this.forwardVotes = cfg.getBoolean("community.forward-votes", true);
        this.reportPunishments = cfg.getBoolean("community.report-punishments", true);

        // Runs last because it inspects apiUrl, keyId and secret, which are assigned above.
        validate();
    }

    public boolean syncRanks() { return syncRanks; }

    public List<LuckPermsGroup> profileRankGroups() { return profileRankGroups; }

    /**
     * Reads profiles.rank-groups: group is the LuckPerms permission group,
     * label the name shown for it. Falls back to built-in defaults when the
     * section is absent.
     */
    private List<LuckPermsGroup> readProfileRanks(FileConfiguration cfg) {
        List<LuckPermsGroup> out = new ArrayList<>();
        // contains() tells an absent section, which gets the defaults, apart from a present one
        // whose entries may all be rejected.
        if (cfg.contains("profiles.rank-groups")) {
            for (Map<?, ?> raw : cfg.getMapList("profiles.rank-groups")) {
                Object group = raw.get("group");
                Object label = raw.get("label");
                // Group names must be 1 to 40 letters, digits, '_', '.' or '-'. Labels must be
                // non-blank and at most 32 characters, measured before trimming.
                if (!(group instanceof String g) || !g.matches("[A-Za-z0-9_.-]{1,40}")) continue;
                if (!(label instanceof String l) || l.isBlank() || l.length() > 32) continue;
                // An explicit priority is clamped to 0..1000. Otherwise the count of entries
                // accepted so far is used, so the second accepted entry without a priority gets 1.
                int priority = raw.get("priority") instanceof Number n
                    ? Math.max(0, Math.min(1000, n.intValue())) : out.size();
                // Profile ranks never carry a colour.
                out.add(new LuckPermsGroup(g, l.trim(), null, priority));
            }
        } else {
            // Built-in defaults; priority follows the listed order.
            String[][] defaults = {
                {"emperor", "Emperor"}, {"king", "King"}, {"noble", "Noble"}, {"merchant", "Merchant"},
                {"farmer", "Farmer"}, {"skylord", "Skylord"}, {"cloudwalker", "Cloudwalker"},
                {"cloudhopper", "Cloudhopper"}, {"voyager", "Voyager"},
            };
            for (int i = 0; i < defaults.length; i++) {
                // The nine defaults get priorities 0, 10, 20 and so on up to 80.
                out.add(new LuckPermsGroup(defaults[i][0], defaults[i][1], null, i * 10));
            }
        }
        // List.sort is stable, so equal priorities keep their configured order. For example,
        // priorities 50, 5 and 50 end up ordered 5, 50, 50.
        out.sort(Comparator.comparingInt(LuckPermsGroup::priority));
        // List.copyOf makes the result unmodifiable.
        return List.copyOf(out);
    }

    /**
     * The LuckPerms groups the staff list reads. group is the LuckPerms group
     * name, role the title shown, color an optional #rrggbb tint.
     */
    private List<LuckPermsGroup> readLuckPermsGroups(FileConfiguration cfg) {
        List<LuckPermsGroup> out = new ArrayList<>();
        for (Map<?, ?> raw : cfg.getMapList("staff.luckperms.groups")) {
            Object group = raw.get("group");
            Object role = raw.get("role");
            if (!(group instanceof String g) || !g.matches("[A-Za-z0-9_.-]{1,40}")) continue;
            if (!(role instanceof String r) || r.isBlank()) continue;
            Object color = raw.get("color");
            // A colour that is not exactly '#' plus six hex digits becomes null without rejecting
            // the entry. For example, "#FFAA00" is kept and "ffaa00" becomes null.
            String hex = color instanceof String c && c.matches("#[0-9a-fA-F]{6}") ? c : null;
            // Without a priority, entries are spaced by ten in listed order.
            int priority = raw.get("priority") instanceof Number n
                ? Math.max(0, Math.min(1000, n.intValue()))
                : (out.size() + 1) * 10;
            // Unprioritised priorities use (out.size() + 1) * 10 at the moment of adding, so three
            // such entries get 10, 20 and 30. An explicit 2000 is capped to 1000.
            out.add(new LuckPermsGroup(g, r.trim(), hex, priority));
        }
        // The defaults apply whenever nothing survived filtering, whether the section is missing
        // or every entry was invalid. This list keeps configured order and is not sorted.
        if (out.isEmpty()) {
            out.add(new LuckPermsGroup("owner", "Owner", "#ff5555", 0));
            out.add(new LuckPermsGroup("co_owner", "Co-Owner", "#ffaa00", 10));
            out.add(new LuckPermsGroup("admin", "Admin", "#55ffff", 20));
            out.add(new LuckPermsGroup("mod", "Mod", "#55ff55", 30));
            out.add(new LuckPermsGroup("helper", "Helper", "#7aa2ff", 40));
        }
        return List.copyOf(out);
    }

    private List<StaffRole> readStaff(FileConfiguration cfg) {
        List<StaffRole> roles = new ArrayList<>();
        for (Map<?, ?> raw : cfg.getMapList("staff.roles")) {
            Object name = raw.get("name");
            // A role needs only a non-blank name; colour and players are optional.
            if (!(name instanceof String roleName) || roleName.isBlank()) continue;
            Object color = raw.get("color");
            String hex = color instanceof String c && c.matches("#[0-9a-fA-F]{6}") ? c : null;
            List<String> players = new ArrayList<>();
            Object list = raw.get("players");
            // A players value that is not a list gives an empty player list. Non-string or
            // non-matching entries are skipped one by one.
            if (list instanceof List<?> entries) {
                for (Object entry : entries) {
                    // Entries may contain letters, digits, '_', '.' and '*'.
                    if (entry instanceof String s && s.matches("[A-Za-z0-9_.*]{1,20}")) players.add(s);
                }
            }
            // The role name is trimmed, and the players are copied into an unmodifiable list.
            roles.add(new StaffRole(roleName.trim(), hex, List.copyOf(players)));
        }
        return List.copyOf(roles);
    }

    private void validate() {
        // When neither credential is set, the server counts as unlinked and returns early. That
        // yields one hint instead of separate URL, key and secret errors.
        if (keyId.isEmpty() && secret.isEmpty()) {
            problems.add("Not linked yet. Add this server in the admin panel (Minecraft servers), "
                + "then run the /linkserver command it shows.");
            return;
        }

        // An empty URL gets the same hint. A non-empty one must parse as an absolute URI with both
        // a scheme and a host.
        if (apiUrl.isEmpty()) {
            problems.add("Not linked yet. Add this server in the admin panel (Minecraft servers) "
                + "and run the /linkserver command it shows.");
        } else {
            try {
                URI uri = new URI(apiUrl);
                if (uri.getScheme() == null || uri.getHost() == null) {
                    problems.add("api.url is not a valid absolute URL: " + apiUrl);
                } else if (!"https".equalsIgnoreCase(uri.getScheme()) && !isLoopback(uri.getHost())) {
                    problems.add("api.url must use https:// for a remote host. "
                        + "Plain http is only allowed for localhost during development.");
                }
            } catch (URISyntaxException e) {
                problems.add("api.url is not a valid URL: " + e.getMessage());
            }
        }

        // The early return covered both being empty, so at most one of these two checks adds a
        // problem.
        if (keyId.isEmpty()) {
            problems.add("api.key-id is not set. Generate credentials with: npm run create-server-key");
        }
        if (secret.isEmpty()) {
            problems.add("api.secret is not set. Generate credentials with: npm run create-server-key");
        }
    }

    public static boolean isLoopback(String host) {
        return "localhost".equalsIgnoreCase(host)
            || "127.0.0.1".equals(host)
            || "::1".equals(host)
            // URI.getHost() keeps the brackets of an IPv6 literal.
            || "[::1]".equals(host)
            // Containerised dev servers running on the host.
            || "host.docker.internal".equalsIgnoreCase(host);
    }

    public boolean isUsable() {
        return problems.isEmpty();
    }

    public List<String> problems() {
        // Returns a copy, so callers cannot add entries and change what isUsable() reports.
        return List.copyOf(problems);
    }

    // ---- Accessors ----------------------------------------------------------

    public String apiUrl() { return apiUrl; }
    public String keyId() { return keyId; }
    public String secret() { return secret; }
    public int pollIntervalSeconds() { return pollIntervalSeconds; }
    public int batchSize() { return batchSize; }
    public int requestTimeoutSeconds() { return requestTimeoutSeconds; }
    public int commandDelayCapSeconds() { return commandDelayCapSeconds; }
    public boolean announceToPlayer() { return announceToPlayer; }
    public String deliveryMessage() { return deliveryMessage; }
    public boolean debug() { return debug; }

    public boolean syncEnabled() { return syncEnabled; }
    public int syncIntervalSeconds() { return syncIntervalSeconds; }
    public boolean syncStats() { return syncStats; }
    public boolean syncStaff() { return syncStaff; }
    public boolean syncCountdowns() { return syncCountdowns; }
    public List<StaffRole> staffRoles() { return staffRoles; }
    public boolean staffFromLuckPerms() { return staffFromLuckPerms; }
    public List<LuckPermsGroup> luckPermsGroups() { return luckPermsGroups; }

    public boolean forwardVotes() { return forwardVotes; }
    public boolean reportPunishments() { return reportPunishments; }

    /** The key id with all but the last four characters masked, safe to log. */
    public String maskedKeyId() {
        // Keys of four characters or fewer reveal nothing. For example, "abcdef12" gives
        // "****ef12" and "abc" gives "****".
        if (keyId.length() <= 4) {
            return "****";
        }
        return "****" + keyId.substring(keyId.length() - 4);
    }
}
