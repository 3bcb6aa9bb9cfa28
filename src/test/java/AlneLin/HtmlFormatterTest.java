/*
 * Checks that the formatter renders an item as an HTML table with one row per field name and
 * escapes markup in values. Header, item and footer come from separate calls whose outputs join
 * into one page.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HtmlFormatterTest {
    @Test
    void formatsAnItemAsATable() throws Exception {
        ItemFields item = new ItemFields();
        item.setValue("title", "Hello");
        item.setValue("author#", "Ann");
        item.setValue("author#", "Bob");
        HtmlFormatter f = new HtmlFormatter();
        // author comes before title although it was set after it, and only its first value, Ann,
        // is shown.
        assertEquals("<html><body><table><tr><td>author</td><td>Ann</td></tr><tr><td>title</td><td>Hello</td></tr></table></body></html>",
            f.formatHeader(item, new String[0]) + f.formatItem(item) + f.formatFooter());
        ItemFields markup = new ItemFields();
        markup.setValue("note", "<script>x</script> & co");
        // Values are escaped for <, > and &, and formatItem alone gives just the table.
        assertEquals("<table><tr><td>note</td><td>&lt;script&gt;x&lt;/script&gt; &amp; co</td></tr></table>", f.formatItem(markup));
    }
}
