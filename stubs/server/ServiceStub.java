/*
 * Stand-in for the company's SOAP web service (Service.asmx), written from the calls the app
 * makes. It answers the app's methods from a plain data file (see data.txt) and keeps everything
 * it receives (visits, PV reports, expenses request status) in memory only; the file is never
 * written. It also answers any plain GET with a short text, so it can act as the HTTP proxy the
 * app's connectivity probe goes through.
 *
 * Run: java stubs/server/ServiceStub.java [port] [data file]   (defaults 8089, stubs/server/data.txt)
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceStub {
    /** Field names of a visit, in InsertVisit50 order; also the column order of [visits]. */
    public static final String[] VISIT_FIELDS = {"Rep_Code", "Doctor", "Area", "Line", "Prod1", "Prod2",
            "Prod3", "Prod4", "Lat", "Lng", "DTE", "HR", "MIN", "KIND", "EMP", "VisitFeedback"};
    public static final String[] PV_FIELDS = {"empCode", "productCode", "adverseEffect", "patientName",
            "ageGroupCode", "gender", "doctorName"};
    private static final String ENV_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "
            + "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    private static final String ENV_END = "</soap:Body></soap:Envelope>";
    private static final DateTimeFormatter DTE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /** Expenses request status of one rep. */
    public record Request(String status, int superSign, int managerSign, int areaManagerSign, int purSign) {}

    /** Stored visits (from [visits] and InsertVisit50), each keyed by the VISIT_FIELDS names. */
    public final List<Map<String, String>> visits = new CopyOnWriteArrayList<>();
    /** Received SendReportPV calls, each keyed by the PV_FIELDS names. */
    public final List<Map<String, String>> pvReports = new CopyOnWriteArrayList<>();
    /** Expenses request status by rep code; a rep without an entry has "NoRequest". */
    public final Map<String, Request> requests = new ConcurrentHashMap<>();

    private final Map<String, List<String[]>> data = new LinkedHashMap<>();
    private final ServerSocket server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private Thread acceptor;

    /** Loads the data file and binds 127.0.0.1:port (0 = any free port); I/O errors are unchecked. */
    public ServiceStub(int port, Path dataFile) {
        List<String> lines;
        try {
            lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String section = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                data.computeIfAbsent(section, k -> new ArrayList<>());
            } else if (section != null) {
                String[] cells = line.split(",", -1);
                for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
                data.get(section).add(cells);
            }
        }
        for (String[] r : rows("requests"))
            requests.put(r[0], new Request(r[1], Integer.parseInt(r[2]), Integer.parseInt(r[3]),
                    Integer.parseInt(r[4]), Integer.parseInt(r[5])));
        for (String[] r : rows("visits")) {
            Map<String, String> v = new LinkedHashMap<>();
            for (int i = 0; i < VISIT_FIELDS.length; i++) v.put(VISIT_FIELDS[i], i < r.length ? r[i] : "");
            visits.add(v);
        }
    }

    public void start() {
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    workers.execute(() -> serve(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "ServiceStub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            server.close();
            // The port is free only once the blocked accept has returned.
            if (acceptor != null) acceptor.join();
        } catch (IOException | InterruptedException ignored) {
        }
        workers.shutdownNow();
    }

    public int port() { return server.getLocalPort(); }

    public List<Map<String, String>> visits() { return visits; }

    public List<Map<String, String>> pvReports() { return pvReports; }

    /** The rep's expenses request status ("NoRequest" with zero signatures when none). */
    public Request requestOf(String rep) {
        return requests.getOrDefault(rep, new Request("NoRequest", 0, 0, 0, 0));
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/server/data.txt");
        ServiceStub stub = new ServiceStub(port, file);
        stub.start();
        System.out.println("ServiceStub listening on http://127.0.0.1:" + stub.port() + "/Service.asmx (data " + file + ")");
        Thread.currentThread().join(); // serves until the JVM is stopped (Ctrl-C)
    }

    // ---------------------------------------------------------------- HTTP / SOAP

    // A plain socket server: the JDK's HttpServer refuses a proxy's absolute-form request line
    // without a path ("GET http://www.google.com HTTP/1.1"), which is what the app's probe sends.
    private void serve(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String requestLine = readLine(in);
            int length = 0;
            // Only a Content-Length header sizes the body here, so a chunked request body is read
            // as empty, while an HTTP/1.1 server is required to accept chunked bodies.
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in))
                if (header.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            handle(requestLine.split(" ")[0], in.readNBytes(length), client.getOutputStream());
        } catch (IOException | RuntimeException ignored) {
            // a broken request gets no answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r') line.append((char) b);
        return line.toString();
    }

    private void handle(String httpMethod, byte[] body, OutputStream ex) throws IOException {
        {
            // Every request other than POST gets this fixed text, including a proxy-style GET for
            // another host, which is answered here and never forwarded as a real HTTP proxy would
            // do.
            if (!"POST".equalsIgnoreCase(httpMethod)) {
                send(ex, 200, "text/plain; charset=utf-8", "ServiceStub is up");
                return;
            }
            String method;
            Map<String, String> p = new LinkedHashMap<>();
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
                Element bodyEl = firstChild(doc.getDocumentElement(), "Body");
                Element call = bodyEl == null ? null : firstChild(bodyEl, null);
                if (call == null) throw new IllegalArgumentException("no method in soap:Body");
                method = call.getLocalName();
                for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element e) p.put(e.getLocalName(), e.getTextContent());
            } catch (Exception e) {
                fault(ex, "Bad request: " + e.getMessage());
                return;
            }
            String result;
            try {
                result = dispatch(method, p);
            } catch (Exception e) {
                fault(ex, "Server error in " + method + ": " + e);
                return;
            }
            if (result == null) {
                fault(ex, "Unknown method " + method);
                return;
            }
            send(ex, 200, "text/xml; charset=utf-8", ENV_START + "<" + method + "Response xmlns=\"http://tempuri.org/\"><"
                    + method + "Result>" + xml(result) + "</" + method + "Result></" + method + "Response>" + ENV_END);
        }
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && (localName == null || localName.equals(e.getLocalName()))) return e;
        return null;
    }

    private static void fault(OutputStream ex, String msg) throws IOException {
        send(ex, 500, "text/xml; charset=utf-8", ENV_START + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                + xml(msg) + "</faultstring></soap:Fault>" + ENV_END);
    }

    private static void send(OutputStream ex, int code, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        ex.write(out);
        ex.flush();
    }

    private synchronized String dispatch(String method, Map<String, String> p) throws IOException {
        Function<String, String> a = k -> p.getOrDefault(k, "").trim();
        switch (method) {
            case "CHECK_3G": return "true";
            case "RepVisitLogin": {
                String[] rep = rep(a.apply("UserCode"));
                return compress(rep == null ? "Errorsplit#User not foundsplit#False" : "Passsplit#" + rep[1] + "split#False");
            }
            case "RepSync50": return compress(repSync(a.apply("UserName")));
            case "InsertVisit50": {
                Map<String, String> v = new LinkedHashMap<>();
                for (String f : VISIT_FIELDS) v.put(f, a.apply(f));
                for (Map<String, String> o : visits)
                    if (o.get("Rep_Code").equals(v.get("Rep_Code")) && o.get("Doctor").equals(v.get("Doctor"))
                            && o.get("DTE").equals(v.get("DTE"))) return "Duplicated";
                visits.add(v);
                return "true";
            }
            case "GetVisited1": {
                String rep = a.apply("RepCode"), today = LocalDate.now().format(DTE);
                StringBuilder sb = new StringBuilder();
                for (Map<String, String> v : visits)
                    if (v.get("Rep_Code").equals(rep) && v.get("DTE").equals(today)) {
                        String[] d = doctor(v.get("Doctor"));
                        sb.append(String.join(",", rep, v.get("DTE"), v.get("Doctor"), d == null ? "" : d[1],
                                v.get("Line"), v.get("KIND"), v.get("HR"), v.get("MIN"))).append(';');
                    }
                return sb.length() == 0 ? " No Doctors Visited Today #" : sb + "#";
            }
            case "DeleteVisit": {
                String line = a.apply("line");
                return String.valueOf(visits.removeIf(v -> v.get("Rep_Code").equals(a.apply("RepCode"))
                        && v.get("DTE").equals(a.apply("DTE")) && v.get("Doctor").equals(a.apply("Doctor"))
                        && (line.isEmpty() || v.get("Line").equals(line))));
            }
            case "GetTransitionExpenses": return transitionExpenses(a.apply("repCode"));
            case "SendTransitionExpenses": {
                String rep = a.apply("repCode");
                if (rep(rep) == null) return "false";
                Request old = requestOf(rep);
                requests.put(rep, new Request("PendingRequest", old.superSign(), old.managerSign(),
                        old.areaManagerSign(), old.purSign()));
                return "true";
            }
            case "SyncProducts_AgeGroups": {
                StringBuilder sb = new StringBuilder("{\"Products\":[");
                List<String[]> prods = rows("products"), ages = rows("agegroups");
                for (int i = 0; i < prods.size(); i++)
                    sb.append(i > 0 ? "," : "").append(obj("Code", prods.get(i)[0], "Name", prods.get(i)[1]));
                sb.append("],\"AgeGroups\":[");
                for (int i = 0; i < ages.size(); i++)
                    sb.append(i > 0 ? "," : "").append(obj("Code", ages.get(i)[0], "Name", ages.get(i)[1]));
                return sb.append("]}").toString();
            }
            case "SendReportPV": {
                if (rows("products").stream().noneMatch(r -> r[0].equals(a.apply("productCode")))) return "false";
                Map<String, String> r = new LinkedHashMap<>();
                for (String f : PV_FIELDS) r.put(f, p.getOrDefault(f, ""));
                pvReports.add(r);
                return "true";
            }
            default: return null;
        }
    }

    // ---------------------------------------------------------------- methods' bodies

    private String repSync(String code) {
        String[] rep = rep(code);
        if (rep == null) return "error";
        LocalDate today = LocalDate.now();
        String todayCov = today.getDayOfMonth() + "/" + today.getMonthValue() + "/" + today.getYear();
        List<String[]> docs = new ArrayList<>();
        for (String[] d : rows("doctors")) {
            String[] r = d.clone();
            int count = 0;
            boolean visitedToday = false;
            for (Map<String, String> v : visits) {
                LocalDate dt = date(v.get("DTE"));
                if (!v.get("Doctor").equals(d[0]) || dt == null) continue;
                if (dt.getYear() == today.getYear() && dt.getMonth() == today.getMonth()) count++;
                if (dt.equals(today)) visitedToday = true;
            }
            r[7] = String.valueOf(count);
            r[10] = visitedToday ? todayCov : "1/1/2013";
            docs.add(r);
        }
        return table(List.<String[]>of(new String[]{rep[5]})) + "#" + table(List.<String[]>of(new String[]{rep[6]}))
                + "#" + table(docs) + "#" + table(rows("products")) + "#" + table(rows("managers"))
                + "#" + table(rows("version"));
    }

    private String transitionExpenses(String code) {
        String[] rep = rep(code);
        StringBuilder sb = new StringBuilder("{\"RepInfo\":[");
        if (rep != null) sb.append(obj("REP_NAME", rep[2], "FromArea", rep[3], "Rep_Gov", rep[4]));
        sb.append("],\"TransExpenses\":[");
        LocalDate prev = LocalDate.now().minusMonths(1);
        boolean first = true;
        for (Map<String, String> v : visits) {
            LocalDate dt = date(v.get("DTE"));
            if (rep == null || !v.get("Rep_Code").equals(code) || dt == null
                    || dt.getYear() != prev.getYear() || dt.getMonth() != prev.getMonth()) continue;
            String[] area = rows("areas").stream().filter(r -> r[0].equalsIgnoreCase(v.get("Area")))
                    .findFirst().orElse(new String[]{v.get("Area"), "", "0"});
            sb.append(first ? "" : ",").append("{\"VisitDate\":\"").append(json(v.get("DTE"))).append("\",\"ToArea\":\"")
                    .append(json(v.get("Area"))).append("\",\"VisitGov\":\"").append(json(area[1]))
                    .append("\",\"Distance\":").append(area[2]).append('}');
            first = false;
        }
        Request r = requestOf(code);
        return sb.append("],\"RequestStatus\":[{\"Status\":\"").append(json(r.status())).append("\",\"SUPER_SIGN\":")
                .append(r.superSign()).append(",\"MANAGER_SIGN\":").append(r.managerSign())
                .append(",\"AREA_MANAGER_SIGN\":").append(r.areaManagerSign()).append(",\"PUR_SIGN\":")
                .append(r.purSign()).append("}]}").toString();
    }

    // ---------------------------------------------------------------- helpers

    private List<String[]> rows(String section) { return data.getOrDefault(section, List.of()); }

    private String[] rep(String code) {
        return rows("reps").stream().filter(r -> r[0].equals(code)).findFirst().orElse(null);
    }

    private String[] doctor(String code) {
        return rows("doctors").stream().filter(r -> r[0].equals(code)).findFirst().orElse(null);
    }

    private static LocalDate date(String dte) {
        try { return LocalDate.parse(dte, DTE); } catch (Exception e) { return null; }
    }

    /** Each cell followed by ',' and each row by ';'. */
    private static String table(List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : rows) {
            for (String c : r) sb.append(c).append(',');
            sb.append(';');
        }
        return sb.toString();
    }

    /** Base64 of [4-byte little-endian length of the UTF-8 text] + gzip(UTF-8 text). */
    public static String compress(String text) throws IOException {
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = raw.length;
        out.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(raw); }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            sb.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"").append(json(kv[i + 1])).append('"');
        return sb.append('}').toString();
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
