// Stand-in for NetSuite's SOAP web service, for tests and the example: the HTTPS server and its operations.
package netsuitestub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static netsuitestub.StandInStore.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Stand-in for NetSuite's SOAP web service: HTTPS on loopback (keytool-made certificate for localhost), the
 * WSDL and XSD set of resources/netsuitestub, the operations answered from one store; sessions expire when idle.
 */
public class NetsuiteStandIn implements HttpHandler {
    static final String[] OPS = { "login", "logout", "getList", "getAll", "search", "searchMoreWithId", "addList", "updateList",
        "upsertList", "deleteList", "asyncAddList", "asyncUpdateList", "asyncUpsertList", "asyncDeleteList", "checkAsyncStatus",
        "getAsyncResult", "getDeleted", "getServerTime", "getDataCenterUrls", "getSavedSearch", "getCustomizationId" };
    /** Prefix, namespace (name, area) and file of every schema; the envelope of each answer declares them all. */
    static final String[][] NS = { { "platformCore", "core", "platform", "core" }, { "platformCoreTyp", "types.core", "platform", "coreTypes" },
        { "platformMsgs", "messages", "platform", "messages" }, { "platformCommon", "common", "platform", "common" },
        { "listRel", "relationships", "lists", "relationships" }, { "tranSales", "sales", "transactions", "sales" },
        { "listAcct", "accounting", "lists", "accounting" }, { "setupCustom", "customization", "setup", "customization" } };
    /** Search kind and the record type it finds. */
    static final String[][] SEARCHES = { { "Customer", "customer" }, { "Transaction", "salesOrder" }, { "Item", "inventoryItem" },
        { "CustomRecord", "customRecord" } };
    private static final String PASS = "standin";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SSLContext ssl;
    private static Path trustStore;

    final StandInStore store = new StandInStore();
    private final HttpsServer server;
    private final long idleMillis;
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Object[]> searches = new HashMap<>(), jobs = new HashMap<>();
    private int counter;
    /** Of the request being answered. */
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

    /** Starts a stand-in with the seed file; sessions expire after idleSeconds unused. Returns its webservicesurl. */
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

    /** Starts the stand-in (optional argument: idle limit in seconds) and serves until stopped. */
    public static void main(String[] args) throws Exception {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 1800);
        System.out.println("NetSuite stand-in: " + url);
        System.out.println("trust store (PKCS12, password " + PASS + "): " + trustStore);
        Thread.currentThread().join();
    }

    /** Runs keytool for a self-signed localhost certificate, then trusts it through the system properties. */
    private static void makeCertificate() throws Exception {
        Path dir = Files.createTempDirectory("netsuite-stand-in"), keys = trustStore = dir.resolve("stand-in.p12");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext",
            "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASS,
            "-keypass", PASS).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASS.toCharArray());
        }
        keys.toFile().deleteOnExit();
        dir.toFile().deleteOnExit();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString()); // a key entry's certificate is trusted
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    static String resource(String name) throws Exception {
        try (InputStream in = NetsuiteStandIn.class.getResourceAsStream("/netsuitestub/" + name)) {
            return in == null ? null : new String(in.readAllBytes(), UTF_8);
        }
    }

    // ---- HTTP ----

    /** Answers one request at a time. */
    public synchronized void handle(HttpExchange x) {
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
                ver = m.group(1);
                try {
                    out = soap(x);
                } catch (Fault f) {
                    code = 500;
                    out = fault(f);
                }
            } else {
                code = 404;
                out = "Not found";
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
        StringBuilder msg = new StringBuilder(), port = new StringBuilder(), bind = new StringBuilder(), imports = new StringBuilder();
        for (String[] n : NS)
            imports.append("\n<xsd:import namespace=\"urn:" + n[1] + "_{ver}." + n[2] + ".webservices.netsuite.com\" schemaLocation=\"https://{host}/xsd/"
                + n[2] + "/v{ver}_0/" + n[3] + ".xsd\"/>");
        for (String op : OPS) {
            msg.append("<message name=\"" + op + "Request\"><part name=\"parameters\" element=\"platformMsgs:" + op + "\"/></message>"
                + "<message name=\"" + op + "Response\"><part name=\"parameters\" element=\"platformMsgs:" + op + "Response\"/></message>\n");
            port.append("<operation name=\"" + op + "\"><input message=\"tns:" + op + "Request\"/><output message=\"tns:" + op
                + "Response\"/></operation>\n");
            bind.append("<operation name=\"" + op + "\"><soap:operation soapAction=\"" + op + "\"/><input><soap:body use=\"literal\"/>"
                + "</input><output><soap:body use=\"literal\"/></output></operation>\n");
        }
        return resource("netsuite.wsdl").replace("<!--imports-->", imports).replace("{ver}", v).replace("{host}", host).replace("<!--messages-->", msg)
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

    /** The answer element; its child is declared in the messages schema, the rest in the core schema. */
    private static String answer(String op, String inner) {
        int e = inner.lastIndexOf("</platformCore:");
        if (inner.startsWith("<platformCore:"))
            inner = "<platformMsgs:" + inner.substring(14, e) + "</platformMsgs:" + inner.substring(e + 15);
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
        StringBuilder b = new StringBuilder();
        for (Element r : kids(u, "role"))
            b.append(c("wsRole", "<platformCore:role internalId=\"" + esc(attr(r, "internalId")) + "\">" + c("name", esc(attr(r, "name")))
                + "</platformCore:role>", c("isDefault", r == kid(u, "role"))));
        return c("sessionResponse", status(null, null), c("wsRoleList", b));
    }

    /** An element of the core namespace around the given parts. */
    static String c(String tag, Object... parts) {
        StringBuilder b = new StringBuilder("<platformCore:" + tag + ">");
        for (Object o : parts)
            b.append(o);
        return b + "</platformCore:" + tag + ">";
    }

    private static String ref(String tag, String id, String scriptId, String name) {
        return "<platformCore:" + tag + " internalId=\"" + id + "\" scriptId=\"" + scriptId + "\">" + c("name", esc(name)) + "</platformCore:" + tag + ">";
    }

    /** A result of the given tag: its status, the total, then the list. */
    private static String result(String tag, int total, String list, CharSequence items) {
        return c(tag, status(null, null), c("totalRecords", total), c(list, items));
    }

    // ---- operations ----

    private String operation(String op, Element req, String cookie) throws Exception {
        StringBuilder b = new StringBuilder();
        int n = 0;
        String type = attr(kid(req, "record"), op.equals("getAll") ? "recordType" : "searchType");
        switch (op) {
            case "logout":
                sessions.remove(cookie);
                return c("sessionResponse", status(null, null));
            case "getList":
                for (Element ref : kids(req, "baseRef")) {
                    Element r = store.find(xsi(ref).equals("CustomRecordRef") ? "customRecord" : attr(ref, "type"), attr(ref, "internalId"),
                        attr(ref, "externalId"), attr(ref, "scriptId"));
                    b.append(c("readResponse", r == null ? status("RCRD_DSNT_EXIST", "That record does not exist.")
                        : status(null, null) + store.recordXml(r, "platformCore:record", false)));
                }
                return c("readResponseList", status(null, null), b);
            case "getCustomizationId":
                type = attr(kid(req, "customizationType"), "getCustomizationType");
                for (Element r : store.records)
                    if (attr(r, "type").equalsIgnoreCase(type)
                        && (Boolean.parseBoolean(text(kid(req, "includeInactives"))) || !Boolean.parseBoolean(text(kid(r, "isInactive"))))) {
                        n++;
                        b.append(ref("customizationRef", attr(r, "internalId"), text(kid(r, "scriptId")) + "\" type=\"" + attr(r, "type"), nameOf(r)));
                    }
                return result("getCustomizationIdResult", n, "customizationRefList", b);
            case "getAll":
                if (!enumeration("GetAllRecordType").contains(type))
                    return c("getAllResult", status("INVALID_RCRD_TYPE", "The record type " + type + " cannot be used with getAll."));
                for (Element r : store.records)
                    if (attr(r, "type").equals(type)) {
                        n++;
                        b.append(store.recordXml(r, "platformCore:record", false));
                    }
                return result("getAllResult", n, "recordList", b);
            case "getSavedSearch":
                for (Element s : store.savedSearches)
                    if (attr(s, "searchType").equalsIgnoreCase(type)) {
                        n++;
                        b.append(ref("recordRef", attr(s, "internalId"), attr(s, "scriptId"), attr(s, "name")));
                    }
                return result("getSavedSearchResult", n, "recordRefList", b);
            case "search":
                return search(kid(req, "searchRecord"));
            case "searchMoreWithId":
                return page(text(kid(req, "searchId")), Integer.parseInt(text(kid(req, "pageIndex"))));
            case "getServerTime":
                return c("getServerTimeResult", status(null, null), c("serverTime", now()));
            case "getDataCenterUrls":
                String account = text(kid(req, "account")), url = "https://" + host;
                if (store.users.stream().noneMatch(u -> attr(u, "account").equalsIgnoreCase(account)))
                    return c("getDataCenterUrlsResult", status("INVALID_ACCT", "The account " + account + " is not known."));
                return c("getDataCenterUrlsResult", status(null, null),
                    c("dataCenterUrls", c("restDomain", url), c("webservicesDomain", url), c("systemDomain", url)));
            case "getDeleted":
                return getDeleted(kid(req, "getDeletedFilter"), text(kid(req, "pageIndex")));
            case "checkAsyncStatus":
                job(text(kid(req, "jobId")));
                // Any known job reports finished at 100 percent, since its writes ran when it was
                // submitted. NetSuite reports the job's actual progress, which may still be
                // pending or processing.
                return asyncStatus(text(kid(req, "jobId")), "finished", "100.0");
            case "getAsyncResult":
                Object[] job = job(text(kid(req, "jobId")));
                List<?> all = (List<?>) job[1];
                int index = text(kid(req, "pageIndex")).isEmpty() ? 1 : Integer.parseInt(text(kid(req, "pageIndex")));
                for (int i = (index - 1) * 1000; i >= 0 && i < Math.min(all.size(), index * 1000); i++)
                    b.append(all.get(i));
                return "<platformMsgs:asyncResult xsi:type=\"platformMsgs:" + job[0] + "Result\"><platformMsgs:writeResponseList>" + status(null, null) + b
                    + "</platformMsgs:writeResponseList></platformMsgs:asyncResult>";
            default:
        }
        // the list writes and their async forms, which run at once and keep their results under a job id
        String kind = op.replaceFirst("^async", "").replace("List", "").toLowerCase();
        List<String> results = new ArrayList<>();
        for (Element e : kids(req, kind.equals("delete") ? "baseRef" : "record"))
            results.add(store.write(kind, e));
        if (!op.startsWith("async"))
            return c("writeResponseList", status(null, null), String.join("", results));
        String id = "ASYNCWEBSERVICES_" + ++counter;
        jobs.put(id, new Object[] { "A" + op.substring(1), results });
        // The job is reported as pending even though its results are already stored; a first
        // checkAsyncStatus call then gives finished.
        return asyncStatus(id, "pending", "0.0");
    }

    private Object[] job(String id) throws Fault {
        if (!jobs.containsKey(id))
            throw new Fault("INVALID_JOB_ID", "The job " + id + " is not known.");
        return jobs.get(id);
    }

    private static String asyncStatus(String id, String status, String percent) {
        return c("asyncStatusResult", c("jobId", esc(id)), c("status", status), c("percentCompleted", percent), c("estRemainingDuration", "0.0"));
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

    /** Finds the records the criteria (and a saved search) select, keeps them under a new search id, answers page 1. */
    private String search(Element sr) throws Exception {
        String type = xsi(sr), kind = type.replaceFirst("Search(Advanced|Basic)?$", "");
        String[] s = Arrays.stream(SEARCHES).filter(x -> x[0].equals(kind)).findFirst().orElse(null);
        if (s == null)
            return c("searchResult", status("INVALID_SRCH_TYPE", "The search type " + type + " is not supported."));
        Element crit = type.endsWith("Advanced") ? kid(kid(sr, "criteria"), "basic") : type.endsWith("Search") ? kid(sr, "basic") : sr;
        Element saved = null;
        if (!(attr(sr, "savedSearchId") + attr(sr, "savedSearchScriptId")).isEmpty()) {
            for (Element e : store.savedSearches)
                if (attr(e, "internalId").equals(attr(sr, "savedSearchId")) || attr(e, "scriptId").equals(attr(sr, "savedSearchScriptId")))
                    saved = e;
            if (saved == null)
                return c("searchResult", status("INVALID_SAVED_SRCH", "That saved search does not exist."));
        }
        List<String> columns = new ArrayList<>(), items = new ArrayList<>();
        if (saved != null)
            columns.addAll(Arrays.asList(attr(saved, "columns").split("\\s*,\\s*")));
        for (Element col : kids(kid(kid(sr, "columns"), "basic"), null))
            if (ln(col).equals("customFieldList"))
                for (Element f : kids(col, null))
                    columns.add(attr(f, "internalId").isEmpty() ? attr(f, "scriptId") : attr(f, "internalId"));
            else
                columns.add(ln(col));
        columns.sort(String.CASE_INSENSITIVE_ORDER); // the order of the row types' fields
        try {
            for (Element r : store.records)
                if (attr(r, "type").equals(s[1]) && store.matches(r, crit) && (saved == null || store.matches(r, kid(saved, "basic"))))
                    items.add(columns.isEmpty() ? store.recordXml(r, "platformCore:record", bodyOnly) : row(r, columns, s));
        } catch (Fault f) {
            return c("searchResult", status(f.code, f.getMessage()));
        }
        String id = "WEBSERVICES_" + ++counter;
        searches.put(id, new Object[] { items, pageSize, columns.isEmpty() ? "recordList" : "searchRowList" });
        return page(id, 1);
    }

    /** One search row with the given columns (field names, or custom field ids). */
    private String row(Element r, List<String> columns, String[] s) {
        String p = type(s[1])[1];
        StringBuilder b = new StringBuilder("<platformCore:searchRow xsi:type=\"" + p + ":" + s[0] + "SearchRow\"><" + p
            + ":basic xsi:type=\"platformCommon:" + s[0] + "SearchRowBasic\">"), custom = new StringBuilder();
        for (String col : columns) {
            String[] ids = store.customIds(col);
            for (String[] v : ids == null ? store.values(r, col) : store.values(store.customField(kid(r, "customFieldList"), ids[0], ids[1]), "value")) {
                String value = "<platformCore:searchValue" + (v[1].isEmpty() ? ">" + esc(v[0]) : " internalId=\"" + esc(v[1]) + "\">"
                    + (v[3].isEmpty() ? "" : c("name", esc(v[3])))) + "</platformCore:searchValue>";
                if (ids == null)
                    b.append("<platformCommon:" + col + ">" + value + "</platformCommon:" + col + ">");
                else
                    custom.append("<platformCore:customField internalId=\"" + ids[0] + "\" scriptId=\"" + esc(ids[1]) + "\" xsi:type=\"platformCore:SearchColumn"
                        + (v[1].isEmpty() ? "String" : "Select") + "CustomField\">" + value + "</platformCore:customField>");
            }
        }
        if (custom.length() > 0)
            b.append("<platformCommon:customFieldList>" + custom + "</platformCommon:customFieldList>");
        return b + "</" + p + ":basic></platformCore:searchRow>";
    }

    /** A page of a kept search. */
    @SuppressWarnings("unchecked")
    private String page(String id, int index) {
        Object[] s = searches.get(id);
        if (s == null)
            return c("searchResult", status("INVALID_SEARCH_MORE", "The search " + id + " is not known."));
        return paged("searchResult", (List<String>) s[0], (Integer) s[1], index, c("searchId", id), (String) s[2]);
    }

    private static String paged(String tag, List<String> items, int size, int index, String extra, String list) {
        int pages = (items.size() + size - 1) / size;
        if (index < 1 || index > Math.max(1, pages))
            return c(tag, status("INVALID_PAGE_INDEX", "The page " + index + " is out of range."));
        return c(tag, status(null, null), c("totalRecords", items.size()), c("pageSize", size), c("totalPages", pages), c("pageIndex", index),
            extra, c(list, String.join("", items.subList((index - 1) * size, Math.min(items.size(), index * size)))));
    }

    private String getDeleted(Element filter, String pageIndex) throws Fault {
        Element date = kid(filter, "deletedDate"), type = kid(filter, "type"), scriptId = kid(filter, "scriptId");
        List<String> items = new ArrayList<>();
        for (String[] d : store.deleted)
            if ((date == null || test(List.<String[]>of(new String[] { d[3], "", "", "" }), date))
                && (type == null || test(List.<String[]>of(new String[] { d[0], "", "", "" }), type))
                && (scriptId == null || test(List.<String[]>of(new String[] { d[4], "", "", "" }), scriptId)))
                items.add(c("deletedRecord", c("deletedDate", d[3]), "<platformCore:record internalId=\"" + d[1] + "\" type=\"" + d[0]
                    + "\" xsi:type=\"platformCore:RecordRef\">" + c("name", esc(d[2])) + "</platformCore:record>"));
        return paged("getDeletedResult", items, pageSize, pageIndex.isEmpty() ? 1 : Integer.parseInt(pageIndex), "", "deletedRecordList");
    }
}
