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
        assertEquals("<html><body><table><tr><td>author</td><td>Ann</td></tr><tr><td>title</td><td>Hello</td></tr></table></body></html>",
            f.formatHeader(item, new String[0]) + f.formatItem(item) + f.formatFooter());
    }
}
