// Stand-in server's output: every printed line goes through here, one synchronized writer, flushed per line.
package stubs.paper;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Out {
    static final PrintStream STREAM = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private Out() {}

    public static void line(String text) {
        synchronized (STREAM) {
            for (String l : text.split("\n", -1)) STREAM.println(l);
            STREAM.flush();
        }
    }

    /** A log line: {@code [HH:mm:ss LEVEL] [Plugin] message}; plugin null for the server's own. */
    public static void log(String level, String plugin, String message) {
        log(level, plugin, message, null);
    }

    public static void log(String level, String plugin, String message, Throwable thrown) {
        // Paper's console writes a colon after the bracket, as in [HH:mm:ss LEVEL]: message; this
        // stub writes the line without it.
        StringBuilder sb = new StringBuilder("[").append(LocalTime.now().format(TIME)).append(' ').append(level).append("] ");
        if (plugin != null) sb.append('[').append(plugin).append("] ");
        sb.append(message);
        if (thrown != null) {
            StringWriter sw = new StringWriter();
            thrown.printStackTrace(new PrintWriter(sw));
            sb.append('\n').append(sw.toString().stripTrailing());
        }
        line(sb.toString());
    }

    public static void info(String message) { log("INFO", null, message); }

    public static void severe(String message, Throwable thrown) { log("SEVERE", null, message, thrown); }

    /** A java.util.logging logger printing through {@link #log}. */
    public static Logger logger(String name) {
        Logger logger = new Logger(name, null) {};
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (isLoggable(r)) log(r.getLevel().getName(), name, FORMAT.formatMessage(r), r.getThrown());
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    public static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Plain text with the lines joined by " / ". */
    public static String oneLine(Component c) {
        return String.join(" / ", plain(c).split("\n", -1));
    }

    /** Plain text, then " <url>" for every OPEN_URL click event in the component tree (the link a click opens). */
    public static String withUrls(Component c) {
        StringBuilder sb = new StringBuilder(plain(c));
        List<String> urls = new ArrayList<>();
        collectUrls(c, urls);
        for (String u : urls) sb.append(" <").append(u).append('>');
        return sb.toString();
    }

    private static void collectUrls(Component c, List<String> out) {
        if (c == null) return;
        ClickEvent e = c.clickEvent();
        if (e != null && e.action() == ClickEvent.Action.OPEN_URL && !out.contains(e.value())) out.add(e.value());
        for (Component child : c.children()) collectUrls(child, out);
    }

    /** Every line of text with a prefix. */
    public static void prefixed(String prefix, String text) {
        StringBuilder sb = new StringBuilder();
        for (String l : text.split("\n", -1)) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(prefix).append(l);
        }
        line(sb.toString());
    }
}
