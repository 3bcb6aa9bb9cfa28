/*
 * Tests the template functions and formatters: each valid input gives the expected text. Each
 * invalid input throws a SearchException whose code names the function.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TemplateFunctionsTest {
    /**
     * Runs e, requires it to throw a SearchException and returns that exception's code, so each
     * failing case becomes a single assertEquals on the expected code.
     */
    private static String code(Executable e) {
        return assertThrows(SearchException.class, e::run).getCode();
    }

    /**
     * A local interface whose run may throw checked exceptions; e::run adapts it to JUnit's own
     * Executable inside code.
     */
    interface Executable {
        void run() throws Exception;
    }

    @Test
    void functionsEvaluateAndRejectBadArguments() throws Exception {
        assertEquals("3.0", new Log10Function().evaluate(new String[] {"1000"}));
        assertEquals("LOG10", code(() -> new Log10Function().evaluate(new String[] {"abc"})));
        assertEquals("LOG10", code(() -> new Log10Function().evaluate(new String[0])));

        assertEquals("ababab", new ReplicateFunction().evaluate(new String[] {"ab", "3"}));
        // A count of zero gives null rather than an empty string.
        assertNull(new ReplicateFunction().evaluate(new String[] {"ab", "0"}));
        assertEquals("replicate", code(() -> new ReplicateFunction().evaluate(new String[] {"ab", "x"})));
        assertEquals("replicate", code(() -> new ReplicateFunction().evaluate(new String[] {"ab"})));

        YearFunction year = new YearFunction();
        assertEquals("2021", year.evaluate(new String[] {"2021-03-04"}));
        assertEquals("2019", year.evaluate(new String[] {"2019-12-31T23:30:00-05:00"}));
        assertEquals("2017", year.evaluate(new String[] {"2017-01-02 03:04:05"}));
        assertEquals("2008", year.evaluate(new String[] {"Tue, 3 Jun 2008 11:05:30 GMT"}));
        assertEquals("1999", year.evaluate(new String[] {"12/31/1999"}));
        // The day.month.year form with dots is not accepted, unlike the ISO, RFC 1123 and slash
        // forms above it.
        assertEquals("YEAR", code(() -> year.evaluate(new String[] {"31.12.1999"})));
        assertEquals("YEAR", code(() -> year.evaluate(new String[0])));
    }

    @Test
    void formattersGiveTheirMarkup() throws Exception {
        assertEquals("4", new SqrtFunction().format(new String[] {"16"}, null));
        // With no parameter array the percentage keeps two decimals: 0.1234 becomes 12.34%.
        assertEquals("12.34%", new PercentFormatter().format(new String[] {"0.1234"}, null));
        // The parameter "0" asks for no decimals, so 0.5 becomes 50%.
        assertEquals("50%", new PercentFormatter().format(new String[] {"0.5"}, new String[] {"0"}));
        // The & in the URL is escaped inside the href, and the < in the text is escaped in the
        // link body.
        assertEquals("<a href=\"http://x/?a=1&amp;b=2\">a&lt;b</a>",
            new LinkFunction().format(new String[] {"a<b"}, new String[] {"http://x/?a=1&b=2"}));
        assertEquals("<img src='http://chart.apis.google.com/chart?chs=300x125&cht=gom&chd=t:70&chl=Fast+car'>",
            new GoogleMeterFormatter().googleMeter(new String[] {"70"}, new String[] {"Fast car", "300"}));
    }

    @Test
    void formatterErrorsCarryTheFormatterName() {
        // A link with no parameter array fails with the formatter's name as the code and a
        // readable message.
        SearchException e = assertThrows(SearchException.class, () -> new LinkFunction().format(new String[] {"v"}, null));
        assertEquals("link", e.getCode());
        assertEquals("You must set one parameter.", e.getMessage());
        assertEquals("sqrt", code(() -> new SqrtFunction().format(new String[] {"1", "2"}, null)));
        assertEquals("percent", code(() -> new PercentFormatter().format(new String[] {null}, null)));
    }
}
