// Stand-in for the song service that the app calls on songs.example, songservice.example and
// music-app.example (stubs/hosts points them at this machine). One small HTTP server with its
// state in memory: the catalogue comes from stubs/catalogo.txt, users, songs and orders from the
// calls made to it. Start it with: java -cp target/classes songservice.SongService [port] [catalogue]
package songservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Routes every request through handle, which merges parameters from the query string and then the
 * body, so body values win on repeated keys, and then, under one lock on the service, either
 * builds a tone for /pista/ paths or asks answer for a JSON string. A null answer or any runtime
 * exception becomes an empty 404. The catalogue loads once at start, and users, songs and orders
 * then live only in the maps below. The calls fit together as registrarusuario for an id,
 * obteneropciones for answer values, crearcancion with estrofa1 naming the song, checarcancion
 * until the ready time passes, then enviarcanciongratis, which spends one free song.
 */
public class SongService {
    /** Free songs a new user starts with. */
    static final int CREDITOS_INICIALES = 1;
    /** Milliseconds a new song takes to be ready. */
    static final int RESTANTE = 1000;
    static final String HOST = "http://songs.example/";

    static class Categoria { String id, nombre; List<Cancion> canciones = new ArrayList<>(); }
    static class Cancion {
        String id, nombre;
        List<String> mujer = new ArrayList<>(), hombre = new ArrayList<>();
        Map<String, List<String>> preguntas = new LinkedHashMap<>();
    }
    static class Usuario { int id; String nombre, email, tipologin; int restantes = CREDITOS_INICIALES; }
    static class Serenata { int id, usuario; String titulo, fecha; long lista; boolean enviada; }
    static class Compra { int id; Map<String, String> datos; boolean enviada; }

    final Map<String, Categoria> categorias = new LinkedHashMap<>();
    final Map<String, Cancion> canciones = new HashMap<>();
    final Map<String, Usuario> usuarios = new LinkedHashMap<>();
    final Map<Integer, Serenata> serenatas = new LinkedHashMap<>();
    final Map<Integer, Compra> compras = new HashMap<>();
    int ultimaSerenata = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File catalogo = new File(args.length > 1 ? args[1] : "stubs/catalogo.txt");
        start(port, catalogo);
        System.out.println("Song service stand-in on port " + port);
    }

    public static HttpServer start(int port, File catalogo) throws IOException {
        final SongService service = new SongService();
        service.load(catalogo);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> service.handle(exchange));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.start();
        return server;
    }

    void load(File file) throws IOException {
        Categoria categoria = null;
        Cancion cancion = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] f = line.split("\t");
            List<String> rest = new ArrayList<>(List.of(f).subList(1, f.length));
            switch (f[0]) {
                case "categoria":
                    categoria = new Categoria();
                    categoria.id = f[1];
                    categoria.nombre = f[2];
                    categorias.put(categoria.id, categoria);
                    break;
                case "cancion":
                    cancion = new Cancion();
                    cancion.id = f[1];
                    cancion.nombre = f[2];
                    // A cancion line joins the latest categoria line above it, and a pregunta line
                    // keeps its first field as the question and the fields after it as the
                    // answers.
                    categoria.canciones.add(cancion);
                    canciones.put(cancion.id, cancion);
                    break;
                case "mujer": cancion.mujer.addAll(rest); break;
                case "hombre": cancion.hombre.addAll(rest); break;
                case "pregunta": cancion.preguntas.put(f[1], rest.subList(1, rest.size())); break;
                default: throw new IOException("Unknown catalogue line: " + line);
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String answer;
        byte[] body;
        String type = "application/json";
        try {
            Map<String, String> p = params(exchange);
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.startsWith("/pista/")) {
                    Serenata s = serenatas.get(Integer.parseInt(path.replaceAll("\\D", "")));
                    if (s == null) throw new IllegalArgumentException("Unknown track " + path);
                    body = tono(s);
                    type = "audio/wav";
                } else {
                    answer = answer(path, p);
                    body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        }
        exchange.close();
    }

    String answer(String path, Map<String, String> p) {
        if (path.startsWith("/services/index.php/get/canciones/")) {
            Categoria c = categorias.get(path.substring(path.lastIndexOf('/') + 1));
            List<String> list = new ArrayList<>();
            for (Cancion s : c == null ? new ArrayList<Cancion>() : c.canciones)
                list.add(obj("nombre", q(s.nombre), "idcancion", q(s.id)));
            return obj("canciones", arr(list));
        }
        if (path.equals("/php/obteneropciones.php")) return opciones(canciones.get(p.get("cancion")));
        if (path.equals("/php/formulariopagoapp.php")) return formularioPago(p);
        if (path.equals("/php/enviarcancion.php")) {
            Compra c = compras.get(Integer.valueOf(p.get("idcompra")));
            if (c == null) return obj("status", q("error"));
            c.enviada = true;
            return obj("status", q("success"));
        }
        if (!path.startsWith("/services2")) return null;
        String metodo = String.valueOf(p.get("metodo"));
        switch (metodo) {
            case "registrarusuario": return registrar(p);
            case "crearcancion": return crear(p);
            case "checarcancion": return checar(serenatas.get(Integer.valueOf(p.get("idcancion"))));
        }
        Usuario u = usuario(p.get("idusuario"));
        if (u == null) return obj("status", q("error"), "mensaje", q("Usuario no encontrado"));
        Serenata s = p.containsKey("idcancion") ? serenatas.get(Integer.valueOf(p.get("idcancion"))) : null;
        // A song that belongs to another user is treated as not found.
        if (s != null && s.usuario != u.id) s = null;
        switch (metodo) {
            case "enviarcanciongratis":
                if (s == null) return obj("status", q("error"), "mensaje", q("Canción no encontrada"));
                if (u.restantes <= 0)
                    return obj("status", q("error"), "mensaje", q("No te quedan canciones disponibles"));
                u.restantes--;
                s.enviada = true;
                return obj("status", q("correcto"), "mensaje", q("Canción enviada"));
            case "eliminarcancion":
                if (s == null) return obj("status", q("error"), "mensaje", q("Canción no encontrada"));
                serenatas.remove(s.id);
                return obj("status", q("correcto"), "mensaje", q("Canción eliminada"));
            case "listarmiscancionesenviadas":
                return obj("miscanciones", arr(lista(u, true)));
            case "miscanciones":
                return obj("restantes", String.valueOf(u.restantes), "enviadas", arr(lista(u, true)),
                        "pendientes", arr(lista(u, false)));
        }
        return null;
    }

    String opciones(Cancion c) {
        List<String> preguntas = new ArrayList<>();
        int n = 0;
        for (Map.Entry<String, List<String>> e : c.preguntas.entrySet()) {
            n++;
            List<String> respuestas = new ArrayList<>();
            // An answer's value names its song, question and answer, so crearcancion finds the song.
            for (int a = 0; a < e.getValue().size(); a++)
                respuestas.add(obj("name", q(e.getValue().get(a)), "value", q(c.id + n + (a + 1))));
            preguntas.add(obj("pregunta", q(e.getKey()), "respuesta", arr(respuestas)));
        }
        return arr(List.of(obj("nombres_mujer", arr(nombres(c.mujer)), "nombres_hombre", arr(nombres(c.hombre)),
                "preguntas", arr(preguntas))));
    }

    List<String> nombres(List<String> nombres) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < nombres.size(); i++) list.add(obj("name", q(nombres.get(i)), "value", q(String.valueOf(i + 1))));
        return list;
    }

    String registrar(Map<String, String> p) {
        String email = p.get("email");
        if (email == null || email.isEmpty() || p.get("nombre") == null)
            return obj("status", q("error"), "mensaje", q("Faltan datos"));
        Usuario u = usuarios.get(email.toLowerCase());
        if (u == null) {
            u = new Usuario();
            u.id = usuarios.size() + 1;
            u.email = email;
            usuarios.put(email.toLowerCase(), u);
        }
        u.nombre = p.get("nombre");
        u.tipologin = p.get("tipologin");
        return obj("status", q("correcto"), "idusuario", q(String.valueOf(u.id)));
    }

    String crear(Map<String, String> p) {
        Usuario u = usuario(p.get("idusuario"));
        String estrofa = p.get("estrofa1");
        // estrofa1 is an answer value from opciones: the song id, then the question number, then
        // the answer number. Dropping the last two characters gives the id back, so song abc,
        // question 1, answer 2 gives abc12, which becomes abc.
        Cancion c = estrofa == null || estrofa.length() < 3 ? null : canciones.get(estrofa.substring(0, estrofa.length() - 2));
        String nombre = p.getOrDefault("nombremujer", "").isEmpty() ? p.get("nombrehombre") : p.get("nombremujer");
        if (u == null || c == null || nombre == null || nombre.isEmpty())
            return obj("status", q("error"), "mensaje", q("Faltan datos"));
        Serenata s = new Serenata();
        s.id = ++ultimaSerenata;
        s.usuario = u.id;
        s.titulo = c.nombre + " para " + nombre;
        s.fecha = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        s.lista = System.currentTimeMillis() + RESTANTE;
        serenatas.put(s.id, s);
        return obj("urlchecking", q(checking(s)), "restante", String.valueOf(RESTANTE));
    }

    String checar(Serenata s) {
        if (s == null) return obj("status", q("error"), "mensaje", q("Canción no encontrada"));
        if (System.currentTimeMillis() < s.lista)
            return obj("status", q("procesando"), "mensaje", q("Tu canción se está creando"), "idcancion", String.valueOf(s.id));
        return obj("status", q("success"), "mensaje", q("Canción lista"), "idcancion", String.valueOf(s.id),
                "compartir", q(HOST + "compartir/" + s.id), "ogg", q(HOST + "pista/" + s.id + ".ogg"));
    }

    String formularioPago(Map<String, String> p) {
        for (String campo : new String[] {"nombreremitente", "emailremitente", "emaildestinatario", "mensaje", "formapago", "estrofas"})
            if (p.get(campo) == null || p.get(campo).isEmpty()) return obj("status", q("error"), "idcompra", q("0"));
        Compra c = new Compra();
        c.id = compras.size() + 1;
        c.datos = p;
        compras.put(c.id, c);
        return obj("status", q("success"), "idcompra", q(String.valueOf(c.id)));
    }

    List<String> lista(Usuario u, boolean enviadas) {
        List<String> list = new ArrayList<>();
        for (Serenata s : serenatas.values())
            if (s.usuario == u.id && s.enviada == enviadas)
                list.add(obj("idcancion", String.valueOf(s.id), "titulo", q(s.titulo), "fecha", q(s.fecha),
                        "urlchecking", q(checking(s)), "urlcompartir", q(HOST + "compartir/" + s.id)));
        return list;
    }

    String checking(Serenata s) {
        return HOST + "services2/?metodo=checarcancion&idcancion=" + s.id;
    }

    Usuario usuario(String id) {
        for (Usuario u : usuarios.values()) if (String.valueOf(u.id).equals(id)) return u;
        return null;
    }

    /** A short placeholder sound for the song: one second of a tone in 8-bit mono WAV. */
    static byte[] tono(Serenata s) {
        int rate = 8000, n = rate;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + n, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, rate, 4); le(out, rate, 4); le(out, 1, 2); le(out, 8, 2);
        out.writeBytes("data".getBytes());
        le(out, n, 4);
        double hz = 220 + 20 * (s.id % 12);
        for (int i = 0; i < n; i++) out.write((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)));
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xff);
    }

    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), p);
        try (InputStream in = exchange.getRequestBody()) {
            decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void decode(String query, Map<String, String> p) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "," : "").append(q(kv[i])).append(':').append(kv[i + 1]);
        return b.append('}').toString();
    }

    static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }
}
