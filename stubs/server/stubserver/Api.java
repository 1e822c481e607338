package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.Store.Account;
import stubserver.Store.Resident;
import stubserver.Store.Session;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Part of the stand-in for the residents' REST server (see StubServer): one method per call of
 * the app under /webapi/api/, each answering from the request and the Store, in the envelope the
 * app reads (Resultado, TablasResult, TokenResult, ResultadoHome, ResultadoCommunique).
 */
final class Api {
    static final String TV = "Error al obtener entorno de trabajo. Error:Token vencido";
    static final String TNV = "Error al obtener entorno de trabajo. Error:Token no válido";
    static final String RNV = "Error al obtener entorno de trabajo. Error:Residente no válido";
    static final String NH = "Residente no habilitado para usar app";

    /** One request: method, lower-case path below /webapi/api/, first value of each query name, JSON body. */
    static final class Req {
        final String method, path;
        final Map<String, String> query;
        final JsonObject body;
        char kind = 'R'; // R Resultado, T TablasResult/ReservaId, K TokenResult, H ResultadoHome, C ResultadoCommunique
        Account a;
        Resident r;

        Req(String method, String path, Map<String, String> query, JsonObject body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String q(String k) {
            String v = query.get(k);
            return v == null ? "" : v.trim();
        }

        String b(String k) {
            return str(body, k);
        }
    }

    static final class Fail extends RuntimeException {
        final String log, ret;

        Fail(String log, String ret) {
            super(log, null, false, false);
            this.log = log;
            this.ret = ret;
        }
    }

    static Fail fail(String log) {
        return new Fail(log, log);
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonObject res(String estado, String log, String ret) {
        return Store.row("estado", estado, "log", log == null ? "" : log, "retorno", ret == null ? "" : ret);
    }

    static JsonObject envelope(char kind, JsonObject res, JsonArray data) {
        if (data == null) data = new JsonArray();
        JsonObject o = new JsonObject();
        switch (kind) {
            case 'T':
                o.add("resultado", res);
                o.add("data", data);
                return o;
            case 'C':
                o.add("resultado", res);
                o.add("data", data);
                o.add("files", new JsonArray());
                return o;
            case 'H':
                res.add("oLista", data);
                return res;
            case 'K':
                o.add("resultado", res);
                o.addProperty("token", "");
                o.addProperty("urlVersion", Store.BASE);
                o.addProperty("nighborhoodName", "");
                return o;
            default:
                return res;
        }
    }

    static JsonObject ok(Req q, String log, String ret, JsonArray data) {
        return envelope(q.kind, res("ok", log, ret), data);
    }

    static JsonObject ok(Req q, String log, String ret) {
        return ok(q, log, ret, null);
    }

    static JsonObject list(Req q, List<JsonObject> rows) {
        JsonArray arr = new JsonArray();
        for (JsonObject row : rows) arr.add(out(row));
        return ok(q, "", "", arr);
    }

    /** The row as sent: internal "_" keys dropped. */
    static JsonObject out(JsonObject row) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet())
            if (!e.getKey().startsWith("_")) o.add(e.getKey(), e.getValue());
        return o;
    }

    static <T> List<T> filter(List<T> rows, Predicate<T> p) {
        List<T> l = new ArrayList<>();
        for (T t : rows) if (p.test(t)) l.add(t);
        return l;
    }

    static JsonObject find(List<JsonObject> rows, String key, String value) {
        for (JsonObject o : rows) if (str(o, key).equals(value)) return o;
        return null;
    }

    static long ms(JsonObject o) {
        return o.get("_ms").getAsLong();
    }

    static LocalDate day(long ms) {
        return Instant.ofEpochMilli(ms).atOffset(Store.TZ).toLocalDate();
    }

    // ------------------------------------------------------------------ checks

    static Account account(Store st, String cuenta) {
        try {
            Account a = st.accounts.get(Integer.parseInt(cuenta.trim()));
            if (a != null) return a;
        } catch (NumberFormatException ignored) {
        }
        throw fail("Número de cuenta no valido");
    }

    /** Session check of every call but the login ones: token and account from the query (GET) or the body (POST). */
    static void auth(Store st, Req q) {
        boolean get = q.method.equals("GET");
        String token = get ? q.q("token") : q.b("token");
        String cuenta = (get ? q.q("cuenta") : q.b("cuenta")).trim();
        Session s = st.sessions.get(token);
        if (s == null || s.portal || !String.valueOf(s.account).equals(cuenta)) throw fail(TNV);
        if (s.expires < System.currentTimeMillis()) throw fail(TV);
        Account a = st.accounts.get(s.account);
        Resident r = a.residents.get(s.dni);
        if (r == null || (get && !q.q("residente").isEmpty() && !q.q("residente").equals(r.dni))) throw fail(RNV);
        if (!r.enabled) throw fail(NH);
        q.a = a;
        q.r = r;
    }

    static String own(Req q, String prop) {
        if (!q.r.props.contains(prop)) throw fail("Propiedad no válida");
        return prop;
    }

    static Resident credentials(Account a, String dni, String pw) {
        Resident r = a.residents.get(dni.trim());
        if (r == null || !Store.matches(a, r, pw)) throw fail("Documento o contraseña incorrectos");
        if (!r.enabled) throw fail(NH);
        return r;
    }

    static JsonObject session(Store st, Req q, Account a, Resident r, String retorno, boolean portal) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.account = a.id;
        s.dni = r.dni;
        s.portal = portal;
        s.expires = System.currentTimeMillis() + Store.TOKEN_TTL_MS;
        st.sessions.put(s.token, s);
        JsonObject o = ok(q, "", portal ? a.base + "/portal247?t=" + s.token : retorno);
        o.addProperty("token", s.token);
        o.addProperty("urlVersion", a.base);
        o.addProperty("nighborhoodName", a.name);
        return o;
    }

    // ------------------------------------------------------------------ dispatch

    static JsonObject handle(Store st, Req q) {
        try {
            return route(st, q);
        } catch (Fail f) {
            return envelope(q.kind, res("error", f.log, f.ret), null);
        }
    }

    private static JsonObject route(Store st, Req q) {
        switch (q.method + " " + q.path) {
            // ---------------------------------------------------------- session and account
            case "POST token": {
                q.kind = 'K';
                Account a = account(st, q.b("cuenta"));
                Resident r = credentials(a, q.b("residente"), q.b("contraseña"));
                return session(st, q, a, r, "residente:" + r.name + ";cliente:" + r.cliente + ";cuenta:" + a.id, false);
            }
            case "POST residenteacceso": {
                q.kind = 'K';
                Account a = account(st, q.b("cuenta"));
                JsonObject o = obj(q.body, "oResidente");
                Resident r = credentials(a, str(o, "Dni"), str(o, "Contrasena"));
                return session(st, q, a, r, "residente:" + r.name + ";cliente:" + r.cliente + ";dni:" + r.dni
                        + ";clave:" + Store.clave(a, r), false);
            }
            case "POST tokenpc": {
                q.kind = 'K';
                Account a = account(st, q.b("cuenta"));
                return session(st, q, a, credentials(a, q.b("residente"), q.b("contraseña")), "", true);
            }
            case "POST olvidoclave": {
                Account a = account(st, q.b("cuenta"));
                Resident r = a.residents.get(q.b("residente").trim());
                if (r == null) throw new Fail("Residente no encontrado", "Verifique el documento y el barrio");
                if (q.body.has("numero")) {
                    if (r.phone == null) throw new Fail("Sin teléfono registrado", "El residente no tiene un teléfono cargado");
                    st.record("outbox", "channel", "sms", "to", r.phone,
                            "text", "<#> " + r.password + "como contraseña para ingresar a " + a.name);
                    return ok(q, r.phone, "");
                }
                if (r.email == null) throw new Fail("Sin correo registrado", "El residente no tiene un correo cargado");
                st.record("outbox", "channel", "email", "to", r.email,
                        "text", "Su contraseña para ingresar a " + a.name + " es: " + r.password);
                return ok(q, r.email, "");
            }
            case "POST residentepush": {
                auth(st, q);
                String push = str(obj(q.body, "oResidente"), "TokenPush");
                q.r.pushToken = push.isEmpty() ? null : push;
                return ok(q, push.isEmpty() ? "Dispositivo desvinculado" : "Dispositivo registrado", "");
            }
            case "POST tipoapp": {
                Account a = account(st, q.b("cuenta"));
                Resident r = a.residents.get(q.b("dni").trim());
                if (r == null) throw fail("Residente no encontrado");
                r.tipoApp = q.b("tipoApp");
                return ok(q, "", "");
            }
            case "POST accesosresidentes": {
                q.kind = 'H';
                auth(st, q);
                JsonArray arr = new JsonArray();
                int i = 1;
                for (String[] m : q.a.menu)
                    arr.add(Store.row("id", String.valueOf(i++), "codigo", m[0], "nombre", m[1], "descripcion", m[1], "habilitado", m[2]));
                return ok(q, "", "", arr);
            }
            case "POST residentemodificarclave": {
                auth(st, q);
                JsonObject o = obj(q.body, "oResidente");
                if (!str(o, "Dni").equals(q.r.dni)) throw fail("Documento incorrecto");
                if (!Store.matches(q.a, q.r, str(o, "Contrasena"))) throw fail("La contraseña actual es incorrecta");
                String nw = str(o, "ContrasenaNueva");
                if (nw.isEmpty() || !nw.equals(str(o, "ContrasenaConfirmada"))) throw fail("Las contraseñas no coinciden");
                q.r.password = nw;
                return ok(q, "Contraseña modificada", Store.clave(q.a, q.r));
            }
            case "POST cuentalogo": {
                Account a = account(st, q.b("cuenta"));
                return ok(q, "", String.format(Store.LOGO, a.id));
            }
            case "POST neighborhoodnew": {
                if (q.b("NeighborhoodNew").trim().isEmpty() || q.b("nameUser").trim().isEmpty() || q.b("telUser").trim().isEmpty())
                    throw fail("Complete todos los datos");
                st.record("lead", "barrio", q.b("NeighborhoodNew"), "nombre", q.b("nameUser"), "telefono", q.b("telUser"));
                return ok(q, "Solicitud enviada", "");
            }
            case "GET tablas":
                q.kind = 'T';
                return tablas(st, q);

            // ---------------------------------------------------------- authorisations, people, movements
            case "POST autorizaciones": {
                auth(st, q);
                JsonObject o = obj(q.body, "oAcceso");
                if (q.b("modo").equals("B")) {
                    JsonObject t = find(q.a.tickets, "id", str(o, "Id"));
                    if (t == null || !q.r.props.contains(str(t, "_prop"))) throw fail("No se encontró la autorización");
                    q.a.tickets.remove(t);
                    return ok(q, "Autorización eliminada", "");
                }
                if (!q.b("modo").equals("A")) throw fail("Modo no válido");
                LocalDate d = Store.date(str(o, "Fecha"));
                LocalTime t = Store.time(str(o, "Hora"));
                if (d == null || t == null) throw fail("Fecha u hora inválida");
                if (str(o, "PersonaNombre").trim().isEmpty()) throw fail("Ingrese el nombre de la persona");
                String prop = own(q, str(o, "AccionCodigo"));
                if (!str(o, "PersonaCodigo").isEmpty())
                    st.person(q.a, str(o, "PersonaCodigo"), str(o, "PersonaNombre").toUpperCase(), str(o, "PersonaMail"));
                return ok(q, "Autorización creada", ticket(st, q.a, prop, str(o, "PersonaCodigo"), str(o, "PersonaNombre"),
                        d.atTime(t), str(o, "Motivo")));
            }
            case "POST residentes/crearnuevoevento": {
                auth(st, q);
                JsonElement ps = q.body.get("personas");
                LocalDate d = Store.date(q.b("fecha"));
                LocalTime t = Store.time(q.b("hora"));
                if (ps == null || !ps.isJsonArray() || ps.getAsJsonArray().size() == 0 || d == null || t == null)
                    throw fail("Datos del evento incompletos");
                String prop = own(q, q.b("accion"));
                boolean send = q.body.has("envianotif") && q.body.get("envianotif").getAsBoolean();
                int n = 0;
                for (JsonElement e : ps.getAsJsonArray()) {
                    JsonObject p = e.getAsJsonObject();
                    String dni = str(p, "Codigo").trim(), name = str(p, "Nombre"), mail = str(p, "Mail");
                    String id = ticket(st, q.a, prop, dni, name, d.atTime(t), q.b("motivo"));
                    if (!dni.isEmpty()) {
                        st.person(q.a, dni, name.toUpperCase(), mail);
                        q.a.frequent.computeIfAbsent(prop, k -> new LinkedHashSet<>()).add(dni);
                    }
                    if (send && !mail.isEmpty())
                        st.record("outbox", "channel", "email", "to", mail, "text", "Fue invitado a " + q.b("motivo") + " el "
                                + Store.DMY.format(d) + " a las " + Store.HM.format(t) + ". Código de acceso: "
                                + str(find(q.a.tickets, "id", id), "token"));
                    n++;
                }
                return ok(q, "", "Se generaron " + n + " tickets de acceso");
            }
            case "GET residentes/getpersonasfrecuentespropiedad": {
                q.kind = 'T';
                auth(st, q);
                java.util.Set<String> fr = q.a.frequent.get(own(q, q.q("propiedad")));
                return list(q, filter(q.a.persons, p -> fr != null && fr.contains(str(p, "dni"))));
            }
            case "GET tipoautorizados":
                q.kind = 'T';
                auth(st, q);
                return list(q, q.a.tipoAut);
            case "GET autorizadosmovimientos": {
                q.kind = 'T';
                auth(st, q);
                String prop = own(q, q.q("acc_codigo").isEmpty() ? q.q("propiedad") : q.q("acc_codigo"));
                LocalDate from = Store.date(q.q("fechaDesde")), to = Store.date(q.q("fechaHasta"));
                boolean in = !q.q("ingreso").isEmpty(), outs = !q.q("egreso").isEmpty();
                String tipo = in == outs ? null : in ? "I" : "E";
                List<JsonObject> l = filter(q.a.movs, m -> str(m, "ACC_CODIGO").equals(prop)
                        && (from == null || !day(ms(m)).isBefore(from)) && (to == null || !day(ms(m)).isAfter(to))
                        && (tipo == null || str(m, "autm_tipo").equals(tipo))
                        && (q.q("tau_codigo").isEmpty() || str(m, "tau_codigo").equals(q.q("tau_codigo")))
                        && (q.q("per_dni").isEmpty() || str(m, "pp_codigo").equals(q.q("per_dni")))
                        && (q.q("res_dni").isEmpty() || str(m, "res_dni").equals(q.q("res_dni")))
                        && str(m, "pp_nombre").toLowerCase().contains(q.q("pp_nombre").toLowerCase()));
                l.sort(Comparator.comparingLong(m -> -ms(m)));
                return list(q, l);
            }
            case "GET residentespropiedad": {
                q.kind = 'T';
                auth(st, q);
                String prop = own(q, q.q("acc_codigo"));
                List<JsonObject> l = new ArrayList<>();
                for (Resident x : q.a.residents.values())
                    if (x.props.contains(prop))
                        l.add(Store.row("ACC_CODIGO", prop, "RES_CODIGO", x.cliente, "RES_NOMBRE", x.name, "RES_DNI", x.dni));
                return list(q, l);
            }
            case "POST entrada":
                auth(st, q);
                st.record("entry", "cuenta", String.valueOf(q.a.id), "dni", q.r.dni, "key", q.b("key"), "valor", q.b("valor"),
                        "fecha", q.b("fecha"), "hora", q.b("hora"));
                return ok(q, "Respuesta registrada", "");

            // ---------------------------------------------------------- claims
            case "POST reclamos": {
                auth(st, q);
                JsonObject o = obj(q.body, "oReclamo");
                if (q.b("modo").equals("B")) {
                    JsonObject c = find(q.a.claims, "RE_ID", str(o, "ID"));
                    if (c == null || !q.r.props.contains(str(c, "_prop"))) throw fail("No se encontró el reclamo");
                    q.a.claims.remove(c);
                    return ok(q, "Reclamo eliminado", "");
                }
                if (!q.b("modo").equals("A")) throw fail("Modo no válido");
                JsonObject type = find(q.a.claimTypes, "id", str(o, "MotivoReclamoCodigo"));
                JsonObject area = find(q.a.areas, "id", str(o, "AreaCodigo"));
                LocalDate d = Store.date(str(o, "FechaReclamo"));
                if (type == null || area == null || d == null) throw fail("Datos del reclamo inválidos");
                String prop = own(q, str(o, "accion"));
                String id = st.nextId();
                q.a.claims.add(Store.row("RE_ID", id, "MRE_CODIGO", str(type, "id"), "MRE_DESCRI", str(type, "descri"),
                        "RE_FECHA", Store.DMY.format(d), "ARE_CODIGO", str(area, "id"), "ARE_DESCRI", str(area, "descri"),
                        "RES_CODIGO", q.r.dni, "RE_OBSERVACION", str(o, "Observacion"), "_prop", prop));
                return ok(q, "Reclamo registrado", id);
            }
            case "GET reclamos": {
                q.kind = 'T';
                auth(st, q);
                JsonObject c = find(q.a.claims, "RE_ID", q.q("id"));
                if (c == null || !q.r.props.contains(str(c, "_prop"))) throw fail("No se encontró el reclamo");
                JsonObject o = c.deepCopy(); // by id the date goes out as "/Date(ms)/" (D2)
                o.addProperty("RE_FECHA", "/Date(" + Store.ms(Store.date(str(c, "RE_FECHA")).atStartOfDay()) + ")/");
                return list(q, List.of(o));
            }

            // ---------------------------------------------------------- reservations
            case "POST reservas": {
                auth(st, q);
                JsonObject o = obj(q.body, "oReserva");
                if (q.b("modo").equals("B")) {
                    JsonObject r = find(q.a.resvs, "INSR_ID", str(o, "ID"));
                    if (r == null || !q.r.props.contains(str(r, "_prop"))) throw fail("No se encontro ninguna reserva");
                    q.a.resvs.remove(r);
                    return ok(q, "Reserva eliminada", "");
                }
                if (!q.b("modo").equals("A")) throw fail("Modo no válido");
                String prop = own(q, str(o, "accionCodigo"));
                JsonObject ins = find(q.a.installs, "INS_ID", str(o, "instalacionID"));
                if (ins == null) return ok(q, "", "La instalación no existe");
                LocalDateTime start = Store.dateTime(str(o, "fechaInicio"));
                if (start == null) return ok(q, "", "Fecha u hora de inicio inválida");
                int h;
                try {
                    h = Integer.parseInt(str(o, "duracion").trim());
                } catch (NumberFormatException e) {
                    h = 0;
                }
                if (h < 1 || h > 24) return ok(q, "", "La duración debe ser de 1 a 24 horas");
                long s = Store.ms(start), e = Store.ms(start.plusHours(h));
                for (JsonObject r : q.a.resvs)
                    if (str(r, "INS_ID").equals(str(ins, "INS_ID")) && !str(r, "Estado").equals("R")
                            && s < r.get("_end").getAsLong() && r.get("_start").getAsLong() < e)
                        return ok(q, "", "La instalación no está disponible en ese horario");
                JsonObject r = st.reservation(q.a, prop, q.r.cliente, ins, start, h, "P", str(o, "descripcion"));
                return ok(q, "Reserva registrada", str(r, "INSR_ID"));
            }
            case "POST reservasid": {
                q.kind = 'T';
                auth(st, q);
                JsonObject r = find(q.a.resvs, "INSR_ID", q.b("idReserva"));
                if (r == null || !q.r.props.contains(str(r, "_prop"))) throw fail("No se encontro ninguna reserva");
                return list(q, List.of(r));
            }

            // ---------------------------------------------------------- communiqués and notifications
            case "POST comunicados": {
                q.kind = 'C';
                auth(st, q);
                JsonObject c = find(q.a.comms, "COM_ID", q.b("id"));
                if (c == null) throw fail("No se encontró el comunicado");
                JsonObject o = list(q, List.of(c));
                if (c.has("_files")) o.add("files", c.get("_files").deepCopy());
                return o;
            }
            case "GET notificaciones": {
                q.kind = 'T';
                auth(st, q);
                JsonObject n = find(q.a.notifs, "id", q.q("id"));
                if (n == null || !str(n, "_dni").equals(q.r.dni)) throw fail("No se encontró la notificación");
                return list(q, List.of(n));
            }
            case "GET residentesconfiguracion/getnotificacionesresidentesajustes":
                q.kind = 'T';
                auth(st, q);
                return list(q, filter(q.a.settings, o -> str(o, "RES_CODIGO").equals(String.valueOf(Long.parseLong(q.r.dni)))));
            case "POST residentesconfiguracion/modificarnotificacionresidenteajuste": {
                auth(st, q);
                if (!q.b("modo").equals("M")) throw fail("Modo no válido");
                JsonElement arr = q.body.get("oObj");
                List<JsonObject> rows = new ArrayList<>();
                if (arr != null && arr.isJsonArray())
                    for (JsonElement e : arr.getAsJsonArray()) {
                        JsonObject o = e.getAsJsonObject();
                        String v = str(o, "Valor");
                        if (!str(o, "ResidenteCodigo").equals(String.valueOf(Long.parseLong(q.r.dni)))
                                || find(q.a.typeNotif, "TNO_CODIGO", str(o, "TipoNotificacionCodigo")) == null
                                || !(v.equals("S") || v.equals("N")))
                            throw fail("Datos de configuración inválidos");
                        rows.add(o);
                    }
                for (JsonObject o : rows) {
                    JsonObject s = null;
                    for (JsonObject x : q.a.settings)
                        if (str(x, "RES_CODIGO").equals(str(o, "ResidenteCodigo")) && str(x, "TNO_CODIGO").equals(str(o, "TipoNotificacionCodigo")))
                            s = x;
                    if (s == null) {
                        s = Store.row("NRA_ID", Integer.parseInt(st.nextId()), "RES_CODIGO", Long.parseLong(q.r.dni),
                                "TNO_CODIGO", Integer.parseInt(str(o, "TipoNotificacionCodigo")));
                        q.a.settings.add(s);
                    }
                    s.addProperty("NRA_VALOR", str(o, "Valor"));
                }
                return ok(q, "Configuración guardada", "");
            }

            // ---------------------------------------------------------- cases
            case "GET casos": {
                q.kind = 'T';
                auth(st, q);
                String prop = q.r.props.contains(q.q("cliente")) ? q.q("cliente") : own(q, q.q("propiedad"));
                String estado = q.q("estado");
                LocalDate from = Store.date(q.q("fechaDesde")), to = Store.date(q.q("fechaHasta"));
                List<JsonObject> l = filter(q.a.cases, c -> str(c, "_prop").equals(prop)
                        && (estado.isEmpty() || estado.equals("0") || str(c, "CAS_ESTADO").equals(estado))
                        && (from == null || !day(ms(c)).isBefore(from)) && (to == null || !day(ms(c)).isAfter(to)));
                l.sort(Comparator.comparingLong(c -> -ms(c)));
                return list(q, l);
            }
            case "POST casos": {
                auth(st, q);
                String prop = own(q, q.b("cliente"));
                if (q.b("Asunto").trim().isEmpty()) throw fail("Ingrese el asunto del caso");
                return ok(q, "Caso registrado", st.caseRow(q.a, prop, q.b("Asunto"), q.b("Descripcion"), "A",
                        LocalDateTime.now(Store.TZ), q.r.name));
            }
            case "GET casoscomentarios": {
                q.kind = 'T';
                auth(st, q);
                String caso = ownCase(q, q.q("caso"));
                List<JsonObject> l = filter(q.a.comments, c -> str(c, "CAS_CODIGO").equals(caso));
                l.sort(Comparator.comparingLong(Api::ms));
                return list(q, l);
            }
            case "POST casoscomentarios": {
                auth(st, q);
                String caso = ownCase(q, q.b("caso"));
                if (q.b("comentario").trim().isEmpty()) throw fail("Ingrese un comentario.");
                st.comment(q.a, caso, LocalDateTime.now(Store.TZ), q.b("comentario"), "9999", q.r.name);
                return ok(q, "Comentario enviado", "");
            }

            // ---------------------------------------------------------- security and misc
            case "POST panic": {
                auth(st, q);
                if (!q.b("dniRes").equals(q.r.dni)) throw new Fail("No se pudo enviar la alerta", "No se encontro residente");
                boolean seen = false;
                for (Map<String, String> m : st.recorded.getOrDefault("panic", List.of()))
                    seen |= m.get("idPanic").equals(q.b("idPanic")) && m.get("cuenta").equals(String.valueOf(q.a.id));
                if (!seen)
                    st.record("panic", "cuenta", String.valueOf(q.a.id), "dni", q.r.dni, "nombre", q.r.name,
                            "fecha", q.b("fechaPanic"), "hora", q.b("horaPanic"), "idPanic", q.b("idPanic"));
                return ok(q, "Alerta enviada", "");
            }
            case "POST pinresidente": {
                auth(st, q);
                if (!q.b("pin").matches("\\d{4}")) throw fail("El PIN debe tener 4 dígitos");
                if (!q.b("residente").equals(q.r.dni) || !Store.matches(q.a, q.r, q.b("contraseña")))
                    throw fail("Contraseña incorrecta");
                q.r.pin = q.b("pin");
                return ok(q, "PIN generado correctamente", "");
            }
            case "GET pinresidente":
                auth(st, q);
                if (q.r.pin == null) return ok(q, "", "No tiene PIN generado");
                return ok(q, "", q.r.pin.equals(q.q("pin")) ? "ok" : "PIN incorrecto");
            case "POST encriptarqrresidente": {
                auth(st, q);
                String info = q.b("informacion");
                if (!info.startsWith(q.r.dni + "-")) throw fail("Información de QR inválida");
                String cipher = encrypt(q.a, info);
                st.record("qr", "cuenta", String.valueOf(q.a.id), "informacion", info, "cipher", cipher);
                return ok(q, "", cipher);
            }
            case "POST sugerencias": {
                auth(st, q);
                double v;
                try {
                    v = Double.parseDouble(q.b("valoracion"));
                } catch (NumberFormatException e) {
                    v = 0;
                }
                if (v < 1 || v > 5 || q.b("sugerencia").trim().isEmpty()) throw fail("Sugerencia inválida");
                st.record("suggestion", "cuenta", String.valueOf(q.a.id), "dni", q.r.dni, "nombre", q.b("nombreCliente"),
                        "valoracion", q.b("valoracion"), "sugerencia", q.b("sugerencia"), "app", q.b("app"));
                return ok(q, "", "Sugerencia registrada");
            }
            default:
                throw fail("Servicio no encontrado: " + q.method + " " + q.path);
        }
    }

    private static JsonObject tablas(Store st, Req q) {
        String t = q.q("tabla").toUpperCase();
        if (t.equals("CUENTAS_APP_RESIDENTES")) {
            List<JsonObject> l = new ArrayList<>();
            for (Account a : st.accounts.values()) l.add(Store.row("id", String.valueOf(a.id), "name", a.name, "version", a.base));
            return list(q, l);
        }
        auth(st, q);
        Account a = q.a;
        switch (t) {
            case "PROPIEDADESRESIDENTE": {
                List<JsonObject> l = new ArrayList<>();
                for (String p : q.r.props) if (a.props.containsKey(p)) l.add(a.props.get(p));
                return list(q, l);
            }
            case "AREAS":
                return list(q, a.areas);
            case "MOTIVOS_RECLAMOS":
                return list(q, a.claimTypes);
            case "INSTALACIONES":
                return list(q, a.installs);
            case "TIPO_NOTIFICACIONES_RESIDENTES":
                return list(q, a.typeNotif);
            case "COMUNICADOS": {
                List<JsonObject> l = new ArrayList<>(a.comms);
                l.sort(Comparator.comparing((JsonObject c) -> Store.date(str(c, "COM_FECHA"))).thenComparing(c -> str(c, "COM_HORA")).reversed());
                return list(q, l);
            }
            case "CUENTA_ACCESOS_PIN":
                return list(q, List.of(Store.row("CANTIDAD", String.valueOf(a.pinPosts))));
            case "PERSONAS": {
                String s = q.q("persona").toLowerCase();
                return list(q, filter(a.persons, p -> str(p, "dni").toLowerCase().contains(s) || str(p, "name").toLowerCase().contains(s)));
            }
            case "NOTIFICACIONES_RESIDENTES": {
                List<JsonObject> l = filter(a.notifs, n -> str(n, "_dni").equals(q.r.dni));
                if (l.isEmpty()) throw fail("No se encontraron notificaciones"); // none: the app reads "error" as an empty list
                l.sort(Comparator.comparingLong(n -> -ms(n)));
                return list(q, l);
            }
            case "TICKETS_AUTORIZACIONES": {
                String prop = own(q, q.q("propiedad"));
                List<JsonObject> l = filter(a.tickets, x -> str(x, "_prop").equals(prop));
                l.sort(Comparator.comparingLong(Api::ms));
                return list(q, l);
            }
            case "ASOCIADOS_RECLAMOS": {
                String prop = own(q, q.q("propiedad"));
                return list(q, filter(a.claims, x -> str(x, "_prop").equals(prop)));
            }
            case "INSTALACIONES_RESERVAS": {
                String prop = own(q, q.q("propiedad"));
                List<JsonObject> l = filter(a.resvs, x -> str(x, "_prop").equals(prop));
                l.sort(Comparator.comparingLong(x -> x.get("_start").getAsLong()));
                return list(q, l);
            }
            default:
                throw fail("Tabla no válida");
        }
    }

    private static String ownCase(Req q, String caso) {
        JsonObject c = find(q.a.cases, "CAS_CODIGO", caso);
        if (c == null || !q.r.props.contains(str(c, "_prop"))) throw fail("No se encontró el caso");
        return caso;
    }

    /** A new access ticket with its own 6-digit code; returns its id. */
    private static String ticket(Store st, Account a, String prop, String dni, String name, LocalDateTime when, String reason) {
        String code;
        do {
            code = String.valueOf(100000 + RND.nextInt(900000));
        } while (find(a.tickets, "token", code) != null);
        String id = st.nextId();
        a.tickets.add(Store.row("id", id, "personName", name, "date", Store.DMY.format(when), "time", Store.HM.format(when),
                "reason", reason, "token", code, "_prop", prop, "_dni", dni, "_ms", Store.ms(when)));
        return id;
    }

    private static final SecureRandom RND = new SecureRandom();

    /** AES-GCM with a per-neighbourhood key, base64url: what the gate's reader would decrypt. */
    private static String encrypt(Account a, String info) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(("qr|" + a.id + "|" + a.name).getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            RND.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(info.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
        } catch (Exception e) {
            throw fail("No se pudo encriptar");
        }
    }
}
