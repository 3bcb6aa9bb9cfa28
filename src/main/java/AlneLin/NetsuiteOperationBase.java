package AlneLin;

/**
 * Runs the operation that the input "operationname" names (see getOperation), with session
 * handling, and pushes every row the operation gives unchanged.
 */
public class NetsuiteOperationBase extends AbstractMetadataHandler implements RecordResultSink, ColumnMetadataSource {

    public void execute(RequestContext2 ctx) throws SearchException {
        initialize(ctx);
        String name = ctx.getInput("operationname");
        RecordResultSink operation = name == null ? null : getOperation(name);
        if (operation == null) {
            throw new InvalidCriteriaException("Unknown operation '" + name + "'.");
        }
        execute(operation, ctx, requestParams, this);
    }

    public void addRecord(ItemFields row) throws SearchException {
        StringUtils.copyInto(row, context.getOutputItem(), false);
        context.pushOutput();
    }
}
