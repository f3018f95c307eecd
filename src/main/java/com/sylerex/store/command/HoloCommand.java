package com.sylerex.store.command;

import com.sylerex.store.FracturedStorePlugin;
import com.sylerex.store.holo.CountdownHologram;
import com.sylerex.store.holo.DurationParser;
import com.sylerex.store.holo.HologramManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /setholo: creates, edits, lists and deletes countdown holograms. The placements
 * themselves are kept by {@link HologramManager}; this class only parses and answers.
 */
public final class HoloCommand implements CommandExecutor, TabCompleter {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    private static final List<String> SUBCOMMANDS =
            List.of("create", "delete", "move", "scale", "title", "time", "web", "list");
    /** The usage of each subcommand; its word count is the number of arguments it needs. */
    private static final Map<String, String> USAGE = Map.of(
            "create", "create <id> <time> <title...>",
            "delete", "delete <id>",
            "move", "move <id>",
            "scale", "scale <id> <number>",
            "title", "title <id> <title...>",
            "time", "time <id> <time>",
            "web", "web <id> <true|false>",
            "list", "list");

    private final FracturedStorePlugin plugin;

    public HoloCommand(FracturedStorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        final String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        final String usage = USAGE.get(sub);
        if (usage == null || args.length < usage.split(" ").length) {
            send(sender, "&cUsage: /" + label + " " + (usage == null ? "<" + String.join("|", SUBCOMMANDS) + ">" : usage));
            return true;
        }
        final HologramManager holograms = plugin.holograms();
        if (sub.equals("list")) {
            list(sender, holograms);
            return true;
        }
        final String id = args[1];
        if (!HologramManager.ID.matcher(id).matches()) {
            send(sender, "&cBad id '" + id + "': use 1 to 32 lowercase letters, digits, _ or -.");
            return true;
        }
        // create and move take the sender's position, so only a player can use them.
        final Player player = sender instanceof Player p ? p : null;
        if (player == null && (sub.equals("create") || sub.equals("move"))) {
            send(sender, "&cOnly a player can " + sub + " a countdown: it is placed where they stand.");
            return true;
        }
        if (sub.equals("create")) {
            final Instant end = parseTime(sender, args[2]);
            if (end == null) return true;
            final CountdownHologram holo = holograms.create(id, join(args, 3), end, player.getLocation(), 1f);
            send(sender, "&6[Store] &fCreated countdown &e" + id + " &fat " + place(holo) + " " + ends(holo));
            return true;
        }
        final CountdownHologram holo = holograms.get(id);
        if (holo == null) {
            send(sender, "&cThere is no countdown '" + id + "'. See /" + label + " list.");
            return true;
        }
        switch (sub) {
            case "delete" -> {
                holograms.delete(id);
                send(sender, "&6[Store] &fDeleted countdown &e" + id + " " + ends(holo));
            }
            case "move" -> {
                holograms.move(holo, player.getLocation());
                send(sender, "&6[Store] &fMoved countdown &e" + id + " &fto " + place(holo) + " " + ends(holo));
            }
            case "scale" -> {
                final float scale;
                try {
                    scale = Float.parseFloat(args[2]);
                } catch (NumberFormatException e) {
                    send(sender, "&cBad number '" + args[2] + "': give a scale such as 1.5 ("
                            + CountdownHologram.MIN_SCALE + " to " + CountdownHologram.MAX_SCALE + ").");
                    return true;
                }
                holograms.resize(holo, scale);
                send(sender, "&6[Store] &fCountdown &e" + id + " &fnow has scale " + holo.scale() + " " + ends(holo));
            }
            case "title" -> {
                holo.title(join(args, 2));
                holograms.changed(holo);
                send(sender, "&6[Store] &fCountdown &e" + id + " &fis now titled &r" + holo.title() + " " + ends(holo));
            }
            case "time" -> {
                final Instant end = parseTime(sender, args[2]);
                if (end == null) return true;
                holo.endsAt(end);
                holograms.changed(holo);
                send(sender, "&6[Store] &fNew end time for countdown &e" + id + " " + ends(holo));
            }
            default -> {
                final String value = args[2].toLowerCase(Locale.ROOT);
                if (!value.equals("true") && !value.equals("false")) {
                    send(sender, "&cBad value '" + args[2] + "': use true or false.");
                    return true;
                }
                holo.showOnWeb(value.equals("true"));
                holograms.changed(holo);
                send(sender, "&6[Store] &fCountdown &e" + id + " &fis " + (holo.showOnWeb() ? "now" : "no longer")
                        + " shown on the website " + ends(holo));
            }
        }
        return true;
    }

    private void list(CommandSender sender, HologramManager holograms) {
        final Collection<CountdownHologram> all = holograms.all();
        if (all.isEmpty()) {
            send(sender, "&6[Store] &fNo countdowns yet. Make one with /setholo create <id> <time> <title...>");
            return;
        }
        send(sender, "&6[Store] &fCountdowns (" + all.size() + "):");
        for (CountdownHologram holo : all) {
            send(sender, "&e" + holo.id() + " &7- &r" + holo.title() + " &7at " + place(holo) + " " + ends(holo));
        }
    }

    /** Parses one word of time, or answers with the reason and returns null. */
    private static Instant parseTime(CommandSender sender, String word) {
        final Instant end = DurationParser.parseEnd(word, Instant.now());
        if (end == null) {
            send(sender, "&cBad time '" + word + "': use a duration such as 5d3h or 90m, or a date such as "
                    + "2026-12-24 or 2026-12-24T18:00.");
        }
        return end;
    }

    /** When the countdown ends, for the end of an answer. */
    private static String ends(CountdownHologram holo) {
        final Instant now = Instant.now();
        return holo.isFinished(now) ? "&7(finished)"
                : "&7(ends in " + DurationParser.describe(Duration.between(now, holo.endsAt())) + ")";
    }

    private static String place(CountdownHologram holo) {
        return String.format(Locale.ROOT, "%s %.1f, %.1f, %.1f", holo.world(), holo.x(), holo.y(), holo.z());
    }

    private static String join(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private static void send(CommandSender sender, String text) {
        sender.sendMessage(LEGACY.deserialize(text));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        final List<String> out = new ArrayList<>();
        if (args.length == 1) {
            out.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && SUBCOMMANDS.subList(1, 7).contains(args[0].toLowerCase(Locale.ROOT))) {
            // Every subcommand but create and list names an existing countdown.
            for (CountdownHologram holo : plugin.holograms().all()) out.add(holo.id());
        }
        final String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(s -> !s.startsWith(prefix));
        return out;
    }
}
