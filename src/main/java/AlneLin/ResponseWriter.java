package AlneLin;

/**
 * Writes the rows of a service request to its response.
 */
public interface ResponseWriter {
    void resolveSchema(ServiceRequest request) throws SearchException;

    void writeEntry(ServiceRequest request, ItemFields record) throws SearchException;

    void finishFeed(ServiceRequest request) throws SearchException;

    void writeError(ServiceRequest request, SearchException error);
}
