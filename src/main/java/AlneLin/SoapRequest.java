package AlneLin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One SOAP 1.1 call: header blocks, operation, body, then an HTTPS POST to the web services URL. A
 * fault, or a failed status of the answer's result, becomes a SearchException whose message is
 * "Error Code: CODE message".
 */
public class SoapRequest {
    private final String url;
    private final String version;
    private final String cookies;
    private final StringBuilder headers = new StringBuilder();
    private String operation = "";
    private String namespace = "";
    private String body = "";
    private String answerCookies = "";

    /** cookies goes out as the Cookie header when it is not empty. */
    public SoapRequest(String url, String version, String cookies) {
        this.url = url;
        this.version = version == null ? "" : version;
        this.cookies = cookies;
    }

    public void addHeader(String xml) {
        headers.append(xml);
    }

    /** The SOAPAction. */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    /** The namespace bound to the prefix platformMsgs. */
    public void setNamespace(String uri) {
        this.namespace = uri;
    }

    public void setBody(String xml) {
        this.body = xml;
    }

    /** The Set-Cookie values (name=value) of the last answer, joined by "; ". */
    public String getCookies() {
        return answerCookies;
    }

    /** Sends the envelope and returns the answer's text. */
    public String send() throws SearchException {
        String v = version;
        String msgs = StringUtils.isEmpty(namespace) ? "urn:messages_" + v + ".platform.webservices.netsuite.com" : namespace;
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:platformMsgs=\"" + msgs + "\""
            + " xmlns:platformCore=\"urn:core_" + v + ".platform.webservices.netsuite.com\""
            + " xmlns:platformCoreTyp=\"urn:types.core_" + v + ".platform.webservices.netsuite.com\""
            + " xmlns:platformCommon=\"urn:common_" + v + ".platform.webservices.netsuite.com\">\r\n"
            + "  <soapenv:Header>" + headers + "</soapenv:Header>\r\n"
            + "  <soapenv:Body>\r\n" + body + "\r\n  </soapenv:Body>\r\n</soapenv:Envelope>";
        return post(envelope);
    }

    private String post(String envelope) throws SearchException {
        int status;
        String answer;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", operation);
            if (!StringUtils.isEmpty(cookies)) {
                conn.setRequestProperty("Cookie", cookies);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(StringUtils.getBytes(envelope));
            }
            status = conn.getResponseCode();
            answer = HttpClient.readAll(status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream());
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                for (int i = 0; "Set-Cookie".equalsIgnoreCase(header.getKey()) && i < header.getValue().size(); i++) {
                    String c = header.getValue().get(i);
                    sb.append(sb.length() > 0 ? "; " : "").append(c.indexOf(';') < 0 ? c : c.substring(0, c.indexOf(';')));
                }
            }
            answerCookies = sb.toString();
        } catch (IOException e) {
            throw new SearchException("HTTP", "Unable to reach " + url + ": " + StringUtils.getMessage(e));
        }
        checkAnswer(answer, status);
        return answer;
    }

    /** Throws for a fault, a failed result status, or an HTTP error without a fault. */
    private void checkAnswer(String answer, int status) throws SearchException {
        Element result = null;
        try {
            Element envelope = XmlRecordParser.parseXml(answer, true).getDocumentElement();
            Element response = first(first(envelope, "Body"), null);
            result = first(response, null);
            if (response != null && response.getLocalName().equals("Fault")) {
                Element detail = first(first(response, "detail"), null);
                String code = text(first(detail, "code"), text(first(response, "faultcode"), ""));
                String message = text(first(detail, "message"), text(first(response, "faultstring"), ""));
                throw new SearchException(code, "Error Code: " + code + " " + message);
            }
        } catch (SearchException e) {
            throw e;
        } catch (Exception e) {
            result = null;
        }
        if (status / 100 != 2) {
            throw new SearchException("HTTP", status + " " + answer);
        }
        Element resultStatus = first(result, "status");
        if (resultStatus != null && "false".equals(resultStatus.getAttribute("isSuccess"))) {
            Element detail = first(resultStatus, "statusDetail");
            String code = text(first(detail, "code"), "");
            throw new SearchException(code, "Error Code: " + code + " " + text(first(detail, "message"), ""));
        }
    }

    /** The first child element with that local name (any, when name is null). */
    private static Element first(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element el, String dflt) {
        return el == null ? dflt : el.getTextContent().trim();
    }

    /**
     * Posts a complete envelope unchanged (SOAPAction of setOperation, Cookie of the constructor) and
     * returns the answer's text; faults and failed statuses throw as for send.
     */
    public String sendEnvelope(String envelope) throws SearchException {
        return post(envelope);
    }
}
