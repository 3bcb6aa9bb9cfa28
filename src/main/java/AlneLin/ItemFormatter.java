package AlneLin;

/**
 * Formats items as text: a header, one piece per item, a footer.
 */
public interface ItemFormatter {
    String formatHeader(ItemFields fields, String[] viewTypes) throws SearchException;

    String formatItem(ItemFields fields) throws SearchException;

    String formatFooter() throws SearchException;

    String getDescription();
}
