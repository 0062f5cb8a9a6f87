/*
 * Shared base for the window tests. It starts the JavaFX runtime once, copies the database into
 * the working directory, empties data/ before each test and hides the window afterwards. aufgabe
 * and gespeichert write and read task files without the GUI. starten, fx, finde, blatt, klicke,
 * druecke and anfrage drive the real Checker window. Every scene access goes through fx, which
 * runs the code on the FX application thread and waits for its result.
 */
package gui;

import config.Config;
import config.Jsontransformer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import task.Task;

/**
 * Gemeinsame Grundlage der Tests: startet das echte Fenster im
 * Startverzeichnis der Tests und bedient es ueber die Controls der Szene.
 */
abstract class FensterTest {

    /**
     * Read from the system property "projekt". If the property is missing, Path.of receives null
     * and class initialisation fails.
     */
    static final Path PROJEKT = Path.of(System.getProperty("projekt"));
    static final String HIER = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * JUnit makes a new instance per test, so stage and scene stay null until that test calls
     * starten.
     */
    Stage stage;
    Scene scene;

    @BeforeAll
    static void vorbereiten() throws Exception {
        try {
            // startup throws IllegalStateException when the runtime already runs, as it does for
            // the second test class in the same JVM.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException schonGestartet) {
        }
        // Without this, hiding the last window would end the FX runtime, and later runLater calls
        // would never run.
        Platform.setImplicitExit(false);
        Files.copy(PROJEKT.resolve("mondial_sqlite.db"), Path.of("mondial_sqlite.db"), StandardCopyOption.REPLACE_EXISTING);
    }

    @BeforeEach
    void leeren() throws Exception {
        var data = Path.of(Config.DATA);
        // walk lists a folder before its contents, so the reverse order deletes files before their
        // folders. Failed deletes are ignored.
        if (Files.exists(data)) {
            try (var pfade = Files.walk(data)) {
                pfade.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // kein Aufgabenserver: Verbindung wird sofort abgelehnt
        Config.url = "http://" + HIER + ":1/data/";
    }

    @AfterEach
    void schliessen() throws Exception {
        if (stage != null) {
            fx(() -> {
                stage.hide();
                return null;
            });
        }
    }

    /**
     * Legt eine Aufgabe in data/ an; Spalten und Zeilen liefert die
     * Referenzanfrage auf der Datenbank.
     */
    static Task aufgabe(String name, String pfad, String referenz, boolean namen, boolean typen, boolean reihenfolge) throws Exception {
        new File(Config.DATA).mkdir();
        var cfg = new Config();
        // The database has to be open for anfragen. getSpalten is read after anfragen because it
        // gives the columns of that query.
        cfg.initDB();
        var task = new Task();
        task.setDateiname(name);
        task.setVersion(1);
        task.setPfad(pfad);
        task.setAufgabe("<p>Aufgabe " + name + "</p>");
        task.setSpaltennamenRelevant(namen);
        task.setSpaltentypenRelevant(typen);
        task.setReihenfolgerelevant(reihenfolge);
        cfg.setTask(task);
        task.setErgebnisse(cfg.anfragen(referenz));
        task.setSpalten(cfg.getSpalten());
        task.setLoesung("");
        cfg.dbSchliessen();
        new Jsontransformer().taskSchreiben(task);
        return task;
    }

    static Task gespeichert(String name) {
        return new Jsontransformer().taskLesen(name + "@1.json");
    }

    void starten() throws Exception {
        // Calls init and then start, in the order a JavaFX launcher uses, but both run here on the
        // FX thread.
        fx(() -> {
            var checker = new Checker();
            checker.init();
            stage = new Stage();
            checker.start(stage);
            scene = stage.getScene();
            return null;
        });
    }

    /**
     * Anything the callable throws, errors included, reaches the caller wrapped by get. After 60 s
     * a TimeoutException is thrown. It must not be called from the FX thread, because it would
     * then wait on itself until the timeout.
     */
    static <T> T fx(Callable<T> aufgabe) throws Exception {
        var ergebnis = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                ergebnis.complete(aufgabe.call());
            } catch (Throwable t) {
                ergebnis.completeExceptionally(t);
            }
        });
        return ergebnis.get(60, TimeUnit.SECONDS);
    }

    <T extends Node> T finde(Class<T> art, Predicate<T> passt) {
        // Needs a started window, because scene is null before starten.
        return finde(scene.getRoot(), art, passt);
    }

    /**
     * Depth-first in child order, testing the node before its children. It returns the first
     * match, or null when nothing matches.
     */
    private static <T extends Node> T finde(Node knoten, Class<T> art, Predicate<T> passt) {
        if (art.isInstance(knoten) && passt.test(art.cast(knoten))) {
            return art.cast(knoten);
        }
        if (knoten instanceof Parent p) {
            for (var kind : p.getChildrenUnmodifiable()) {
                var treffer = finde(kind, art, passt);
                if (treffer != null) {
                    return treffer;
                }
            }
        }
        return null;
    }

    /** Die Meldungszeile des Fensters (Spalte 1, Zeile 6). */
    String info() throws Exception {
        // Integer.valueOf(6).equals also copes with labels that have no row index set.
        return fx(() -> finde(Label.class, l -> l.getParent() == scene.getRoot()
                && Integer.valueOf(6).equals(GridPane.getRowIndex(l))).getText());
    }

    void anfrage(String sql) throws Exception {
        fx(() -> {
            // Takes the first TextArea found, which the tests treat as the query field.
            finde(TextArea.class, t -> true).setText(sql);
            return null;
        });
    }

    void druecke(String knopf) throws Exception {
        fx(() -> {
            // fire runs the button's action as a click would. An unknown label text leads to a
            // NullPointerException.
            finde(Button.class, b -> b.getText().equals(knopf)).fire();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    TreeView<Text> baum() {
        return finde(TreeView.class, t -> true);
    }

    TreeItem<Text> blatt(String name) throws Exception {
        return fx(() -> suche(baum().getRoot(), name));
    }

    /**
     * Depth-first over the tree items. Item values must be non-null, and null is returned when no
     * text matches, as the delete test expects.
     */
    private static TreeItem<Text> suche(TreeItem<Text> ti, String name) {
        if (ti.getValue().getText().equals(name)) {
            return ti;
        }
        for (var kind : ti.getChildren()) {
            var treffer = suche(kind, name);
            if (treffer != null) {
                return treffer;
            }
        }
        return null;
    }

    void klicke(String name, MouseButton taste) throws Exception {
        // blatt already runs on the FX thread itself, so it is called outside the lambda. A
        // missing leaf leads to a NullPointerException here.
        var text = blatt(name).getValue();
        fx(() -> {
            // Sends a single press at coordinates 0, 0 with click count 1. The button-down flag is
            // set only for the button used, and no pick result is given.
            text.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, taste, 1,
                    false, false, false, false, taste == MouseButton.PRIMARY, false,
                    taste == MouseButton.SECONDARY, false, false, false, null));
            return null;
        });
    }

    /** Pfad eines Knotens im Baum, z.B. Aufgaben/SQL/Grundlagen/name@1. */
    static String pfad(TreeItem<Text> ti) {
        // Recurses up to the item that has no parent, so the root's text comes first.
        return ti.getParent() == null ? ti.getValue().getText() : pfad(ti.getParent()) + "/" + ti.getValue().getText();
    }
}
