package AlneLin;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Gives the year of a date. Accepts ISO dates, ISO date-times with or without zone or offset,
 * "yyyy-MM-dd HH:mm:ss", RFC 1123 and "MM/dd/yyyy". Stateless: one instance serves every caller.
 */
public class DatePartFormatter {
    private static final DateTimeFormatter[] FORMATS = {
        DateTimeFormatter.ISO_DATE_TIME,
        DateTimeFormatter.ISO_DATE,
        DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss"),
        DateTimeFormatter.RFC_1123_DATE_TIME,
        DateTimeFormatter.ofPattern("MM/dd/uuuu")
    };

    /** Returns the year of date as integer text; args are not used. */
    public String format(String date, String[] args) throws SearchException {
        if (date != null) {
            for (DateTimeFormatter f : FORMATS) {
                try {
                    TemporalAccessor t = f.parse(date.trim());
                    return Integer.toString(t.get(ChronoField.YEAR));
                } catch (DateTimeParseException e) {
                    // try the next format
                }
            }
        }
        throw new SearchException("YEAR", "Invalid date: \"" + date + "\".");
    }
}
