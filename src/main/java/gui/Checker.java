/*
 * Runs a JavaFX window for checking SQL answers to stored tasks. init opens the data folder,
 * config and database and wires the controls; start builds the layout, fills the task tree from
 * the JSON files and restores the task that was current at startup. Task files load through cfg,
 * which holds the single current task, so a loaded file replaces what the labels and query area
 * show. A query runs through cfg, and pruefeErgebnis compares columns and rows with the task's
 * expected result. The tree marks solved tasks bold and newly downloaded ones blue.
 */
package gui;

import config.Config;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import task.Task;

public class Checker extends Application {
    private Stage primaryStage;
    private Stage neueDB;
    private Button speichern = new Button("Speichern");
    private ChoiceBox<String> datenbank = new ChoiceBox<>();
    private Button dbNeu = new Button("Datenbankverbindungen\nverwalten");
    private Label dateiname = new Label();
    private Label version = new Label();
    private Button anfragen = new Button("Anfrage ausfuehren");
    private CheckBox spaltennamenRelevant = new CheckBox();
    private CheckBox spaltentypenRelevant = new CheckBox();
    private CheckBox reihenfolgeRelevant = new CheckBox();
    private ListView<String> kategorien = new ListView<>();
    /**
     * Each node's text is one path segment below the root "Aufgaben", and the leaves are task
     * files without ".json". fetten and treeSelektieren find nodes by comparing these texts.
     */
    private TreeView<Text> tree = new TreeView<>(new TreeItem<>(new Text("Aufgaben")));
    /**
     * Set after the first pass of fuelleDateiausgabe so later passes don't add nodes again; it is
     * cleared only when a file is deleted and the tree is rebuilt.
     */
    private boolean treeErzeugt = false;
    private ListView<String> tabellen = new ListView<>();
    private Label info = new Label("");
    private WebView aufgabe = new WebView();
    private TextArea anfrage = new TextArea("SELECT\n  FROM\n  WHERE");
    private ScrollPane ergebnisausgabe = new ScrollPane();
    private GridPane root;
    private Config cfg;
    /**
     * Becomes true only when the data folder is usable and cfg.initDB succeeds; otherwise start
     * shows an error and exits.
     */
    private boolean startok = false;
    private List<String> alleDateien = new ArrayList<>();
    /**
     * The network lookup for new task files runs once, on the first call of fuelleDateiausgabe.
     */
    private boolean internetGeprueft = false;
    /**
     * Keeps the task that was current right after init, because building the tree loads every file
     * into cfg and so replaces its current task; start restores it.
     */
    private Task initTask = new Task();

    /**
     * Copies the query text into the current task. When a task counted as solved but its stored
     * solution differs from the new text, it is marked unsolved and its tree node is set back to
     * normal weight first.
     */
    private void fuelleTask() {
        var task = cfg.getTask();

        if (task.isGeloest() && !task.getLoesung().equals(anfrage.getText())) {
            task.setGeloest(false);
            fetten(false,false, tree.getRoot(),cfg.taskDateiname());
        }
        task.setLoesung(anfrage.getText());
        cfg.setTask(task);
    }

    /**
     * Returns true when Config.DATA is a writable directory, creating it if it is missing; returns
     * false if creation fails or the path is a plain file or read-only.
     */
    private boolean pruefeDateiordner() {
        var f = new File(Config.DATA);
        if (!f.exists()) {
            if (!f.mkdir()) return false;
        } else if (!f.isDirectory() || !f.canWrite()) return false;
        return true;
    }

    private void nutzeDatenbank() {

        // The table list is filled only when it is empty, so loading another task file keeps the
        // list from the active connection.
        this.info.setText("");
        if (this.tabellen.getItems() == null || this.tabellen.getItems().isEmpty()) {


                this.tabellen.setItems(FXCollections.observableArrayList(cfg.getTabellen()));


        }
    }

    /**
     * Calls fuelleTask, then shows the text returned by cfg.speichereTask in the info label.
     */
    private void taskSpeichern() {

        fuelleTask();
        info.setText(cfg.speichereTask());

    }

    /**
     * Adds the file's node under its slash-separated task path. For example, path "SQL/Join" and
     * file "a1.json" give the segments ["SQL","Join","a1"]. Existing nodes are followed while a
     * child's text matches the next segment, and the rest are created beneath the last match.
     */
    private void treeErgaenzen(String pfadangabe, String dateiname, File f) {
        var pfad = pfadangabe.split("/");
        pfad = Arrays.copyOf(pfad, pfad.length + 1);
        pfad[pfad.length - 1] = dateiname.replaceAll("\\.json", "");
        var pos = 0;
        TreeItem<Text> ti = tree.getRoot();


        TreeItem<Text> gefunden = ti;
        // The walk stops when a segment has no matching child or the current node has no children.
        // An empty root is a leaf, so the first file creates its whole chain.
        while (pos < pfad.length && gefunden != null && !ti.isLeaf()) {
            gefunden = null;
            for (TreeItem<Text> tmp : ti.getChildren()) {
                if (tmp.getValue().getText().equals(pfad[pos])) {
                    gefunden = tmp;
                }
            }
            if (gefunden != null) {
                ti = gefunden;
                pos = pos + 1;
            }
        }
        // When every segment already matched, such as a second file with the same path and name,
        // nothing is added.
        if (pos < pfad.length) {
            for (var i = pos; i < pfad.length; i++) {
                final var text = new Text(pfad[i]);
                // Only the new leaf is made bold, and only when the task that cfg loaded last is
                // solved.
                if (i == pfad.length-1 && cfg.getTask().isGeloest()) {
                    text.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.EXTRA_BOLD, Font.getDefault().getSize()));
                }

                final var neu = new TreeItem<Text>(text);
                ti.getChildren().add(neu);
                // Siblings are re-sorted after each insert, so every level stays in alphabetical
                // order by text.
                ti.getChildren().sort((t1, t2) -> t1.getValue().getText().compareTo(t2.getValue().getText()));
                ti = neu;

                if (i == pfad.length - 1) {
                    // Only leaves get a handler. A right click deletes the file and rebuilds the
                    // whole tree, and a left click loads the task.
                    text.setOnMousePressed(e-> {
                        if (e.getButton() == MouseButton.SECONDARY) {
                            info.setText(cfg.dateiLoeschen(f));
                            // Clearing the root's children and resetting treeErzeugt makes the
                            // next fuelleDateiausgabe rebuild the tree from the remaining files.
                            tree.getRoot().getChildren().retainAll(new ArrayList<>());
                            treeErzeugt = false;
                            // fuelleDateiausgabe laedt alle Dateien, danach gilt wieder der angezeigte Task
                            var angezeigt = cfg.getTask();
                            fuelleDateiausgabe();
                            cfg.setTask(angezeigt);
                            baumEntfalten(tree.getRoot());
                        }

                        if (e.getButton() == MouseButton.PRIMARY) {
                            info.setText("");
                            dateiLaden(f);
                        }
                    });

                }
            }
        } else
            return;
    }


    /**
     * The table list is refreshed only when cfg reports a successful load, but leseTask always
     * shows cfg's current task.
     */
    private void dateiLaden(File file) {

        if (cfg.dateiLaden(file)) {
                nutzeDatenbank();
        }

            leseTask();
    }

    /**
     * Lists the JSON files in Config.DATA except the config file itself. Each file is loaded into
     * cfg only to read its path and solved state for the tree, so cfg's current task is the last
     * file loaded when this returns.
     */
    private void fuelleDateiausgabe() {
        var ordner = new File(Config.DATA);
        var jsons = ordner.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".json") && !f.getName().equals(Config.CFG)) {
                    return true;
                }
                return false;
            }
        });

        Set<String> imNetz = new HashSet<>();
        if(cfg.isInternetsuche() && !this.internetGeprueft) {
                // imNetz starts with the files that cfg reports online, and every name already
                // present locally is removed from it. Only files that are online but missing
                // locally remain to be downloaded.
                imNetz = cfg.imNetzVorhanden();
        }

        // alleDateien grows on every call, and files are added to the tree only while treeErzeugt
        // is false.
        for (var f : jsons) {
            if (f.isFile()) {
                alleDateien.add(f.getName());
                if (!treeErzeugt) {
                    cfg.dateiLaden(f);
                    treeErgaenzen(cfg.getTask().getPfad(), f.getName(), f);
                    imNetz.remove(f.getName());
                }
            }
        }
        treeErzeugt = true;

        if (!this.internetGeprueft) {
            info.setText("Suche neue Aufgaben im Netz");
            // Each remaining online file is downloaded into Config.DATA, loaded, added to the tree
            // and then drawn thin and blue to mark it as new.
            for(var s: imNetz) {

                    cfg.netzdateiLaden(s);
                    var f = new File(Config.DATA + "/" + s);
                    cfg.dateiLaden(f);
                    treeErgaenzen(cfg.getTask().getPfad(), s, f);
                    fetten(true,false, tree.getRoot(),s.replaceAll("\\.json", "") );

            }
            baumEntfalten(tree.getRoot());
            info.setText("");
        }
        this.internetGeprueft = true;
    }

    /**
     * Expands the given node and every node below it, depth first.
     */
    private void baumEntfalten(TreeItem<Text> ti) {
        if (!ti.isLeaf()) {
            ti.getChildren().forEach(t -> baumEntfalten(t));
        }
        ti.setExpanded(true);
    }

    /**
     * Shows cfg's current task: its HTML text in the WebView, its file name and version, its
     * categories and its three relevance flags. The saved solution is placed in the query area,
     * and its tree node is made bold if the task is solved.
     */
    private void leseTask() {
        var task = cfg.getTask();

        aufgabe.getEngine().loadContent(task.getAufgabe());
        dateiname.setText(task.getDateiname());

        kategorien.getSelectionModel().clearSelection();

        for (var s : task.getKategorien()) {
            kategorien.getSelectionModel().select(s);
        }

        spaltennamenRelevant.setSelected(task.isSpaltennamenRelevant());
        spaltentypenRelevant.setSelected(task.isSpaltentypenRelevant());
        reihenfolgeRelevant.setSelected(task.isReihenfolgerelevant());
        anfrage.setText(task.getLoesung());
        version.setText("" + task.getVersion());
        // A solved task is bolded here, but an unsolved one is not set back to normal weight.
        if (task.isGeloest()) fetten(  false, true, tree.getRoot(),cfg.taskDateiname());

    }

    /**
     * Checks the result in three stages, and each failing stage shows a message and returns. First
     * the column count must match, then the column types and names where the task says they
     * matter. Last the rows are matched as a multiset. Matched rows are removed from ergebnis, so
     * this list, which belongs to the caller, is changed.
     */
    private void pruefeErgebnis(List<List<String>> ergebnis) {
        var ergspalten = cfg.getSpalten();
        var ok = cfg.getTask().getErgebnisse();
        var okspalten = cfg.getTask().getSpalten();
        var namenRelevant = cfg.getTask().isSpaltennamenRelevant();
        var typenRelevant = cfg.getTask().isSpaltentypenRelevant();
        var reihenfolgeRelevant = cfg.getTask().isReihenfolgerelevant();
        if (ergspalten.size() != okspalten.size()) {
            info.setText("falsche Spaltenzahl im Ergebnis, erwartet: " + okspalten.size());
            if (cfg.taskNichtGeloest()) fetten(false,false,tree.getRoot(),cfg.taskDateiname());
            return;
        }

        var spaltencheck = "";
        for (var i = 0; i < okspalten.size(); i++) {
            var ergs = ergspalten.get(i);
            var oks = okspalten.get(i);
            // All column mismatches are collected before the method returns, so a student sees
            // every wrong type and name at once.
            if (typenRelevant && ergs.getTyp() != oks.getTyp()) {
                spaltencheck = spaltencheck + "falscher Typ von Spalte " + (i + 1) + ", erwartet: " + spaltentyp(oks.getTyp()) + " gefunden: " + spaltentyp(ergs.getTyp()) + "\n";
            }
            if (namenRelevant && !ergs.getName().equalsIgnoreCase(oks.getName())) {
                spaltencheck = spaltencheck + "falscher Name von Spalte " + (i + 1) + ", erwartet: " + oks.getName() + " gefunden: " + ergs.getName() + "\n";
            }

        }

        if (!spaltencheck.equals("")) {
            info.setText(spaltencheck);
            if (cfg.taskNichtGeloest()) fetten(false,false,tree.getRoot(),cfg.taskDateiname());
            return;
        }

        var nok = new ArrayList<List<String>>();
        var falscheReihenfolge = new ArrayList<List<String>>();
        // Under order checking, every result row starts out suspect, and rows are cleared when
        // they are matched at the head of the remaining list.
        if(reihenfolgeRelevant) {
                for (var e : ergebnis) {
                    falscheReihenfolge.add(e);
                }

        }
        var kommentar = "";
        // Each expected row removes the first equal row still in ergebnis. For example, with
        // expected [A,B] and result [B,A,C], A matches at index 1 and leaves [B,C]. Then B matches
        // at index 0, so only B leaves falscheReihenfolge. C stays as an extra row, and A and C
        // are shown as out of order.
        for (var o : ok) {
            var gefunden = false;
            for (var j = 0; j < ergebnis.size(); j++) {
                var e = ergebnis.get(j);
                if (listengleich(o, e)) {
                    if (reihenfolgeRelevant && j == 0) falscheReihenfolge.remove(e);
                    ergebnis.remove(j);
                    gefunden = true;
                    break;
                }
            }
            if (!gefunden) {
                nok.add(o);
            }
        }
        var gp = new GridPane();
        // The answer counts as correct only with no missing rows, no extra rows and, when order
        // matters, no row out of order.
        if (nok.isEmpty() && ergebnis.isEmpty() && falscheReihenfolge.isEmpty()) {
            info.setText("Ergebnis ist korrekt");
            fuelleTask();
            if (cfg.taskGeloest()) fetten(false,true,tree.getRoot(),cfg.taskDateiname());

        } else {
            gp.setPadding(new Insets(3));
            gp.setHgap(3);
            var zeile = 0;
            if (!ergebnis.isEmpty()) {
                kommentar = ergebnis.size() + " falsche Zeilen im Ergebnis.\n";
                // Each heading spans as many grid columns as the first row in its section has
                // values.
                gp.add(new Label("folgende Zeilen liefert die Anfrage zuviel:"), 0, zeile++, ergebnis.get(0).size(), 1);
                for (var i = 0; i < ergebnis.size(); i++) {
                    var tmp = ergebnis.get(i);
                    for (var j = 0; j < tmp.size(); j++) {
                        gp.add(new Label(tmp.get(j)), j, zeile);
                    }
                    zeile++;
                }
            }

            if (!nok.isEmpty()) {
                kommentar = kommentar + "Es fehlen " + nok.size() + " Zeilen im Ergebnis.\n";
                gp.add(new Label("folgende Zeilen fehlen im Anfrageergebnis:"), 0, zeile++, nok.get(0).size(), 1);
                for (var i = 0; i < nok.size(); i++) {
                    var tmp = nok.get(i);
                    for (var j = 0; j < tmp.size(); j++) {
                        gp.add(new Label(tmp.get(j)), j, zeile);
                    }
                    zeile++;
                }
            }

            if (!falscheReihenfolge.isEmpty()) {
                kommentar = kommentar + "Es werden " + falscheReihenfolge.size() + " Zeilen in falscher Reihenfolge ausgegeben. ";
                gp.add(new Label("folgende Zeilen werden nicht in geforderter Reihenfolge ausgegeben:\n Ausgabe zeigt falsch sortierte Zeilen"), 0, zeile++, falscheReihenfolge.get(0).size(), 1);
                for (var i = 0; i < falscheReihenfolge.size(); i++) {
                    var tmp = falscheReihenfolge.get(i);
                    for (var j = 0; j < tmp.size(); j++) {
                        gp.add(new Label(tmp.get(j)), j, zeile);
                    }
                    zeile++;
                }
            }

            info.setText(kommentar);
            if (cfg.taskNichtGeloest()) fetten(false,false,tree.getRoot(),cfg.taskDateiname());
        }
        ergebnisausgabe.setContent(gp);
    }

    /**
     * Compares two rows position by position, using l1's length and the expected column types.
     * Float, real, double and decimal columns use the tolerant comparison, and all others need
     * equal strings.
     */
    private boolean listengleich(List<String> l1, List<String> l2) {
        var spalten = cfg.getTask().getSpalten();
        for (var i = 0; i < l1.size(); i++) {
            var styp = spalten.get(i).getTyp();
            if (styp == Types.FLOAT || styp == Types.REAL || styp == Types.DOUBLE || styp == Types.DECIMAL) {
                if (!nummernvergleich(l1.get(i), l2.get(i))) return false;
            } else if (!l1.get(i).equals(l2.get(i))) return false;
        }
        return true;
    }

    // numbers are equal within a relative tolerance of 0.1 percent
    private boolean nummernvergleich(String n1, String n2) {
        // The string "<null>" counts the same as a Java null, and two nulls are equal.
        if (n1 == null || n1.equals("<null>")) {
            if (n2 == null || n2.equals("<null>")) {
                return true;
            } else return false;
        }
        if (n2 == null || n2.equals("<null>")) return false;

        // Non-numeric text makes parseDouble throw NumberFormatException.
        var nr1 = Double.parseDouble(n1);
        var nr2 = Double.parseDouble(n2);
        // Values of nr1 below 0.001 and above -0.0001 have a tolerance too small to use, so both
        // numbers only need to fall in that same band.
        if (nr1<0.001 && nr1>-0.0001) {
            if (nr2<0.001 && nr2>-0.0001) return true; else return false;
        }

        // For nr1 = 200, intervall is 0.2, so any nr2 from 199.8 to 200.2 matches.
        var intervall = nr1 * 0.001;

        if (nr1 > 0) {
            if (nr2 >= nr1 - intervall && nr2 <= nr1 + intervall) return true; else return false;
        }
        // For a negative nr1 the interval is negative and the bounds swap. nr1 = -200 gives
        // intervall -0.2, so nr2 must lie between -200.2 and -199.8.
        if (nr2 <= nr1 - intervall && nr2 >= nr1 + intervall) {
            return true;
        } else return false;
    }

    /**
     * Turns a java.sql.Types code into the type name shown in column messages. Codes not listed
     * come back as "Typ " plus the number, for example Types.OTHER gives "Typ 1111".
     */
    private String spaltentyp(int typ) {
        return switch (typ) {
            case Types.BIGINT -> "BIGINT";
            case Types.INTEGER -> "INTEGER";
            case Types.TIMESTAMP -> "TIMESTAMP";
            case Types.TIME -> "TIME";
            case Types.CLOB -> "CLOB";
            case Types.BLOB -> "BLOB";
            case Types.REF -> "REF";
            case -104 -> "INTERVALDS";
            case -103 -> "INTERVALYM";
            case Types.ARRAY -> "ARRAY";
            case Types.BINARY -> "CHAR () FOR BIT DATA";
            case Types.DECIMAL -> "DECIMAL";
            case Types.DATE -> "DATE";
            case Types.BOOLEAN -> "BOOLEAN";
            case Types.CHAR -> "CHAR";
            case -102 -> "TIMESTAMP WITH LOCAL TIME ZONE";
            case -101 -> "TIMESTAMP WITH TIME ZONE";
            case Types.DOUBLE -> "DOUBLE";
            case Types.FLOAT -> "FLOAT";
            case Types.JAVA_OBJECT -> "OBJECT";
            case Types.LONGVARCHAR -> "LONG VARCHAR";
            case Types.NUMERIC -> "NUMERIC";
            case Types.LONGVARBINARY -> "LONG VARCHAR FOR BIT DATA";
            case Types.REAL -> "REAL";
            case Types.SMALLINT -> "SMALLINT";
            case Types.SQLXML -> "XML";
            case Types.STRUCT -> "STRUCT";
            case Types.VARBINARY -> "VARCHAR () FOR BIT DATA";
            case Types.VARCHAR -> "VARCHAR";
            default -> "Typ " + typ;
        };
    }

    /**
     * Searches the tree below knoten for nodes whose text equals name. It sets them extra bold or
     * normal depending on fett, and when color is true it then draws them thin with a blue
     * outline.
     */
    private void fetten(boolean color, boolean fett, TreeItem<Text> knoten, String name) {
        knoten.getChildren().forEach(t ->
        {
            final var text = t.getValue();
            if (text.getText().equals(name)) {
                if(fett) {
                    text.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.EXTRA_BOLD, Font.getDefault().getSize()));
                } else {
                    text.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.NORMAL, Font.getDefault().getSize()));
                }
                if(color) {
                    text.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.THIN, Font.getDefault().getSize()));
                    text.setStroke(Color.BLUE);
                }

                // This return leaves only the lambda for this child. Siblings are still checked,
                // but nodes below a match are not.
                return;
            }
            if (!t.isLeaf()) fetten(color, fett,t, name);
        });
    }

    /**
     * JavaFX calls init before start. On failure this returns early with startok still false, and
     * start then shows the error dialog.
     */
    public void init() {
        if (!pruefeDateiordner()) {
            return;
        }
        cfg = Config.load();
        // A missing or unreadable config does not stop startup, because a default Config is used
        // and a note is shown.
        if (cfg == null) {
            cfg = new Config();
            info.setText("Hinweis: Laden einer Konfigurationsdatei nicht moeglich");
        }
        if (cfg.initDB()) {
            startok = true;
            initTask = cfg.getTask();

            nutzeDatenbank();
            datenbank.setMinWidth(400);
            ergebnisausgabe.setMinHeight(160);
            ergebnisausgabe.setMaxHeight(220);
            tabellen.setMaxWidth(200);
            kategorien.setMaxWidth(200);
            info.setMaxHeight(70);
            info.setMinHeight(40);
            var def = Font.getDefault();
            info.setFont(Font.font(def.getFamily(), FontWeight.EXTRA_BOLD, def.getSize() + 1.0));
            // The three flags only show the task's settings and can't be changed here.
            spaltennamenRelevant.setDisable(true);
            spaltentypenRelevant.setDisable(true);
            reihenfolgeRelevant.setDisable(true);
            tree.setMinWidth(330);
            aufgabe.setMinHeight(80);
            aufgabe.setMaxHeight(220);
            aufgabe.setDisable(true);
            anfrage.setMaxHeight(80);
            anfrage.setMaxHeight(220);

            dateiname.setMinWidth(300);
            // The arrow keys move the tree selection without any click, so a primary mouse press
            // is fired on the selected node's Text to run its load handler. Inner nodes have no
            // handler, so nothing happens for them.
            tree.addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getEventType() == KeyEvent.KEY_RELEASED) {
                        if (event.getCode() == KeyCode.DOWN ||
                                event.getCode() == KeyCode.UP) {
                            final TreeItem<Text> item = tree.
                                    getSelectionModel().getSelectedItem();
                            info.setText("");
                            // runLater fires the event after the key event has been handled.
                            Platform.runLater(() -> item.getValue().fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED,
                                    0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false,
                                    false, true, false, false, false, false, false,
                                    null)));


                        }
                    }
                }
            });
            dbNeu.setOnAction(e -> {
                primaryStage.hide();
                neueDB.show();
            });

            // Switching the database closes the old connection before opening the chosen one. A
            // null message from dbNutzen means success, and the table list is always reloaded.
            datenbank.getSelectionModel().selectedItemProperty().addListener(
                    (obs, alt, neu) -> {
                        cfg.dbSchliessen();
                        var meldung = cfg.dbNutzen(neu);
                        info.setText("");
                        if (meldung != null) {
                            info.setText(meldung);
                        } else info.setText("Datenbankverbindung aufgebaut");
                        tabellen.setItems(FXCollections.observableArrayList(cfg.getTabellen()));

                    });
            anfragen.setOnAction(e -> {
                List<List<String>> ergebnisse = null;
                try {
                    ergebnisse = cfg.anfragen(anfrage.getText());
                } catch (SQLException se) {
                    var fehler = "";
                    var ex = se;
                    var weiter = true;
                    // Follows the chain of SQL exceptions and puts each message on its own line.
                    while (weiter) {
                        fehler = fehler + ex.getMessage() + "\n";
                        if (ex.getNextException() != null) {
                            ex = ex.getNextException();
                        } else
                            weiter = false;
                    }
                    info.setText(fehler);
                    // A failing query sets the task's tree node back to normal weight, without
                    // changing its stored solved state.
                    fetten(false,false,tree.getRoot(),cfg.taskDateiname());
                    return;
                } catch (Exception ex) {
                    info.setText("Anfrage gescheitert: " + ex.getMessage());
                    fetten(false,false,tree.getRoot(),cfg.taskDateiname());
                    return;

                }

                pruefeErgebnis(ergebnisse);
            });

            tabellen.setEditable(false);
            speichern.setOnAction(e -> {

                fuelleTask();
                taskSpeichern();
                // taskSpeichern zeigt die Fehlermeldung oder null
                if (info.getText() == null) info.setText("erfolgreich gespeichert an "+(new Date()));
            });

        }
    }

    /**
     * Selects the tree node whose text equals name. The search visits every branch, so with
     * repeated names the last match visited stays selected.
     */
    private void treeSelektieren(String name) {
        treeSelektieren(tree.getRoot(), name);
    }

    private void treeSelektieren(TreeItem<Text> ti, String name) {
        if (ti.getValue().getText().equals(name)) {
            tree.getSelectionModel().select(ti);
            return;
        }
        ti.getChildren().forEach(t -> {
            treeSelektieren(t, name);
        });
    }

    /**
     * Shows a blocking error dialog that waits until the user closes it.
     */
    private void abbruch() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Fehler bei Initialisierung");
        String s = "Programm nur nutzbar, wenn im Startverzeichnis ein beschreibbares Verzeichnis data nutzbar ist. Weiterhin muss DB-Treiber im Ordner lib vorhanden sein.";
        alert.setContentText(s);
        alert.showAndWait();
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Without a working start, the error is shown and the program exits before any window is
        // built.
        if (!startok) {
            abbruch();
            System.exit(0);
        }


        this.primaryStage = primaryStage;
        root = new GridPane();
        root.setPadding(new Insets(5));
        root.setHgap(5);
        root.setVgap(5);
        // Column 0 holds the tree, and the task data, task text, query and result go in column 1;
        // the table list sits in column 3.
        root.add(new Label("Anfragen (fett = korrektes Ergebnis)\nblau = neu\nLinksklick = auswaehlen   Rechtsklick = loeschen"), 0, 0);
        root.add(tree, 0, 1);
        // The tree has to be filled before initTask is restored below, because loading the files
        // replaces cfg's current task.
        fuelleDateiausgabe();
        GridPane.setRowSpan(tree, Integer.MAX_VALUE);

        var hbox2 = new HBox();
        hbox2.setSpacing(4);
        hbox2.getChildren().addAll(speichern);
        root.add(hbox2, 1, 0, 4, 1);

        var g1 = new GridPane();
        g1.add(new Label("Dateiname"), 1, 1);
        g1.add(dateiname, 2, 1);
        g1.add(new Label("Version"), 1, 2);
        g1.add(version, 2, 2);
        g1.add(new Label("Spaltennamen wichtig"), 1, 4);
        g1.add(spaltennamenRelevant, 2, 4);
        g1.add(new Label("Spaltentypen wichtig"), 1, 5);
        g1.add(spaltentypenRelevant, 2, 5);
        g1.add(new Label("Zeilenreihenfolge wichtig"), 1, 6);
        g1.add(reihenfolgeRelevant, 2, 6);
        g1.setHgap(4);
        root.add(g1, 1, 1);

        root.add(new Label("Aufgabe"), 1, 4);
        root.add(aufgabe, 1, 5, 1, 1);
        root.add(info, 1, 6);
        var hbox3 = new HBox();
        hbox3.setSpacing(4);
        hbox3.getChildren().addAll(new Label("Anfrage"), anfragen);
        root.add(hbox3, 1, 7);
        root.add(anfrage, 1, 8, 1, 1);
        root.add(new Label("Ergebnis"), 1, 9);
        root.add(ergebnisausgabe, 1, 10, 4, 1);

        root.add(new Label("vorhandene Tabellen"), 3, 1);
        root.add(tabellen, 3, 2, 1, 7);
        // initTask is put back as the current task, shown, and its tree node selected.
        cfg.setTask(initTask);
        leseTask();
        treeSelektieren(cfg.taskDateiname());
        var scene = new Scene(root);
        primaryStage.setTitle("SQLChecker: Pruefe Loesungen zu SQL-Aufgaben (Version 1.1)");
        primaryStage.setScene(scene);
        // Closing the window saves the query text into the task, stores the config, closes the
        // database and ends the process.
        primaryStage.setOnCloseRequest(e -> {
            fuelleTask();
            Config.store(cfg);
            cfg.dbSchliessen();
            System.exit(0);
        });
        primaryStage.show();
    }

    /**
     * Hands control to JavaFX, which calls init and then start.
     */
    public static void main(String[] s) {
        launch(s);
    }

}
