/*
 * Tests XmlResponseBuffer. It checks that the buffer keeps written content and takes the encoding
 * and MIME type from that content. It checks that writing text containing the set error message
 * throws a ResponseException, and that properties are read and set case-insensitively. It also
 * checks which events reach a parent that implements ResponseEventHandler.
 */
package AlneLin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlResponseBufferTest {
    @Test
    void holdsWhatWasWrittenAndThrowsOnTheErrorText(@TempDir Path dir) throws Exception {
        XmlResponseBuffer buf = new XmlResponseBuffer(null, null);
        buf.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>1</a>");
        assertTrue(buf.containsPattern("<a>1</a>"));
        // The encoding is taken from the XML declaration of the written text.
        assertEquals("ISO-8859-1", buf.getEncoding());
        assertEquals("text/xml", buf.getMimeType());

        Path file = dir.resolve("body.json");
        Files.writeString(file, " {\"b\":2}");
        // Writing a file replaces the earlier XML content. A body that starts with a space and
        // then "{" is still typed as JSON.
        buf.writeFile(file.toString());
        assertFalse(buf.containsPattern("<a>"));
        assertEquals("application/json", buf.getMimeType());

        buf.setErrorMessage("Server Error");
        // Because the JSON contains the error text, writing it throws with that text as the
        // message. The next assertion shows the text is kept in the buffer all the same.
        ResponseException e = assertThrows(ResponseException.class, () -> buf.writeJsonText("{\"m\":\"Server Error\"}"));
        assertEquals("Server Error", e.getMessage());
        assertTrue(buf.containsPattern("\"m\""));

        // Once the content type is set to JSON, writing XML text is rejected.
        buf.setJsonContentType(true);
        assertThrows(ResponseException.class, () -> buf.writeXmlText("<x/>"));
    }

    @Test
    void answersItsPropertiesAndRejectsOthers() {
        XmlResponseBuffer buf = new XmlResponseBuffer(null, null);
        assertEquals("false", buf.handleProperty(new PropertyRequest("returnrawstring", null)));
        // Setting a property returns an empty string. The next read returns the new value,
        // whatever the case of the property name.
        assertEquals("", buf.handleProperty(new PropertyRequest("ReturnRawString", "true")));
        assertEquals("true", buf.handleProperty(new PropertyRequest("ReturnRawString", null)));
        buf.handleProperty(new PropertyRequest("AttachedFile", "a.xml"));
        assertEquals("a.xml", buf.handleProperty(new PropertyRequest("attachedfile", null)));
        assertThrows(ResponseException.class, () -> buf.handleProperty(new PropertyRequest("Unknown", null)));
    }

    @Test
    void forwardsEventsToAHandlerParent() {
        List<String> calls = new ArrayList<String>();
        // The proxy records each call on the parent as the method name and its first argument.
        Object parent = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ResponseEventHandler.class},
            (p, m, a) -> calls.add(m.getName() + ":" + a[0]));
        XmlResponseBuffer buf = new XmlResponseBuffer(parent, null);
        buf.reportError(5, "bad");
        buf.reportValue("n", "v");
        // Once an output target is set, reportValue is no longer forwarded, but writeLine still
        // is.
        buf.outputTarget = new Object();
        buf.reportValue("hidden", "v");
        buf.writeLine("l");
        assertEquals(List.of("onError:5", "onValue:n", "onLine:l"), calls);
    }
}
