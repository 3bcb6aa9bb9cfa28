/*
 * Checks that a list of feed entries keeps its element's children in step. Adding, inserting,
 * replacing and removing entries changes the children that follow the existing title and link,
 * while addRaw changes only the list.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DomNodeVectorTest {
    /**
     * Lists the element's children, naming a child ej when it is the element of entry j and by its
     * own name otherwise.
     */
    private static String children(XmlElement e, DomNodeVector v) {
        String s = "";
        for (int i = 0; i < e.getChildCount(); i++) {
            String name = e.getChild(i).getName();
            for (int j = 0; j < v.size(); j++) {
                name = ((FeedEntry) v.get(j)).getElement() == e.getChild(i) ? "e" + j : name;
            }
            s += " " + name;
        }
        return s.trim();
    }

    @Test
    void mirrorsEntriesOnTheElement() {
        XmlElement feed = new XmlElement("feed");
        feed.appendChild(new XmlElement("title"));
        feed.appendChild(new XmlElement("link"));
        DomNodeVector v = new DomNodeVector(feed);
        FeedEntry a = new FeedEntry();
        FeedEntry b = new FeedEntry();
        FeedEntry c = new FeedEntry();
        v.add(a);
        v.add(b);
        // Inserting at index 1 gives the order a, c, b, and the children follow that order.
        v.add(1, c);
        assertEquals("title link e0 e1 e2", children(feed, v));
        assertSame(c, v.get(1));
        FeedEntry d = new FeedEntry();
        v.set(0, d);
        assertEquals("title link e0 e1 e2", children(feed, v));
        assertSame(d, v.get(0));
        v.remove(1);
        // Removing index 1 drops c, and removing b by value leaves only d.
        v.remove(b);
        assertEquals("title link e0", children(feed, v));
        v.addRaw(new FeedEntry());
        assertEquals(2, v.size());
        // addRaw grew the list to two entries but added no child, so the element still has three
        // children.
        assertEquals(3, feed.getChildCount());
        v.clear();
        assertEquals("title link", children(feed, v));
        assertTrue(v.isEmpty());
    }
}
