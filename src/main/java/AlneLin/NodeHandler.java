package AlneLin;

/**
 * The handler of a script element: writes its output, or does its work, through a ResultWriter.
 */
public interface NodeHandler {
    void write(ResultWriter target) throws SearchException;
}
