// Stand-in for NetSuite's SOAP web service, for tests and the example: the HTTPS server and its operations.
package netsuitestub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static netsuitestub.StandInStore.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.w3c.dom.Element;

/**
 * Stand-in for NetSuite's SOAP web service, for the tests and the README example. An HTTPS server on
 * loopback with a keytool-made certificate for localhost: it serves the WSDL and the XSD set under
 * resources/netsuitestub, and answers the SOAP operations from one in-memory store (records, users,
 * saved searches, deletions), with session cookies that expire after an idle limit.
 */
public class NetsuiteStandIn implements HttpHandler {
    static final String[] OPS = { "login", "logout", "getList", "getAll", "search", "searchMoreWithId", "addList", "updateList",
        "upsertList", "deleteList", "asyncAddList", "asyncUpdateList", "asyncUpsertList", "asyncDeleteList", "checkAsyncStatus",
        "getAsyncResult", "getDeleted", "getServerTime", "getDataCenterUrls", "getSavedSearch", "getCustomizationId" };
    /** Prefix and namespace (file, area) of every schema; the envelope of each answer declares them all. */
    static final String[][] NS = { { "platformCore", "core", "platform" }, { "platformCoreTyp", "types.core", "platform" },
        { "platformMsgs", "messages", "platform" }, { "platformCommon", "common", "platform" },
        { "listRel", "relationships", "lists" }, { "tranSales", "sales", "transactions" }, { "listAcct", "accounting", "lists" },
        { "setupCustom", "customization", "setup" } };
    /** Search kind, the record type it finds and the prefix of its row types. */
    static final String[][] SEARCHES = { { "Customer", "customer", "listRel" }, { "Transaction", "salesOrder", "tranSales" },
        { "Item", "inventoryItem", "listAcct" }, { "CustomRecord", "customRecord", "setupCustom" } };
    private static final String PASS = "standin";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SSLContext ssl;
    private static Path trustStore, pem;

    final StandInStore store = new StandInStore();
    private final HttpsServer server;
    private final long idleMillis;
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Object[]> searches = new HashMap<>(), jobs = new HashMap<>();
    private int counter;
    /** Of the request being answered (one at a time). */
    private String ver, host;
    private int pageSize;
    private boolean bodyOnly;

    private NetsuiteStandIn(int idleSeconds, String seed) throws Exception {
        idleMillis = idleSeconds * 1000L;
        store.load(seed);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "netsuite-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this);
        server.start();
    }

    /** Starts a stand-in with the seed file and a 30-minute idle limit; returns its webservicesurl. */
    public static String start() throws Exception {
        return start(1800);
    }

    /** Starts a stand-in with the seed file; sessions expire after idleSeconds unused. */
    public static String start(int idleSeconds) throws Exception {
        return startServer(idleSeconds, null).getUrl();
    }

    /**
     * Starts a stand-in on a free loopback port and points javax.net.ssl.trustStore at its certificate.
     * seedXml is text in the form of resources/netsuitestub/seed.xml; null loads that file.
     */
    public static synchronized NetsuiteStandIn startServer(int idleSeconds, String seedXml) throws Exception {
        if (ssl == null)
            makeCertificate();
        return new NetsuiteStandIn(idleSeconds, seedXml == null ? resource("seed.xml") : seedXml);
    }

    /** The webservicesurl of this stand-in. */
    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/services/NetSuitePort_2013_1";
    }

    /** Adds the users, records and saved searches of seed text to the store. */
    public synchronized void seed(String seedXml) throws Exception {
        store.load(seedXml);
    }

    public void stop() {
        server.stop(0);
    }

    public static Path getTrustStore() {
        return trustStore;
    }

    /** Starts the stand-in (optional argument: idle limit in seconds) and serves until stopped. */
    public static void main(String[] args) throws Exception {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 1800);
        System.out.println("NetSuite stand-in: " + url);
        System.out.println("trust store (PKCS12, password " + PASS + "): " + trustStore);
        System.out.println("certificate for curl --cacert: " + pem);
        Thread.currentThread().join();
    }

    /** Runs keytool for a self-signed localhost certificate, then trusts it through the system properties. */
    private static void makeCertificate() throws Exception {
        Path dir = Files.createTempDirectory("netsuite-stand-in"), keys = dir.resolve("stand-in.p12");
        trustStore = dir.resolve("truststore.p12");
        pem = dir.resolve("stand-in.pem");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext",
            "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASS,
            "-keypass", PASS).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12"), ts = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASS.toCharArray());
        }
        Certificate cert = ks.getCertificate("stand-in");
        ts.load(null, null);
        ts.setCertificateEntry("stand-in", cert);
        try (OutputStream o = Files.newOutputStream(trustStore)) {
            ts.store(o, PASS.toCharArray());
        }
        Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
            + "\n-----END CERTIFICATE-----\n");
        for (Path f : new Path[] { keys, trustStore, pem, dir })
            f.toFile().deleteOnExit();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    static String resource(String name) throws Exception {
        try (InputStream in = NetsuiteStandIn.class.getResourceAsStream("/netsuitestub/" + name)) {
            return in == null ? null : new String(in.readAllBytes(), UTF_8);
        }
    }

    // ---- HTTP ----

    public void handle(HttpExchange x) {
        String path = x.getRequestURI().getPath(), out;
        int code = 200;
        Matcher m;
        try {
            host = x.getRequestHeaders().getFirst("Host");
            if ((m = Pattern.compile("/wsdl/v(.+)_0/netsuite\\.wsdl").matcher(path)).matches())
                out = wsdl(m.group(1));
            else if ((m = Pattern.compile("/xsd/(\\w+)/v(.+)_0/(\\w+)\\.xsd").matcher(path)).matches()
                && (out = resource("xsd/" + m.group(1) + "/" + m.group(3) + ".xsd")) != null)
                out = out.replace("{ver}", m.group(2));
            else if ((m = Pattern.compile("/services/NetSuitePort_(.+)").matcher(path)).matches() && x.getRequestMethod().equals("POST")) {
                synchronized (this) {
                    ver = m.group(1);
                    try {
                        out = soap(x);
                    } catch (Fault f) {
                        code = 500;
                        out = fault(f);
                    }
                }
            } else {
                code = 404;
                out = "Not found: " + path;
            }
        } catch (Exception e) {
            code = 500;
            out = fault(new Fault("UNEXPECTED_ERROR", String.valueOf(e)));
        }
        try {
            byte[] b = out.getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            // the client went away
        } finally {
            x.close();
        }
    }

    private String wsdl(String v) throws Exception {
        StringBuilder msg = new StringBuilder(), port = new StringBuilder(), bind = new StringBuilder();
        for (String op : OPS) {
            msg.append("<message name=\"" + op + "Request\"><part name=\"parameters\" element=\"platformMsgs:" + op + "\"/></message>"
                + "<message name=\"" + op + "Response\"><part name=\"parameters\" element=\"platformMsgs:" + op + "Response\"/></message>\n");
            port.append("<operation name=\"" + op + "\"><input message=\"tns:" + op + "Request\"/><output message=\"tns:" + op
                + "Response\"/></operation>\n");
            bind.append("<operation name=\"" + op + "\"><soap:operation soapAction=\"" + op + "\"/><input><soap:body use=\"literal\"/>"
                + "</input><output><soap:body use=\"literal\"/></output></operation>\n");
        }
        return resource("netsuite.wsdl").replace("{ver}", v).replace("{host}", host).replace("<!--messages-->", msg)
            .replace("<!--portType-->", port).replace("<!--binding-->", bind);
    }

    private String envelope(String body) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        for (String[] n : NS)
            b.append(" xmlns:" + n[0] + "=\"urn:" + n[1] + "_" + ver + "." + n[2] + ".webservices.netsuite.com\"");
        return b + "><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    /** A SOAP 1.1 fault with the code and message in its detail. */
    private String fault(Fault f) {
        String el = f.code.startsWith("SESSION") ? "invalidSessionFault"
            : f.code.startsWith("INVALID_LOGIN") ? "invalidCredentialsFault" : "unexpectedErrorFault";
        return envelope("<soapenv:Fault><faultcode>soapenv:Server.userException</faultcode><faultstring>" + esc(f.getMessage())
            + "</faultstring><detail><platformFaults:" + el + " xmlns:platformFaults=\"urn:faults_" + ver
            + ".platform.webservices.netsuite.com\"><platformFaults:code>" + f.code + "</platformFaults:code><platformFaults:message>"
            + esc(f.getMessage()) + "</platformFaults:message></platformFaults:" + el + "></detail></soapenv:Fault>");
    }

    private String soap(HttpExchange x) throws Exception {
        Element env = parse(new String(x.getRequestBody().readAllBytes(), UTF_8)), header = kid(env, "Header");
        Element req = kid(kid(env, "Body"), null);
        if (req == null)
            throw new Fault("USER_ERROR", "The request has no operation in its body.");
        String op = ln(req), action = String.valueOf(x.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        if (!Arrays.asList(OPS).contains(op))
            throw new Fault("UNKNOWN_OPERATION", "The operation " + op + " is not supported.");
        if (!action.equals("null") && !action.isEmpty() && !action.equals(op))
            throw new Fault("USER_ERROR", "The SOAPAction " + action + " does not match the operation " + op + ".");
        Element prefs = kid(header, "searchPreferences");
        pageSize = text(kid(prefs, "pageSize")).isEmpty() ? 1000 : Math.max(1, Integer.parseInt(text(kid(prefs, "pageSize"))));
        bodyOnly = !text(kid(prefs, "bodyFieldsOnly")).equalsIgnoreCase("false");
        if (op.equals("login"))
            return envelope(answer(op, login(x, user(kid(req, "passport")))));
        String cookie = "";
        if (kid(header, "passport") != null)
            user(kid(header, "passport"));
        else {
            Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
            cookie = m.find() ? m.group(1) : "";
            Long last = sessions.get(cookie);
            long now = System.currentTimeMillis();
            if (last == null || now - last > idleMillis) {
                sessions.remove(cookie);
                throw new Fault("SESSION_TIMED_OUT", "Your connection has timed out. Please log in again.");
            }
            sessions.put(cookie, now);
        }
        return envelope(answer(op, operation(op, req, cookie)));
    }

    private static String answer(String op, String inner) {
        return "<platformMsgs:" + op + "Response>" + inner + "</platformMsgs:" + op + "Response>";
    }

    private Element user(Element passport) throws Fault {
        String role = attr(kid(passport, "role"), "internalId");
        for (Element u : store.users)
            if (attr(u, "email").equalsIgnoreCase(text(kid(passport, "email"))) && attr(u, "password").equals(text(kid(passport, "password")))
                && attr(u, "account").equalsIgnoreCase(text(kid(passport, "account")))
                && (role.isEmpty() || kids(u, "role").stream().anyMatch(r -> attr(r, "internalId").equals(role))))
                return u;
        throw new Fault("INVALID_LOGIN_CREDENTIALS", "You have entered an invalid email address or password. Please try again.");
    }

    private String login(HttpExchange x, Element u) {
        String id = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        sessions.put(id, System.currentTimeMillis());
        x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id);
        StringBuilder b = new StringBuilder("<platformCore:sessionResponse>" + status(null, null) + "<platformCore:wsRoleList>");
        for (Element r : kids(u, "role"))
            b.append("<platformCore:wsRole><platformCore:role internalId=\"" + esc(attr(r, "internalId")) + "\"><platformCore:name>"
                + esc(attr(r, "name")) + "</platformCore:name></platformCore:role><platformCore:isDefault>"
                + (r == kid(u, "role")) + "</platformCore:isDefault><platformCore:isInactive>false</platformCore:isInactive></platformCore:wsRole>");
        return b + "</platformCore:wsRoleList></platformCore:sessionResponse>";
    }

    // ---- operations ----

    private String operation(String op, Element req, String cookie) throws Exception {
        StringBuilder b = new StringBuilder();
        switch (op) {
            case "logout":
                sessions.remove(cookie);
                return "<platformCore:sessionResponse>" + status(null, null) + "</platformCore:sessionResponse>";
            case "getList":
                for (Element ref : kids(req, "baseRef")) {
                    Element r = store.find(xsi(ref).equals("CustomRecordRef") ? "customRecord" : attr(ref, "type"), attr(ref, "internalId"),
                        attr(ref, "externalId"), attr(ref, "scriptId"));
                    b.append("<platformCore:readResponse>" + (r == null ? status("RCRD_DSNT_EXIST", "That record does not exist.")
                        : status(null, null) + store.recordXml(r, "platformMsgs:record", false)) + "</platformCore:readResponse>");
                }
                return "<platformCore:readResponseList>" + status(null, null) + b + "</platformCore:readResponseList>";
            case "getCustomizationId": {
                String type = attr(kid(req, "customizationType"), "getCustomizationType");
                boolean inactive = Boolean.parseBoolean(text(kid(req, "includeInactives")));
                int n = 0;
                for (Element r : store.records)
                    if (attr(r, "type").equalsIgnoreCase(type) && (inactive || !Boolean.parseBoolean(text(kid(r, "isInactive"))))) {
                        n++;
                        b.append("<platformCore:customizationRef internalId=\"" + attr(r, "internalId") + "\" scriptId=\""
                            + esc(text(kid(r, "scriptId"))) + "\" type=\"" + attr(r, "type") + "\"><platformCore:name>" + esc(nameOf(r))
                            + "</platformCore:name></platformCore:customizationRef>");
                    }
                return "<platformCore:getCustomizationIdResult>" + status(null, null) + "<platformCore:totalRecords>" + n
                    + "</platformCore:totalRecords><platformCore:customizationRefList>" + b
                    + "</platformCore:customizationRefList></platformCore:getCustomizationIdResult>";
            }
            case "getAll": {
                String type = attr(kid(req, "record"), "recordType");
                if (!enumeration("GetAllRecordType").contains(type))
                    return "<platformCore:getAllResult>" + status("INVALID_RCRD_TYPE", "The record type " + type + " cannot be used with getAll.")
                        + "</platformCore:getAllResult>";
                int n = 0;
                for (Element r : store.records)
                    if (attr(r, "type").equals(type)) {
                        n++;
                        b.append(store.recordXml(r, "platformCore:record", false));
                    }
                return "<platformCore:getAllResult>" + status(null, null) + "<platformCore:totalRecords>" + n
                    + "</platformCore:totalRecords><platformCore:recordList>" + b + "</platformCore:recordList></platformCore:getAllResult>";
            }
            case "search":
                return search(kid(req, "searchRecord"));
            case "searchMoreWithId":
                return page(text(kid(req, "searchId")), Integer.parseInt(text(kid(req, "pageIndex"))));
            case "getServerTime":
                return "<platformCore:getServerTimeResult>" + status(null, null) + "<platformCore:serverTime>" + now()
                    + "</platformCore:serverTime></platformCore:getServerTimeResult>";
            case "getDataCenterUrls": {
                String account = text(kid(req, "account"));
                if (store.users.stream().noneMatch(u -> attr(u, "account").equalsIgnoreCase(account)))
                    return "<platformCore:getDataCenterUrlsResult>" + status("INVALID_ACCT", "The account " + account + " is not known.")
                        + "</platformCore:getDataCenterUrlsResult>";
                return "<platformCore:getDataCenterUrlsResult>" + status(null, null) + "<platformCore:dataCenterUrls><platformCore:restDomain>https://"
                    + host + "</platformCore:restDomain><platformCore:webservicesDomain>https://" + host
                    + "</platformCore:webservicesDomain><platformCore:systemDomain>https://" + host
                    + "</platformCore:systemDomain></platformCore:dataCenterUrls></platformCore:getDataCenterUrlsResult>";
            }
            case "getSavedSearch": {
                String type = attr(kid(req, "record"), "searchType");
                int n = 0;
                for (Element s : store.savedSearches)
                    if (attr(s, "searchType").equalsIgnoreCase(type)) {
                        n++;
                        b.append("<platformCore:recordRef internalId=\"" + attr(s, "internalId") + "\" scriptId=\"" + esc(attr(s, "scriptId"))
                            + "\"><platformCore:name>" + esc(attr(s, "name")) + "</platformCore:name></platformCore:recordRef>");
                    }
                return "<platformCore:getSavedSearchResult>" + status(null, null) + "<platformCore:totalRecords>" + n
                    + "</platformCore:totalRecords><platformCore:recordRefList>" + b + "</platformCore:recordRefList></platformCore:getSavedSearchResult>";
            }
            case "getDeleted":
                return getDeleted(kid(req, "getDeletedFilter"), text(kid(req, "pageIndex")));
            case "checkAsyncStatus":
                job(text(kid(req, "jobId")));
                return asyncStatus(text(kid(req, "jobId")), "finished", "100.0");
            case "getAsyncResult": {
                String id = text(kid(req, "jobId"));
                Object[] job = job(id);
                @SuppressWarnings("unchecked")
                List<String> all = (List<String>) job[1];
                int index = text(kid(req, "pageIndex")).isEmpty() ? 1 : Integer.parseInt(text(kid(req, "pageIndex")));
                for (int i = (index - 1) * 1000; i >= 0 && i < Math.min(all.size(), index * 1000); i++)
                    b.append(all.get(i));
                return "<platformMsgs:asyncResult xsi:type=\"platformMsgs:" + job[0] + "Result\"><platformCore:writeResponseList>"
                    + status(null, null) + b + "</platformCore:writeResponseList></platformMsgs:asyncResult>";
            }
            default:
        }
        // the list writes and their async forms
        boolean async = op.startsWith("async");
        String kind = op.replaceFirst("^async", "").replace("List", "").toLowerCase();
        List<String> results = new ArrayList<>();
        for (Element e : kids(req, kind.equals("delete") ? "baseRef" : "record"))
            results.add(store.write(kind, e));
        if (!async)
            return "<platformCore:writeResponseList>" + status(null, null) + String.join("", results) + "</platformCore:writeResponseList>";
        String id = "ASYNCWEBSERVICES_" + ++counter;
        jobs.put(id, new Object[] { op.substring(0, 1).toUpperCase() + op.substring(1), results });
        return asyncStatus(id, "pending", "0.0");
    }

    private Object[] job(String id) throws Fault {
        if (!jobs.containsKey(id))
            throw new Fault("INVALID_JOB_ID", "The job " + id + " is not known.");
        return jobs.get(id);
    }

    private static String asyncStatus(String id, String status, String percent) {
        return "<platformCore:asyncStatusResult><platformCore:jobId>" + esc(id) + "</platformCore:jobId><platformCore:status>" + status
            + "</platformCore:status><platformCore:percentCompleted>" + percent
            + "</platformCore:percentCompleted><platformCore:estRemainingDuration>0.0</platformCore:estRemainingDuration></platformCore:asyncStatusResult>";
    }

    /** The values of an enumeration of the core types schema. */
    private static List<String> enumeration(String name) throws Exception {
        List<String> values = new ArrayList<>();
        for (Element t : kids(parse(resource("xsd/platform/coreTypes.xsd")), "simpleType"))
            if (attr(t, "name").equals(name))
                for (Element e : kids(kid(t, "restriction"), "enumeration"))
                    values.add(attr(e, "value"));
        return values;
    }

    /** Finds the records the criteria select and keeps them under a new search id; answers page 1. */
    private String search(Element sr) throws Exception {
        String type = xsi(sr), kind = type.replaceFirst("Search(Advanced|Basic)?$", "");
        String[] s = Arrays.stream(SEARCHES).filter(x -> x[0].equals(kind)).findFirst().orElse(null);
        if (s == null)
            return "<platformCore:searchResult>" + status("INVALID_SRCH_TYPE", "The search type " + type + " is not supported.")
                + "</platformCore:searchResult>";
        Element crit = type.endsWith("Advanced") ? kid(kid(sr, "criteria"), "basic") : type.endsWith("Search") ? kid(sr, "basic") : sr;
        Element saved = null, cols = kid(kid(sr, "columns"), "basic");
        if (!attr(sr, "savedSearchId").isEmpty() || !attr(sr, "savedSearchScriptId").isEmpty()) {
            for (Element e : store.savedSearches)
                if (attr(e, "internalId").equals(attr(sr, "savedSearchId")) || attr(e, "scriptId").equals(attr(sr, "savedSearchScriptId")))
                    saved = e;
            if (saved == null)
                return "<platformCore:searchResult>" + status("INVALID_SAVED_SRCH", "That saved search does not exist.")
                    + "</platformCore:searchResult>";
        }
        List<String> columns = new ArrayList<>();
        if (saved != null)
            columns.addAll(Arrays.asList(attr(saved, "columns").split("\\s*,\\s*")));
        for (Element c : kids(cols, null))
            if (ln(c).equals("customFieldList"))
                for (Element f : kids(c, null))
                    columns.add(attr(f, "internalId").isEmpty() ? attr(f, "scriptId") : attr(f, "internalId"));
            else
                columns.add(ln(c));
        List<String> items = new ArrayList<>();
        try {
            for (Element r : store.records)
                if (attr(r, "type").equals(s[1]) && store.matches(r, crit) && (saved == null || store.matches(r, kid(saved, "basic"))))
                    items.add(columns.isEmpty() ? store.recordXml(r, "platformCore:record", bodyOnly) : row(r, columns, s));
        } catch (Fault f) {
            return "<platformCore:searchResult>" + status(f.code, f.getMessage()) + "</platformCore:searchResult>";
        }
        String id = "WEBSERVICES_" + ++counter;
        searches.put(id, new Object[] { items, pageSize, columns.isEmpty() ? "recordList" : "searchRowList" });
        return page(id, 1);
    }

    /** One search row with the given columns (field names, or custom field ids). */
    private String row(Element r, List<String> columns, String[] s) {
        StringBuilder b = new StringBuilder("<platformCore:searchRow xsi:type=\"" + s[2] + ":" + s[0] + "SearchRow\"><" + s[2]
            + ":basic xsi:type=\"platformCommon:" + s[0] + "SearchRowBasic\">"), custom = new StringBuilder();
        for (String c : columns) {
            String[] ids = store.customIds(c);
            if (ids == null)
                for (String[] v : store.values(r, c))
                    b.append("<platformCommon:" + c + "><platformCore:searchValue" + (v[1].isEmpty() ? ">" + esc(v[0])
                        : " internalId=\"" + esc(v[1]) + "\">" + (v[3].isEmpty() ? "" : "<platformCore:name>" + esc(v[3]) + "</platformCore:name>"))
                        + "</platformCore:searchValue></platformCommon:" + c + ">");
            else
                for (String[] v : store.values(store.customField(kid(r, "customFieldList"), ids[0], ids[1]), "value"))
                    custom.append("<platformCore:customField internalId=\"" + ids[0] + "\" scriptId=\"" + esc(ids[1]) + "\" xsi:type=\"platformCore:"
                        + (v[1].isEmpty() ? "SearchColumnStringCustomField\"><platformCore:searchValue>" + esc(v[0])
                            : "SearchColumnSelectCustomField\"><platformCore:searchValue internalId=\"" + esc(v[1]) + "\"><platformCore:name>"
                                + esc(v[3]) + "</platformCore:name>")
                        + "</platformCore:searchValue></platformCore:customField>");
        }
        if (custom.length() > 0)
            b.append("<platformCommon:customFieldList>" + custom + "</platformCommon:customFieldList>");
        return b + "</" + s[2] + ":basic></platformCore:searchRow>";
    }

    /** A page of a kept search. */
    @SuppressWarnings("unchecked")
    private String page(String id, int index) {
        Object[] s = searches.get(id);
        if (s == null)
            return "<platformCore:searchResult>" + status("INVALID_SEARCH_MORE", "The search " + id + " is not known.")
                + "</platformCore:searchResult>";
        return paged("searchResult", (List<String>) s[0], (Integer) s[1], index, "<platformCore:searchId>" + id + "</platformCore:searchId>",
            (String) s[2]);
    }

    private static String paged(String tag, List<String> items, int size, int index, String extra, String list) {
        int pages = (items.size() + size - 1) / size;
        if (index < 1 || index > Math.max(1, pages))
            return "<platformCore:" + tag + ">" + status("INVALID_PAGE_INDEX", "The page " + index + " is out of range.")
                + "</platformCore:" + tag + ">";
        return "<platformCore:" + tag + ">" + status(null, null) + "<platformCore:totalRecords>" + items.size()
            + "</platformCore:totalRecords><platformCore:pageSize>" + size + "</platformCore:pageSize><platformCore:totalPages>" + pages
            + "</platformCore:totalPages><platformCore:pageIndex>" + index + "</platformCore:pageIndex>" + extra + "<platformCore:" + list + ">"
            + String.join("", items.subList((index - 1) * size, Math.min(items.size(), index * size))) + "</platformCore:" + list
            + "></platformCore:" + tag + ">";
    }

    private String getDeleted(Element filter, String pageIndex) throws Fault {
        Element date = kid(filter, "deletedDate"), type = kid(filter, "type");
        List<String> items = new ArrayList<>();
        for (String[] d : store.deleted)
            if ((date == null || test(List.<String[]>of(new String[] { d[3], "", "", "" }), date))
                && (type == null || test(List.<String[]>of(new String[] { d[0], "", "", "" }), type)))
                items.add("<platformCore:deletedRecord><platformCore:deletedDate>" + d[3] + "</platformCore:deletedDate><platformCore:record internalId=\""
                    + d[1] + "\" type=\"" + d[0] + "\" xsi:type=\"platformCore:RecordRef\"><platformCore:name>" + esc(d[2])
                    + "</platformCore:name></platformCore:record></platformCore:deletedRecord>");
        return paged("getDeletedResult", items, pageSize, pageIndex.isEmpty() ? 1 : Integer.parseInt(pageIndex), "", "deletedRecordList");
    }
}
