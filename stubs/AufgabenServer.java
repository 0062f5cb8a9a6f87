/*
 * Stand-in fuer den Aufgabenserver hinter Config.url (http://aufgaben.example/data/).
 * Er liefert unter /data/ eine Verzeichnisliste im Stil eines Apache-Index
 * (fuenf Kopf-Links, dann ein Link je .json-Datei) und unter /data/NAME den
 * Inhalt der Datei. Der Ordner wird bei jeder Anfrage neu gelesen.
 *
 * Start: java stubs/AufgabenServer.java PORT ORDNER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class AufgabenServer {

    private static void beantworten(HttpExchange ex, File ordner) throws IOException {
        var name = ex.getRequestURI().getPath().substring("/data/".length());
        byte[] inhalt;
        var status = 200;
        if (name.isEmpty()) {
            var html = new StringBuilder("<html><body><h1>Index of /data</h1>"
                    + "<a href=\"?C=N;O=D\">Name</a><a href=\"?C=M;O=A\">Last modified</a>"
                    + "<a href=\"?C=S;O=A\">Size</a><a href=\"?C=D;O=A\">Description</a>"
                    + "<a href=\"/\">Parent Directory</a>\n");
            var dateien = ordner.list((d, n) -> n.endsWith(".json"));
            Arrays.sort(dateien);
            for (var d : dateien) {
                html.append("<a href=\"").append(d).append("\">").append(d).append("</a>\n");
            }
            inhalt = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        } else {
            var datei = new File(ordner, name);
            if (name.contains("/") || !datei.isFile()) {
                status = 404;
                inhalt = "nicht gefunden".getBytes(StandardCharsets.UTF_8);
            } else {
                inhalt = Files.readAllBytes(datei.toPath());
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        ex.sendResponseHeaders(status, inhalt.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(inhalt);
        }
    }

    public static void main(String[] args) throws IOException {
        var ordner = new File(args[1]);
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/data/", ex -> beantworten(ex, ordner));
        server.start();
        System.out.println("Aufgabenserver auf Port " + args[0] + " fuer " + args[1]);
    }
}
