package AlneLin;

import java.util.Hashtable;

/**
 * The named items of a context ("_connection", "_query"), layered: a child layer sees its parent's
 * items, and its own items hide them without changing the parent.
 */
public class LanguageService {
    private final LanguageService parent;
    private final Hashtable<String, ItemFields> templates = new Hashtable<String, ItemFields>();

    public LanguageService(LanguageService parent) {
        this.parent = parent;
    }

    /** This layer's item, else the parent layer's, else a new empty item kept in this layer; never null. */
    public ItemFields getTemplate(String name) {
        String key = name.toLowerCase();
        ItemFields item = templates.get(key);
        for (LanguageService layer = parent; item == null && layer != null; layer = layer.parent) {
            item = layer.templates.get(key);
        }
        if (item == null) {
            item = new ItemFields();
            templates.put(key, item);
        }
        return item;
    }

    /** Sets the item of this layer only. */
    public void setTemplate(String name, ItemFields item) {
        templates.put(name.toLowerCase(), item);
    }
}
