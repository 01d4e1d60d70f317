// Stand-in for the app's backend, the event registry that MainActivity02 reports to ("Vigía
// Central"), which can't be had here. A plain-JDK HTTP server on the port of EstoyConfig.URL_BACKEND:
//   java stubs/VigiaCentral.java [port]        (from the project root; port 8090 by default)
// accion=puntos_ronda (form-encoded, id_puesto): that puesto's points, read from stubs/puntos_ronda.tsv.
// accion=registrar_evento (multipart/form-data): keeps the files foto, video and audio in
// target/vigia/, prints one line for the event with all its fields and its files' sizes, and
// appends that line to target/vigia/eventos.log.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class VigiaCentral {

    static final Path DATOS = Paths.get("stubs", "puntos_ronda.tsv");
    static final Path RECIBIDO = Paths.get("target", "vigia");

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Files.createDirectories(RECIBIDO);
        HttpServer servidor = HttpServer.create(new InetSocketAddress(puerto), 0);
        servidor.createContext("/", VigiaCentral::atender);
        servidor.start();
        System.out.println("Vigía Central (stand-in) en http://localhost:" + puerto + "/");
    }

    static void atender(HttpExchange ex) throws IOException {
        String respuesta;
        try {
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
            String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> campos = new LinkedHashMap<>();
            List<Path> archivos = new ArrayList<>();
            Matcher limite = Pattern.compile("multipart/form-data;\\s*boundary=\"?([^\";]+)").matcher(tipo);
            if (limite.find()) leerMultipart(cuerpo, limite.group(1), campos, archivos);
            else for (String par : cuerpo.split("&")) {
                String[] kv = par.split("=", 2);
                if (kv.length == 2) campos.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            String accion = campos.getOrDefault("accion", "");
            if (accion.equals("puntos_ronda")) respuesta = puntos(campos.getOrDefault("id_puesto", ""));
            else if (accion.equals("registrar_evento")) respuesta = registrar(campos, archivos);
            else respuesta = "{\"ok\":false,\"msg\":" + json("Acción desconocida: '" + accion + "'") + "}";
        } catch (Exception e) {
            respuesta = "{\"ok\":false,\"msg\":" + json("Error del servidor: " + e) + "}";
        }
        byte[] r = respuesta.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, r.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r);
        }
    }

    /** Splits a multipart body (bytes as ISO-8859-1 text) into fields and saved files. */
    static void leerMultipart(String cuerpo, String limite, Map<String, String> campos, List<Path> archivos) throws IOException {
        for (String parte : cuerpo.split("--" + Pattern.quote(limite))) {
            int fin = parte.indexOf("\r\n\r\n");
            if (fin < 0) continue;
            String cabecera = parte.substring(0, fin);
            String contenido = parte.substring(fin + 4, parte.length() - 2);
            Matcher nombre = Pattern.compile("name=\"([^\"]*)\"").matcher(cabecera);
            Matcher archivo = Pattern.compile("filename=\"([^\"]*)\"").matcher(cabecera);
            if (!nombre.find()) continue;
            if (archivo.find()) {
                Path destino = RECIBIDO.resolve(System.currentTimeMillis() + "_" + nombre.group(1) + "_"
                        + Paths.get(archivo.group(1)).getFileName());
                Files.write(destino, contenido.getBytes(ISO_8859_1));
                archivos.add(destino);
            } else {
                campos.put(nombre.group(1), new String(contenido.getBytes(ISO_8859_1), UTF_8));
            }
        }
    }

    static String puntos(String idPuesto) throws IOException {
        StringBuilder data = new StringBuilder();
        for (String linea : Files.readAllLines(DATOS, UTF_8)) {
            String[] c = linea.split("\t", -1);
            if (!c[0].equals(idPuesto)) continue;
            if (data.length() > 0) data.append(',');
            data.append("{\"id_punto\":").append(c[1]).append(",\"orden\":").append(c[2])
                    .append(",\"nombre\":").append(json(c[3]))
                    .append(",\"latitud\":").append(c[4].isEmpty() ? "null" : c[4])
                    .append(",\"longitud\":").append(c[5].isEmpty() ? "null" : c[5])
                    .append(",\"radio_metros\":").append(c[6])
                    .append(",\"codigo_qr\":").append(c[7].isEmpty() ? "null" : json(c[7]))
                    .append(",\"requiere_video\":").append(c[8]).append('}');
        }
        return "{\"ok\":true,\"data\":[" + data + "]}";
    }

    static String registrar(Map<String, String> campos, List<Path> archivos) throws IOException {
        StringBuilder linea = new StringBuilder(LocalDateTime.now().withNano(0).toString());
        campos.forEach((k, v) -> linea.append(' ').append(k).append('=').append(json(v)));
        for (Path a : archivos) linea.append(' ').append(a.getFileName()).append(" (").append(Files.size(a)).append(" bytes)");
        System.out.println(linea);
        Files.writeString(RECIBIDO.resolve("eventos.log"), linea + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "{\"ok\":true,\"msg\":\"Evento registrado.\"}";
    }

    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
