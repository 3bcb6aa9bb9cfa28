package AlneLin;

/**
 * An entry of a feed, kept as an "entry" element.
 */
public class FeedEntry {
    private final XmlElement element = new XmlElement("entry");

    public XmlElement getElement() {
        return element;
    }
}
