/*
 * Checks script node handlers on XmlNode trees built by hand: rsb:first inside rsb:call writes its
 * own text and then the output of its children, RsbFirstNode rejects wrong placements and
 * attributes, and SetCodeCommand parses name=value lines into items of a ResultWriter. The node
 * helper makes a node with text and attaches it to the parent when one is given.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScriptHandlersTest {
    private static XmlNode node(XmlNode parent, String name, String text) {
        XmlNode n = new XmlNode(name);
        n.value = text;
        // Returns what addChild returns, so later calls can set the child's handler.
        return parent == null ? n : parent.addChild(n);
    }

    @Test
    void firstWritesItsTextThenItsChildren() throws Exception {
        XmlNode call = node(null, "rsb:call", null);
        call.handler = new RsbCallNode(call);
        XmlNode first = node(call, "rsb:first", "head;");
        first.handler = new RsbFirstNode(first);
        // The text children write fixed strings through lambda handlers; the comment child between
        // them has no handler and is expected to add nothing.
        node(first, "text", null).handler = (NodeHandler) t -> t.write("child1;");
        node(first, "comment", "ignored");
        node(first, "text", null).handler = (NodeHandler) t -> t.write("child2");

        ResultWriter out = new ResultWriter();
        out.write("before;");
        ((NodeHandler) call.handler).write(out);
        // After "before;" come the node's own text "head;" and then each child's output in order.
        assertEquals("before;head;child1;child2", out.getText());
    }

    @Test
    void firstRejectsWrongPlacementAndAttributes() {
        XmlNode root = node(null, "rsb:first", null);
        // rsb:first is rejected with no parent, under rsb:script, and under rsb:enum when it has
        // an attribute.
        assertThrows(ParseException.class, () -> new RsbFirstNode(root));
        XmlNode script = node(null, "rsb:script", null);
        assertThrows(ParseException.class, () -> new RsbFirstNode(node(script, "rsb:first", null)));
        XmlNode en = node(null, "rsb:enum", null);
        en.handler = new RsbEnumNode(en);
        XmlNode first = node(en, "rsb:first", null);
        first.attributes.add(new XmlAttribute("x", "1"));
        assertThrows(ParseException.class, () -> new RsbFirstNode(first));
    }

    @Test
    void setCodeSetsEachValueIntoTheItem() throws Exception {
        // Three value forms: a bare value, a double-quoted value with a space, and a
        // triple-single-quoted value over two lines, whose line break is expected back as CRLF.
        XmlNode setm = node(null, "rsb:setm", "\n  name = Acme\n  quoted = \"a b\"\n"
            + "  sql = '''SELECT 1\n  FROM dual'''\n  ");
        // item names the target item, and ns puts "netsuite:" before each name.
        setm.attributes.add(new XmlAttribute("item", "out"));
        setm.attributes.add(new XmlAttribute("ns", "netsuite"));
        ResultWriter out = new ResultWriter();
        new SetCodeCommand(setm).write(out);
        assertEquals("Acme", out.getValue("out", "netsuite:name"));
        assertEquals("a b", out.getValue("out", "netsuite:quoted"));
        assertEquals("SELECT 1\r\n  FROM dual", out.getValue("out", "netsuite:sql"));

        // With no attributes, a dotted name sets the value into the item before the dot, and a
        // plain name goes to the item "".
        XmlNode dotted = node(null, "rsb:setm", "toout.AccountId=7\nplain=8");
        new SetCodeCommand(dotted).write(out);
        assertEquals("7", out.getValue("toout", "AccountId"));
        assertEquals("8", out.getValue("", "plain"));
    }

    @Test
    void setCodeRejectsBadLinesAndAttributes() {
        // A line without "=" and a name with nothing after the dot fail when written; an unknown
        // attribute fails already in the constructor.
        assertThrows(ParseException.class, () -> new SetCodeCommand(node(null, "rsb:setm", "novalue")).write(new ResultWriter()));
        assertThrows(ParseException.class, () -> new SetCodeCommand(node(null, "rsb:setm", "x.=1")).write(new ResultWriter()));
        XmlNode bad = node(null, "rsb:setm", "a=1");
        bad.attributes.add(new XmlAttribute("other", "1"));
        assertThrows(ParseException.class, () -> new SetCodeCommand(bad));
    }
}
