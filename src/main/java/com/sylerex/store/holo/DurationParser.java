package com.sylerex.store.holo;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the end time of a countdown.
 *
 * <p>A relative duration is whitespace-tolerant free text: {@code 5d 3h},
 * {@code 12h30m}, {@code 2 weeks 3 days}, {@code 90s}. Units are
 * {@code s/m/h/d/w/mo/y} and their spelled-out forms. An absolute end date is
 * accepted as {@code yyyy-MM-dd} (local midnight) or
 * {@code yyyy-MM-ddTHH:mm}. The whole string must be consumed — unrecognised
 * text is rejected rather than silently ignored.</p>
 */
public final class DurationParser {

    /** A single {@code <number><unit>} component. */
    private static final Pattern PART = Pattern.compile("(\\d{1,6})\\s*([a-z]+)");

    /**
     * The whole input must be nothing but components and the whitespace between
     * them. This is what makes {@code 5w junk} fail instead of matching {@code 5w}.
     */
    private static final Pattern WHOLE =
            Pattern.compile("(\\s*\\d{1,6}\\s*[a-z]+)+\\s*");

    private DurationParser() {
    }

    /**
     * @return the moment the countdown ends, or {@code null} when the input is
     *         not a recognisable, non-empty, positive duration or date
     */
    public static Instant parseEnd(String input, Instant now) {
        if (input == null || input.isBlank()) return null;
        // Unit names and the date separator are matched in lowercase only, so input is normalised
        // here first.
        final String text = input.trim().toLowerCase(Locale.ROOT);

        // Dates are tried first. An absolute result is returned as is, without being compared to
        // now.
        final Instant absolute = parseAbsolute(text);
        if (absolute != null) return absolute;

        final Duration duration = parseDuration(text);
        if (duration == null || duration.isZero()) return null;
        return now.plus(duration);
    }

    /** Parses free-text relative durations, or {@code null} if not fully understood. */
    static Duration parseDuration(String text) {
        // WHOLE rejects trailing or interleaved junk. PART alone would just skip over it.
        if (!WHOLE.matcher(text).matches()) return null;

        final Matcher m = PART.matcher(text);
        long seconds = 0;
        while (m.find()) {
            final long amount = Long.parseLong(m.group(1));
            final long unit = unitSeconds(m.group(2));
            // An unknown unit word fails the whole input rather than being ignored.
            if (unit < 0) return null;
            seconds += amount * unit;
        }
        // The cap is 315,360,000 seconds. For example, "1w 2d" gives 604,800 + 172,800 = 777,600
        // seconds.
        if (seconds <= 0 || seconds > 10L * 365 * 24 * 3600) return null; // cap at 10y
        return Duration.ofSeconds(seconds);
    }

    private static long unitSeconds(String unit) {
        return switch (unit) {
            case "s", "sec", "secs", "second", "seconds" -> 1;
            case "m", "min", "mins", "minute", "minutes" -> 60;
            case "h", "hr", "hrs", "hour", "hours" -> 3600;
            case "d", "day", "days" -> 86_400;
            case "w", "wk", "wks", "week", "weeks" -> 604_800;
            case "mo", "mon", "month", "months" -> 2_592_000; // 30 days
            case "y", "yr", "yrs", "year", "years" -> 31_536_000; // 365 days
            default -> -1;
        };
    }

    /** Parses an absolute date/time, or {@code null} if the input is not one. */
    private static Instant parseAbsolute(String text) {
        final ZoneId zone = ZoneId.systemDefault();
        try {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return LocalDate.parse(text).atStartOfDay(zone).toInstant();
            }
            if (text.matches("\\d{4}-\\d{2}-\\d{2}t\\d{2}:\\d{2}(:\\d{2})?")) {
                // The input was lowercased earlier, so the 't' separator is turned back into the
                // 'T' that LocalDateTime.parse expects.
                return LocalDateTime.parse(text.toUpperCase(Locale.ROOT))
                        .atZone(zone).toInstant();
            }
        } catch (DateTimeParseException ignored) {
            // Fall through to "unrecognised".
        }
        return null;
    }

    /**
     * A human "how long until then" used for confirmations and error messages.
     */
    public static String describe(Duration remaining) {
        // Negative durations show as zero. Days are left out when there are none; 93,784 seconds
        // gives "1d 2h 3m 4s".
        long s = Math.max(0, remaining.getSeconds());
        final long d = s / 86_400;
        s %= 86_400;
        final long h = s / 3600;
        s %= 3600;
        final long m = s / 60;
        s %= 60;
        return (d > 0 ? d + "d " : "") + h + "h " + m + "m " + s + "s";
    }
}
