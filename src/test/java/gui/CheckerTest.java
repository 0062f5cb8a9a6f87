/*
 * Runs each user-facing function of the checker through the real window: start, fetching tasks
 * from a server, showing a task, saving, deleting and restoring the last session. Each test first
 * prepares files in data/ or Config state, then calls starten and inspects the scene or the files
 * on disk. FensterTest clears data/ before each test and points Config.url at a refused port. Only
 * the server test replaces that URL, with one of its own.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.Config;
import config.Jsontransformer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;

/**
 * Je Aufgabe des Programms ein Test durch das echte Fenster.
 */
class CheckerTest extends FensterTest {

    @Test
    void startLegtDataAnUndZeigtTabellenUndAufgaben() throws Exception {
        starten();
        // The title is compared as a fixed string, version included.
        assertEquals("SQLChecker: Pruefe Loesungen zu SQL-Aufgaben (Version 1.1)", stage.getTitle());
        // leeren deleted data/, so this directory is created by the start itself.
        assertTrue(new File(Config.DATA).isDirectory());
        // Country is a table of the database that vorbereiten copied into the working directory.
        assertTrue(fx(() -> finde(ListView.class, l -> l.getItems().contains("Country")) != null));
        // Hides the first window so the second start builds a fresh scene that includes the new
        // task file.
        schliessen();

        aufgabe("staedte", "SQL/Grundlagen", "SELECT Name FROM City", false, false, false);
        starten();
        // The tree path is the root "Aufgaben", then each part of the task's Pfad, then
        // name@version.
        assertEquals("Aufgaben/SQL/Grundlagen/staedte@1", pfad(blatt("staedte@1")));
    }

    @Test
    void neueAufgabenKommenVomAufgabenserver() throws Exception {
        // A local task exists before the server starts, so the test can show that fetching leaves
        // it unchanged.
        aufgabe("grossstaedte", "SQL/Grundlagen", "SELECT Name FROM City", false, false, false);
        int port;
        // Port 0 makes the system pick a free port. The socket is closed at once so the server
        // process can bind that port.
        try (var s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Starts the server script as a separate JVM in source-file mode, using the running JDK's
        // java binary. The port and folder are passed as arguments. inheritIO shows its output in
        // the test log.
        var server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                PROJEKT.resolve("stubs/AufgabenServer.java").toString(), "" + port,
                PROJEKT.resolve("stubs/aufgaben").toString()).inheritIO().start();
        try {
            // Polls every 100 ms until the server accepts a connection. Once versuch passes 300,
            // the 302nd failure is rethrown, after about 30 s of sleeping.
            for (var versuch = 0; ; versuch++) {
                try (var s = new Socket(HIER, port)) {
                    break;
                } catch (Exception e) {
                    if (versuch > 300) throw e;
                    Thread.sleep(100);
                }
            }
            // Replaces the refused URL set by leeren. The trailing /data/ matches the server's
            // context.
            Config.url = "http://" + HIER + ":" + port + "/data/";
            // The server is destroyed in finally right after starten, and the files are checked
            // only afterwards. So the download must finish during the start itself.
            starten();
        } finally {
            server.destroy();
        }
        assertTrue(new File("data/asien@1.json").isFile());
        assertTrue(new File("data/grosselaender@1.json").isFile());
        // The local task keeps the text written by aufgabe.
        assertEquals("<p>Aufgabe grossstaedte</p>", gespeichert("grossstaedte").getAufgabe());
        var neu = blatt("asien@1");
        assertEquals("Aufgaben/SQL/Joins/asien@1", pfad(neu));
        // Newly fetched leaves are drawn with a blue stroke, while the older local leaf has none.
        assertEquals(Color.BLUE, neu.getValue().getStroke());
        assertNull(blatt("grossstaedte@1").getValue().getStroke());
    }

    @Test
    void linksklickZeigtAufgabe() throws Exception {
        var task = aufgabe("staedte", "SQL/Grundlagen", "SELECT Name FROM City", true, false, true);
        task.setLoesung("SELECT Name FROM City WHERE 1");
        new Jsontransformer().taskSchreiben(task);
        // "{" is not valid JSON and serves as the unreadable file.
        Files.writeString(Path.of("data/kaputt@1.json"), "{");
        starten();
        klicke("staedte@1", MouseButton.PRIMARY);
        // eine unlesbare Datei laesst die angezeigte Aufgabe stehen
        klicke("kaputt@1", MouseButton.PRIMARY);

        assertEquals("SELECT Name FROM City WHERE 1", fx(() -> finde(TextArea.class, t -> true).getText()));
        assertNotNull(fx(() -> finde(Label.class, l -> l.getText().equals("staedte"))));
        assertTrue(fx(() -> finde(CheckBox.class, c -> GridPane.getRowIndex(c) == 4).isSelected()));
        assertFalse(fx(() -> finde(CheckBox.class, c -> GridPane.getRowIndex(c) == 5).isSelected()));
        assertTrue(fx(() -> finde(CheckBox.class, c -> GridPane.getRowIndex(c) == 6).isSelected()));
        // The WebView loads its HTML asynchronously, so the text is polled up to 100 times at 100
        // ms. The document is null until it has loaded.
        var seite = "";
        for (var i = 0; i < 100 && !seite.contains("Aufgabe staedte"); i++) {
            Thread.sleep(100);
            seite = fx(() -> {
                var dok = finde(WebView.class, w -> true).getEngine().getDocument();
                return dok == null ? "" : dok.getDocumentElement().getTextContent();
            });
        }
        assertTrue(seite.contains("Aufgabe staedte"), seite);
    }

    @Test
    void speichernSchreibtAnfrageInDatei() throws Exception {
        aufgabe("staedte", "SQL/Grundlagen", "SELECT Name FROM City", false, false, false);
        starten();
        klicke("staedte@1", MouseButton.PRIMARY);
        anfrage("SELECT Name FROM Country");
        druecke("Speichern");

        // info() is passed again as the message so that a failure shows the actual text.
        assertTrue(info().startsWith("erfolgreich gespeichert an "), info());
        assertEquals("SELECT Name FROM Country", gespeichert("staedte").getLoesung());

        // ein Verzeichnis an Stelle der Datei: Speichern scheitert
        Files.delete(Path.of("data/staedte@1.json"));
        // A directory under the task file's name makes writing fail while the task stays
        // displayed.
        Files.createDirectory(Path.of("data/staedte@1.json"));
        druecke("Speichern");
        assertTrue(info().startsWith("Schreiben von Json gescheitert: "), info());
    }

    @Test
    void rechtsklickLoeschtAufgabe() throws Exception {
        for (var name : List.of("staedte", "laender", "fluesse", "berge")) {
            aufgabe(name, "SQL/Grundlagen", "SELECT Name FROM City", false, false, false);
        }
        starten();
        klicke("laender@1", MouseButton.PRIMARY);
        // The right click goes to a leaf other than the displayed one, so deleting must not change
        // which task is shown.
        klicke("staedte@1", MouseButton.SECONDARY);

        assertEquals("Loeschen erfolgreich.", info());
        assertFalse(new File("data/staedte@1.json").exists());
        assertNull(blatt("staedte@1"));
        assertEquals("Aufgaben/SQL/Grundlagen/laender@1", pfad(blatt("laender@1")));

        // gespeichert wird die angezeigte Aufgabe; zwei Runden, damit keine
        // Reihenfolge der Dateien im Ordner den Fehler verdeckt
        anfrage("SELECT 1");
        druecke("Speichern");
        klicke("fluesse@1", MouseButton.PRIMARY);
        klicke("berge@1", MouseButton.SECONDARY);
        anfrage("SELECT 2");
        druecke("Speichern");
        assertEquals("SELECT 1", gespeichert("laender").getLoesung());
        assertEquals("SELECT 2", gespeichert("fluesse").getLoesung());
    }

    @Test
    void naechsterStartZeigtLetzteAufgabeUndAnfrage() throws Exception {
        aufgabe("staedte", "SQL/Grundlagen", "SELECT Name FROM City", false, false, false);
        aufgabe("laender", "SQL/Grundlagen", "SELECT Name FROM Country", false, false, false);
        // was der Schliessen-Handler tut: Task mit getippter Anfrage in cfg.xml sichern
        var cfg = new Config();
        cfg.dateiLaden(new File("data/staedte@1.json"));
        cfg.getTask().setLoesung("SELECT Name FROM City WHERE Country = 'D'");
        // The test expects null from store when the write succeeds.
        assertNull(Config.store(cfg));

        starten();
        // The restored query comes from cfg.xml, not from the empty Loesung in the task file.
        assertEquals("SELECT Name FROM City WHERE Country = 'D'", fx(() -> finde(TextArea.class, t -> true).getText()));
        assertEquals("staedte@1", fx(() -> baum().getSelectionModel().getSelectedItem().getValue().getText()));
    }
}
