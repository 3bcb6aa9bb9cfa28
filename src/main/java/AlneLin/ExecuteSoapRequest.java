package AlneLin;

import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts a caller's complete envelope (input SoapRequest) with the SOAPAction SoapAction and the
 * session cookie. The first element at an ExceptionXPath# path throws a SearchException with its
 * text; each element at an EntityXPath# path is pushed as a row (named as XmlRecordParser names
 * them) that also carries the names of the first element at BaseXPath; with neither kind of path,
 * one row responsesoap holds the answer. Paths are absolute, of local names in any case
 * ("/envelope/body/searchresponse/searchresult").
 */
public class ExecuteSoapRequest extends SoapReadRequest {
    public void execute(final RequestContext2 ctx) throws SearchException {
        this.context = ctx;
        requireConnectionProperty("webservicesurl");
        requireInput("SoapRequest", 0);
        requireInput("SoapAction", 0);
        String action = ctx.getInput("SoapAction");
        initRequest();
        soapRequest.setOperation(action);
        String answer = soapRequest.sendEnvelope(ctx.getInput("SoapRequest"));

        Element root = parse(answer).getDocumentElement();
        for (int i = 0; i < ctx.getInputCount("ExceptionXPath"); i++) {
            Element error = find(root, "", path(ctx.getInputAt("ExceptionXPath", i)));
            if (error != null) {
                throw new SearchException(action, "Error Code: " + action + " " + error.getTextContent().trim());
            }
        }
        if (ctx.getInputCount("EntityXPath") == 0) {
            if (ctx.getInputCount("ExceptionXPath") == 0) {
                ctx.setOutput("responsesoap", answer);
                ctx.pushOutput();
            }
            return;
        }
        Vector<ItemFields> bases = new Vector<ItemFields>();
        if (!StringUtils.isEmpty(ctx.getInput("BaseXPath"))) {
            pushRows(new RequestContext2(ctx, null, bases::add), answer, path(ctx.getInput("BaseXPath")));
        }
        final ItemFields base = bases.isEmpty() ? ctx.createItemFields() : bases.elementAt(0);
        String[] entities = new String[ctx.getInputCount("EntityXPath")];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = path(ctx.getInputAt("EntityXPath", i));
        }
        pushRows(new RequestContext2(ctx, null, row -> {
            StringUtils.copyInto(base, ctx.getOutputItem(), false);
            StringUtils.copyInto(row, ctx.getOutputItem(), false);
            ctx.pushOutput();
        }), answer, entities);
    }

    /** The path in lower case without a trailing "/". */
    private static String path(String xpath) {
        return xpath.trim().replaceAll("/+$", "").toLowerCase();
    }

    /** The first element, in document order, whose absolute path of local names is wanted. */
    private static Element find(Element el, String parentPath, String wanted) {
        String path = parentPath + "/" + el.getLocalName().toLowerCase();
        if (path.equals(wanted)) {
            return el;
        }
        if (!wanted.startsWith(path + "/")) {
            return null;
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            Element found = n instanceof Element ? find((Element) n, path, wanted) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
