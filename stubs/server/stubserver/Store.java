/*
 * Builds two neighbourhood accounts in the constructor: account 1 gets residents, properties,
 * tickets, reservations, communiqués, notifications, gate movements and cases, and account 2 gets
 * a smaller set with two menu entries turned off. Every seeded or added row draws its id from one
 * shared counter through nextId(), so ids stay unique across all accounts and begin at 101. Login
 * sessions and the calls noted by record() sit in maps beside the accounts. The static helpers
 * parse the app's date and time strings, leniently, into java.time values or null, and derive each
 * resident's QR clave from a SHA-256 hash of account, DNI and password.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the residents' REST server (see StubServer): the in-memory state of
 * every neighbourhood and the seed data that reset() puts back. Rows the app reads are kept as
 * JSON objects under the app's own keys; keys starting with "_" are internal and never sent.
 */
final class Store {
    static final ZoneOffset TZ = ZoneOffset.ofHours(-3);
    static final String BASE = "http://www.server.example:8082";
    static final String LOGO = "http://www.logos-barrio.example/manager/cuentas/VerImagen?ENTIDAD=CUENTA&CLAVE=%d&TAMAÑO=L&ORDEN=LogoAppRes";
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final long TOKEN_TTL_MS = 60 * 60 * 1000L;

    static final class Resident {
        int account;
        String cliente, dni, name, password, email, phone, pushToken, tipoApp, pin;
        boolean enabled = true;
        final List<String> props = new ArrayList<>();
    }

    static final class Session {
        String token, dni;
        int account;
        long expires;
        boolean portal;
    }

    static final class Account {
        int id, pinPosts;
        String name, base = BASE;
        final List<String[]> menu = new ArrayList<>(); // codigo, nombre, habilitado
        final Map<String, Resident> residents = new LinkedHashMap<>();
        final Map<String, JsonObject> props = new LinkedHashMap<>();
        final List<JsonObject> areas = new ArrayList<>(), claimTypes = new ArrayList<>(), installs = new ArrayList<>(),
                tipoAut = new ArrayList<>(), typeNotif = new ArrayList<>(), persons = new ArrayList<>(),
                tickets = new ArrayList<>(), claims = new ArrayList<>(), resvs = new ArrayList<>(),
                comms = new ArrayList<>(), notifs = new ArrayList<>(), settings = new ArrayList<>(),
                movs = new ArrayList<>(), cases = new ArrayList<>(), comments = new ArrayList<>();
        final Map<String, Set<String>> frequent = new HashMap<>();
    }

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, List<Map<String, String>>> recorded = new HashMap<>();
    private int seq = 100;

    String nextId() {
        return String.valueOf(++seq);
    }

    void record(String kind, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        recorded.computeIfAbsent(kind, k -> new ArrayList<>()).add(m);
    }

    /** The "clave" printed in a resident's QR: derived from the current password, so it changes with it. */
    static String clave(Account a, Resident r) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest((a.id + "|" + r.dni + "|" + r.password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("K");
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A password matches when it is the plain one or the current clave (QR and encrypted mode). */
    static boolean matches(Account a, Resident r, String pw) {
        return pw != null && !pw.isEmpty() && (pw.equals(r.password) || pw.equals(clave(a, r)));
    }

    static String qrText(Account a, Resident r) {
        return "residente:" + r.dni + ";clave:" + clave(a, r) + ";cuenta:" + a.id;
    }

    static JsonObject row(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static long ms(LocalDateTime t) {
        return t.toInstant(TZ).toEpochMilli();
    }

    // ------------------------------------------------------------------ seed

    Store() {
        LocalDate today = LocalDate.now(TZ);
        Account a = account(1, "Barrio Los Robles", 1);
        Resident juan = resident(a, "1001", "30111222", "Juan Pérez", "clave123", "A-12", "B-03");
        juan.email = "juan.perez@example.com";
        juan.phone = "+54 351 456 7890";
        resident(a, "1002", "28999777", "María Gómez", "maria456", "C-07");
        resident(a, "1003", "27000111", "Pedro Ruiz", "pedro789", "D-01").enabled = false;
        resident(a, "1004", "35222333", "Lucía Pérez", "lucia321", "A-12");
        prop(a, "A-12", "Juan Pérez");
        prop(a, "B-03", "Juan Pérez");
        prop(a, "C-07", "María Gómez");
        prop(a, "D-01", "Pedro Ruiz");
        person(a, "20333444", "ANA LOPEZ", "ana@example.com");
        person(a, "23555666", "CARLOS DIAZ", null);
        a.frequent.computeIfAbsent("A-12", k -> new LinkedHashSet<>()).add("20333444");

        // Authorisation ticket, claim and reservations of A-12
        a.tickets.add(row("id", nextId(), "personName", "ANA LOPEZ", "date", DMY.format(today.plusDays(1)), "time", "18:00",
                "reason", "Visita familiar", "token", "482913", "_prop", "A-12", "_dni", "20333444", "_ms", ms(today.plusDays(1).atTime(18, 0))));
        a.claims.add(row("RE_ID", nextId(), "MRE_CODIGO", "1", "MRE_DESCRI", "Luminaria rota", "RE_FECHA", DMY.format(today.minusDays(3)),
                "ARE_CODIGO", "2", "ARE_DESCRI", "Mantenimiento", "RES_CODIGO", "30111222",
                "RE_OBSERVACION", "Luminaria apagada frente al lote", "_prop", "A-12"));
        reservation(a, "A-12", "1001", a.installs.get(0), today.plusDays(7).atTime(20, 0), 3, "C", "Cumpleaños");
        reservation(a, "A-12", "1001", a.installs.get(1), today.plusDays(2).atTime(10, 0), 1, "P", "Partido de dobles");

        // Communiqués: one without and one with a document
        a.comms.add(row("COM_ID", nextId(), "COM_DESCRIPCION", "Corte de agua programado", "COM_FECHA", DMY.format(today.minusDays(2)),
                "COM_HORA", "09:30", "COM_CONTENIDO", "<p>El jueves se corta el agua de 9 a 13 hs por obras en la red.</p>", "DOC_CANT", "0"));
        JsonObject reg = row("COM_ID", nextId(), "COM_DESCRIPCION", "Nuevo reglamento interno", "COM_FECHA", DMY.format(today.minusDays(1)),
                "COM_HORA", "18:00", "COM_CONTENIDO", "<h3>Reglamento</h3><p>Se adjunta el nuevo reglamento interno del barrio.</p>", "DOC_CANT", "1");
        reg.add("_files", new com.google.gson.JsonArray());
        reg.getAsJsonArray("_files").add(row("doc_clave", "501", "doc_nombre", "Reglamento.pdf"));
        a.comms.add(reg);

        // Notifications of Juan: informative, a call from the gate, a confirmed reservation
        LocalDateTime now = LocalDateTime.now(TZ).withSecond(0).withNano(0);
        notif(a, "30111222", "I", "Corte de agua", "El jueves se corta el agua de 9 a 13 hs.", now.minusDays(2));
        notif(a, "30111222", "L", "Aceptar/Rechazar Ingreso", "1;1;1;30111222;ANA LOPEZ;20333444;" + DMY.format(now.minusHours(1))
                + ";" + HM.format(now.minusHours(1)) + ";Guardia principal;Visita", now.minusHours(1));
        notif(a, "30111222", "RA", "Reserva confirmada", "Su reserva del Salón de usos múltiples fue confirmada.", now.minusMinutes(30));
        notif(a, "28999777", "E", "Error de lectura", "No se pudo leer el código de acceso en la barrera.", now.minusDays(1));
        a.settings.add(row("NRA_ID", 1, "RES_CODIGO", 30111222, "TNO_CODIGO", 3, "NRA_VALOR", "N"));

        // Gate movements of today (and yesterday) for A-12 and C-07
        movement(a, "A-12", "I", "20333444", "ANA LOPEZ", "1", "Visita", juan, today.atTime(9, 15));
        movement(a, "A-12", "E", "20333444", "ANA LOPEZ", "1", "Visita", juan, today.atTime(11, 40));
        movement(a, "A-12", "I", "23555666", "CARLOS DIAZ", "2", "Proveedor", juan, today.minusDays(1).atTime(16, 40));
        movement(a, "C-07", "I", "23555666", "CARLOS DIAZ", "3", "Servicio doméstico", a.residents.get("28999777"), today.atTime(8, 0));

        // Cases of A-12: one active with two comments, one terminated
        String c1 = caseRow(a, "A-12", "Pérdida de agua en vereda", "Hay una pérdida de agua frente al lote.", "A", now.minusDays(5), "Juan Pérez");
        comment(a, c1, now.minusDays(4), "Recibimos su consulta, mañana pasa el plomero.", "12", "Administración");
        comment(a, c1, now.minusDays(3), "Gracias, quedo atento.", "9999", "Juan Pérez");
        caseRow(a, "A-12", "Portón trabado", "El portón de la entrada sur no abre.", "T", now.minusDays(10), "Juan Pérez");

        Account b = account(2, "Barrio El Lago", 0);
        for (String[] m : b.menu) if (m[0].equals("APP_RES_BOTONALERTA") || m[0].equals("APP_RES_ACCESORAPIDO")) m[2] = "N";
        resident(b, "2001", "33444555", "Roberto Sosa", "lago123", "L-01");
        prop(b, "L-01", "Roberto Sosa");
        person(b, "25111222", "JORGE PAZ", "jorge@example.com");
        b.comms.add(row("COM_ID", nextId(), "COM_DESCRIPCION", "Asamblea anual", "COM_FECHA", DMY.format(today.minusDays(4)),
                "COM_HORA", "20:00", "COM_CONTENIDO", "<p>La asamblea anual es el sábado a las 18 hs en el club house.</p>", "DOC_CANT", "0"));
    }

    private Account account(int id, String name, int pinPosts) {
        Account a = new Account();
        a.id = id;
        a.name = name;
        a.pinPosts = pinPosts;
        String[][] menu = {{"APP_RES_AUTOR", "Autorizaciones"}, {"APP_RES_AIKON247", "Acceso 24/7"},
                {"APP_RES_NOTIF", "Notificaciones"}, {"APP_RES_RESERV", "Reservas"}, {"APP_RES_RECLAMOS", "Reclamos"},
                {"APP_RES_COMUN", "Comunicados"}, {"APP_RES_MOVIMIENTOS", "Movimientos"}, {"APP_RES_CASOS", "Casos"},
                {"APP_RES_PERFIL", "Perfil"}, {"APP_RES_AJUS_NOTIF", "Ajustes de notificaciones"},
                {"APP_RES_CAMB_PASS", "Cambiar contraseña"}, {"APP_RES_LOGOUT", "Cerrar Sesión"},
                {"APP_RES_BOTONALERTA", "Botón de alerta"}, {"APP_RES_ACCESORAPIDO", "Acceso rápido"}};
        for (String[] m : menu) a.menu.add(new String[]{m[0], m[1], "S"});
        String[][] areas = {{"1", "Seguridad"}, {"2", "Mantenimiento"}, {"3", "Administración"}};
        for (String[] x : areas) a.areas.add(row("id", x[0], "descri", x[1], "ARE_CODIGO", x[0], "ARE_DESCRI", x[1]));
        String[][] types = {{"1", "Luminaria rota"}, {"2", "Ruidos molestos"}, {"3", "Limpieza"}};
        for (String[] x : types) a.claimTypes.add(row("id", x[0], "descri", x[1], "MRE_CODIGO", x[0], "MRE_DESCRI", x[1]));
        a.installs.add(row("INS_ID", "1", "INS_NOMBRE", "Salón de usos múltiples", "INS_COSTO", "1500",
                "INS_DESCRI", "Salón con cocina y parrilla para 40 personas", "INS_REGLAMENTO", "Dejar limpio antes de las 2 hs.",
                "INS_SERVICIO", "S", "INS_HABMOROSO", "N", "INS_FOTO", "S", "INS_FOTOB", "N"));
        a.installs.add(row("INS_ID", "2", "INS_NOMBRE", "Cancha de tenis", "INS_COSTO", "0",
                "INS_DESCRI", "Cancha de polvo de ladrillo con iluminación", "INS_REGLAMENTO", "Turnos de hasta 2 hs.",
                "INS_SERVICIO", "N", "INS_HABMOROSO", "S", "INS_FOTO", "S", "INS_FOTOB", "N"));
        String[][] tau = {{"1", "Visita"}, {"2", "Proveedor"}, {"3", "Servicio doméstico"}};
        for (String[] x : tau) a.tipoAut.add(row("TAU_CODIGO", x[0], "TAU_DESCRI", x[1]));
        String[][] tno = {{"1", "Permitir notificaciones", "Recibir notificaciones de la app"},
                {"2", "Recibir ingresos", "Avisos de ingresos a su propiedad"},
                {"3", "Recibir reclamos", "Novedades de sus reclamos"}};
        for (String[] x : tno) a.typeNotif.add(row("TNO_CODIGO", x[0], "TNO_DESCRI", x[1], "TNO_LABEL", x[2]));
        accounts.put(id, a);
        return a;
    }

    private Resident resident(Account a, String cliente, String dni, String name, String pw, String... props) {
        Resident r = new Resident();
        r.account = a.id;
        r.cliente = cliente;
        r.dni = dni;
        r.name = name;
        r.password = pw;
        for (String p : props) r.props.add(p);
        a.residents.put(dni, r);
        return r;
    }

    private void prop(Account a, String code, String owner) {
        String[] ml = code.split("-");
        a.props.put(code, row("ACC_CODIGO", code, "CL_NOMBRE", owner, "ACC_DESCRI", "Manzana " + ml[0] + " Lote " + ml[1],
                "ACC_MANZANA", ml[0], "ACC_LOTE", ml[1]));
    }

    void person(Account a, String dni, String name, String email) {
        for (JsonObject p : a.persons)
            if (p.get("dni").getAsString().equals(dni)) {
                p.addProperty("name", name);
                if (email != null && !email.isEmpty()) p.addProperty("email", email);
                return;
            }
        a.persons.add(row("dni", dni, "name", name, "email", email == null || email.isEmpty() ? null : email, "selected", false));
    }

    JsonObject reservation(Account a, String prop, String cliente, JsonObject ins, LocalDateTime start, int hours, String state, String obs) {
        String desc = state.equals("C") ? "Confirmado" : state.equals("R") ? "Rechazado" : "Pendiente";
        JsonObject r = row("INSR_ID", nextId(), "INS_ID", ins.get("INS_ID").getAsString(), "INS_DESCRI", ins.get("INS_DESCRI").getAsString(),
                "INSR_FECHA", DMY.format(start) + " " + HM.format(start), "INSR_DURACION", String.valueOf(hours),
                "INS_NOMBRE", ins.get("INS_NOMBRE").getAsString(), "Estado", state, "EstadoDescripcion", desc,
                "INS_COSTO", ins.get("INS_COSTO").getAsString(), "descripcion", obs,
                "_prop", prop, "_cliente", cliente, "_start", ms(start), "_end", ms(start.plusHours(hours)));
        a.resvs.add(r);
        return r;
    }

    private void notif(Account a, String dni, String type, String title, String detail, LocalDateTime t) {
        a.notifs.add(row("id", nextId(), "notType", type, "title", title, "detail", detail,
                "date", "/Date(" + ms(t) + ")/", "hora", HM.format(t), "_dni", dni, "_ms", ms(t)));
    }

    private void movement(Account a, String prop, String tipo, String dni, String name, String tau, String tauDescri, Resident res, LocalDateTime t) {
        a.movs.add(row("AUTM_ID", nextId(), "pp_codigo", dni, "pp_nombre", name, "autm_tipo", tipo, "pu_codigo", "1",
                "PU_BARRERA", "1", "pu_descri", "Guardia principal", "TAU_CODIGO", tau, "tau_codigo", tau, "tau_descri", tauDescri,
                "res_dni", res.dni, "res_nombre", res.name, "fecha", DMY.format(t) + " " + HM.format(t), "ACC_CODIGO", prop,
                "foto", "N", "_ms", ms(t)));
    }

    String caseRow(Account a, String prop, String asunto, String descri, String estado, LocalDateTime t, String clNombre) {
        String code = nextId();
        a.cases.add(row("CAS_CODIGO", code, "CAS_ASUNTO", asunto, "CAS_DESCRI", descri, "CAS_ESTADO", estado,
                "CAS_FECALTA", "/Date(" + ms(t) + ")/", "CLC_TIPO", "Consulta", "CL_NOMBRE", clNombre, "_prop", prop, "_ms", ms(t)));
        return code;
    }

    void comment(Account a, String caso, LocalDateTime t, String text, String leCodigo, String leNombre) {
        a.comments.add(row("CASH_TIPO", "C", "CAS_CODIGO", caso, "CASH_FECHA", "/Date(" + ms(t) + ")/", "CASH_HORA", HM.format(t),
                "CASH_DESCRI", text, "EM_CODIGO", "1", "CASH_PUBLICO", "S", "LE_CODIGO", leCodigo, "LE_NOMBRE", leNombre, "_ms", ms(t)));
    }

    static LocalDate date(String s) {
        if (s == null) return null;
        s = s.trim();
        int sp = s.indexOf(' ');
        if (sp > 0) s = s.substring(0, sp);
        for (String p : new String[]{"d/M/yyyy", "d-M-yyyy"}) {
            try {
                return LocalDate.parse(s, DateTimeFormatter.ofPattern(p));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    static LocalTime time(String s) {
        if (s == null) return null;
        for (String p : new String[]{"H:mm:ss", "H:mm"}) {
            try {
                return LocalTime.parse(s.trim(), DateTimeFormatter.ofPattern(p));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** "dd/MM/yyyy HH:mm" (or with dashes, or seconds) as sent by the reservation screen. */
    static LocalDateTime dateTime(String s) {
        if (s == null) return null;
        String[] parts = s.trim().split("\\s+");
        LocalDate d = date(parts[0]);
        LocalTime t = parts.length > 1 ? time(parts[1]) : null;
        return d == null || t == null ? null : d.atTime(t);
    }
}
