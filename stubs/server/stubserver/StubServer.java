package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the neighbourhood REST server the residents' app talks to, which can't be had:
 * the API under /webapi/api/ and the person/installation images (/Aikonweb/GetImagen.aspx) on
 * port 8082, the communiqué documents (/Portalweb/Archivos/DescargarDocumentoToken) on port 8083
 * and the neighbourhood logo (/manager/cuentas/VerImagen) on port 80, all on 127.0.0.1 (stubs/hosts
 * maps the app's host names there). State lives in memory (Store), is changed by the calls
 * (Api) and is seeded again by reset(). Images and documents are made here, not fetched.
 *
 * Tests call start() once and reset() before each test; main() starts it and prints each
 * resident's QR text. The other public methods are test hooks the app never calls.
 */
public final class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<HttpServer> servers = new ArrayList<>();
    private static final Map<String, Object[]> answers = new HashMap<>();
    private static Store store;

    private StubServer() {
    }

    /** Starts listening on 127.0.0.1 ports 8082, 8083 and 80; a second call does nothing. */
    public static synchronized void start() {
        if (store == null) store = new Store();
        if (!servers.isEmpty()) return;
        try {
            HttpServer api = listen(8082);
            api.createContext("/webapi/api/", StubServer::api);
            api.createContext("/Aikonweb/GetImagen.aspx", StubServer::image);
            api.createContext("/portal247", StubServer::portal);
            listen(8083).createContext("/Portalweb/Archivos/DescargarDocumentoToken", StubServer::document);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo abrir el puerto del servidor: " + e.getMessage(), e);
        }
        try {
            // A plain socket server: the logo link carries a raw "TAMAÑO" that HttpServer refuses (400)
            ServerSocket ss = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
            ExecutorService pool = pool(80);
            pool.execute(() -> {
                while (!ss.isClosed()) {
                    try {
                        Socket c = ss.accept();
                        pool.execute(() -> logo(c));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        } catch (IOException e) {
            System.err.println("StubServer: puerto 80 no disponible (" + e.getMessage() + "); sin logo del barrio");
        }
    }

    private static HttpServer listen(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setExecutor(pool(port));
        s.start();
        servers.add(s);
        return s;
    }

    private static ExecutorService pool(int port) {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-" + port);
            t.setDaemon(true);
            return t;
        });
    }

    /** Puts every neighbourhood back to its seed: residents, passwords, lists; all sessions dropped. */
    public static synchronized void reset() {
        store = new Store();
        answers.clear();
    }

    public static void main(String[] args) {
        start();
        synchronized (StubServer.class) {
            System.out.println("StubServer escuchando en 127.0.0.1:8082 (API), :8083 (documentos), :80 (logo)");
            for (Store.Account a : store.accounts.values())
                for (Store.Resident r : a.residents.values())
                    System.out.println("  " + a.name + " - " + r.name + " (" + r.dni + ", clave " + r.password
                            + (r.enabled ? "" : ", no habilitado") + "): QR " + Store.qrText(a, r));
        }
    }

    // ------------------------------------------------------------------ test hooks

    /** Every issued token becomes expired, so the next call answers "Token vencido". */
    public static synchronized void expireTokens() {
        for (Store.Session s : store.sessions.values()) s.expires = 0;
    }

    /**
     * Until reset, the API calls to that path (lower case, as after /webapi/api/, e.g. "reclamos"; "tablas?tabla=AREAS"
     * for the calls whose query has that value too) answer that HTTP status and body (none when null) instead of their
     * own reply; status 0 drops the connection unanswered, as a network failure. Status 200 with no body ends it.
     */
    public static synchronized void answering(String path, int status, String body) {
        if (status == 200 && body == null) answers.remove(path);
        else answers.put(path, new Object[]{status, body});
    }

    /** Enables or disables a resident ("Residente no habilitado para usar app" from the next call). */
    public static synchronized void setResidentEnabled(int cuenta, String dni, boolean enabled) {
        store.accounts.get(cuenta).residents.get(dni).enabled = enabled;
    }

    /** Drops every communiqué of the neighbourhood (an empty COMUNICADOS list). */
    public static synchronized void clearCommuniques(int cuenta) {
        store.accounts.get(cuenta).comms.clear();
    }

    /** The text of the resident's login QR: residente:<dni>;clave:<clave>;cuenta:<id>. */
    public static synchronized String qrText(int cuenta, String dni) {
        Store.Account a = store.accounts.get(cuenta);
        return Store.qrText(a, a.residents.get(dni));
    }

    /** The push token registered by residentepush, null when none or cleared. */
    public static synchronized String pushToken(int cuenta, String dni) {
        return store.accounts.get(cuenta).residents.get(dni).pushToken;
    }

    /** Messages sent: channel (email/sms), to, text. */
    public static List<Map<String, String>> outbox() {
        return recorded("outbox");
    }

    /** Answers to gate calls (Entrada): cuenta, dni, key, valor, fecha, hora. */
    public static List<Map<String, String>> entryAnswers() {
        return recorded("entry");
    }

    /** Panic alerts: cuenta, dni, nombre, fecha, hora, idPanic. */
    public static List<Map<String, String>> panicAlerts() {
        return recorded("panic");
    }

    /** Suggestions: cuenta, dni, nombre, valoracion, sugerencia, app. */
    public static List<Map<String, String>> suggestions() {
        return recorded("suggestion");
    }

    /** New-neighbourhood requests: barrio, nombre, telefono. */
    public static List<Map<String, String>> leads() {
        return recorded("lead");
    }

    private static synchronized List<Map<String, String>> recorded(String kind) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> m : store.recorded.getOrDefault(kind, List.of())) l.add(new HashMap<>(m));
        return l;
    }

    // ------------------------------------------------------------------ HTTP

    private static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/webapi/api/".length()).toLowerCase();
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        JsonObject body = new JsonObject();
        byte[] raw = ex.getRequestBody().readAllBytes();
        try {
            JsonElement e = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8));
            if (e != null && e.isJsonObject()) body = e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // not JSON (e.g. multipart): an empty body, which fails the session check
        }
        Api.Req req = new Api.Req(ex.getRequestMethod().toUpperCase(), path, query(ex), body);
        JsonObject reply;
        synchronized (StubServer.class) {
            Object[] answer = answer(path, req.query);
            if (answer != null) {
                if ((int) answer[0] == 0) {
                    ex.close();
                    return;
                }
                byte[] bytes = answer[1] == null ? new byte[0] : ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                send(ex, (int) answer[0], "application/json; charset=utf-8", bytes);
                return;
            }
            reply = Api.handle(store, req);
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** The answer set by answering() for that path, or for that path with one of the query's values. */
    private static Object[] answer(String path, Map<String, String> q) {
        for (Map.Entry<String, Object[]> e : answers.entrySet()) {
            String[] key = e.getKey().split("[?=]");
            if (key[0].equals(path) && (key.length < 3 || q.entrySet().stream().anyMatch(v ->
                    v.getKey().equalsIgnoreCase(key[1]) && v.getValue().equalsIgnoreCase(key[2]))))
                return e.getValue();
        }
        return null;
    }

    /** First value of each query name; a bare name gives "". */
    private static Map<String, String> query(HttpExchange ex) {
        return query(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String part : q.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = decode(i < 0 ? part : part.substring(0, i)), v = i < 0 ? "" : decode(part.substring(i + 1));
            m.putIfAbsent(k, v);
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The session of a token sent by an image or document link, if it is current and of that account. */
    private static Store.Account sessionAccount(String token, String cuenta) {
        Store.Session s = store.sessions.get(token);
        if (s == null || s.portal || s.expires < System.currentTimeMillis() || !String.valueOf(s.account).equals(cuenta))
            return null;
        return store.accounts.get(s.account);
    }

    private static void image(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String ent = q.getOrDefault("ENTIDAD", ""), clave = q.getOrDefault("CLAVE", "");
        boolean found;
        synchronized (StubServer.class) {
            Store.Account a = sessionAccount(q.getOrDefault("TokenResidentes", ""), q.getOrDefault("Cuenta", ""));
            found = a != null && (ent.equals("PERSONA") ? Api.find(a.persons, "dni", clave) != null || a.residents.containsKey(clave)
                    : ent.equals("INSTALACION") ? Api.find(a.installs, "INS_ID", clave) != null
                    : ent.equals("AUTORIZADO_MOVIMIENTO") && Api.find(a.movs, "AUTM_ID", clave) != null);
        }
        if (!found) send(ex, 404, null, new byte[0]);
        else send(ex, 200, "image/png", png(48, new Color(Math.abs((ent + clave).hashCode()) & 0xFFFFFF)));
    }

    /** GET /manager/cuentas/VerImagen?ENTIDAD=CUENTA&CLAVE=<cuenta>...: the neighbourhood's logo. */
    private static void logo(Socket c) {
        try (c) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine(), h;
            while ((h = in.readLine()) != null && !h.isEmpty()) {
                // headers are not needed
            }
            String[] parts = line == null ? new String[0] : line.split(" ");
            String target = parts.length > 1 ? parts[1] : "";
            int qi = target.indexOf('?');
            Map<String, String> q = query(qi < 0 ? null : target.substring(qi + 1));
            boolean found;
            synchronized (StubServer.class) {
                found = parts[0].equals("GET") && target.startsWith("/manager/cuentas/VerImagen")
                        && "CUENTA".equals(q.get("ENTIDAD")) && store.accounts.containsKey(parseInt(q.getOrDefault("CLAVE", "")));
            }
            byte[] body = found ? png(96, parseInt(q.get("CLAVE")) == 1 ? new Color(0x2E7D32) : new Color(0x1565C0)) : new byte[0];
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + (found ? "200 OK\r\nContent-Type: image/png" : "404 Not Found") + "\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent no request line
        }
    }

    private static void document(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String name = null;
        synchronized (StubServer.class) {
            Store.Account a = sessionAccount(q.getOrDefault("Token", ""), q.getOrDefault("Cuenta", ""));
            if (a != null)
                for (JsonObject c : a.comms)
                    if (c.has("_files"))
                        for (JsonElement f : c.getAsJsonArray("_files"))
                            if (Api.str(f.getAsJsonObject(), "doc_clave").equals(q.get("Id")))
                                name = Api.str(f.getAsJsonObject(), "doc_nombre");
        }
        if (name == null) {
            send(ex, 404, null, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        if (name.toLowerCase().endsWith(".pdf")) send(ex, 200, "application/pdf", pdf(name));
        else send(ex, 200, "text/plain; charset=utf-8", ("Documento " + name + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The page a TokenPC link opens: greets the resident while the portal session is known. */
    private static void portal(HttpExchange ex) throws IOException {
        String t = query(ex).getOrDefault("t", ""), html;
        synchronized (StubServer.class) {
            Store.Session s = store.sessions.get(t);
            html = s != null && s.portal && s.expires >= System.currentTimeMillis()
                    ? "<h1>Acceso 24/7</h1><p>" + store.accounts.get(s.account).name + " - "
                    + store.accounts.get(s.account).residents.get(s.dni).name + "</p>"
                    : "<h1>Acceso 24/7</h1><p>Enlace vencido o no válido</p>";
        }
        send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** A square PNG of one colour. */
    private static byte[] png(int size, Color color) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF whose text is the document's name. */
    private static byte[] pdf(String title) {
        String text = "BT /F1 18 Tf 72 720 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offs = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offs[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offs) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
