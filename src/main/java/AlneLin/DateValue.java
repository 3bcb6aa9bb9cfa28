package AlneLin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A point in time with its zone, parsed from the date texts that reach the engine.
 */
public class DateValue {
    /** Null until filled by parse or StringUtils.parseDate. */
    ZonedDateTime value;

    public DateValue() {
    }

    private DateValue(ZonedDateTime value) {
        this.value = value;
    }

    /**
     * Parses an ISO date, an ISO date-time with optional fraction and zone, "yyyy-MM-dd HH:mm:ss" or
     * "MM/dd/yyyy". Texts without a zone are local time.
     */
    public static DateValue parse(String text) throws SearchException {
        String trimmed = text == null ? "" : text.trim();
        ZoneId local = ZoneId.systemDefault();
        try {
            return new DateValue(OffsetDateTime.parse(trimmed).toZonedDateTime());
        } catch (DateTimeParseException e) {
            // not a date-time with a zone
        }
        try {
            return new DateValue(LocalDateTime.parse(trimmed.replace(' ', 'T')).atZone(local));
        } catch (DateTimeParseException e) {
            // not a local date-time
        }
        try {
            return new DateValue(LocalDate.parse(trimmed).atStartOfDay(local));
        } catch (DateTimeParseException e) {
            // not an ISO date
        }
        try {
            return new DateValue(LocalDate.parse(trimmed, DateTimeFormatter.ofPattern("MM/dd/yyyy")).atStartOfDay(local));
        } catch (DateTimeParseException e) {
            throw new SearchException("InvalidDate", "Unable to parse the date " + text + ".");
        }
    }

    /** The same instant in UTC. */
    public DateValue toUtc() {
        return new DateValue(value.withZoneSameInstant(ZoneOffset.UTC));
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        return value.toInstant().toEpochMilli();
    }

    /** Formats the value in its own zone with a DateTimeFormatter pattern. */
    public String format(String pattern) {
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }
}
