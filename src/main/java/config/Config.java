package config;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import task.Spalte;
import task.Task;

/**
 * Holds the application settings and the runtime state for one database connection. load and store
 * keep an instance in data/cfg.xml through XMLDecoder and XMLEncoder. The fields marked transient
 * hold runtime state that is rebuilt from the connection and from queries.
 */
public class Config {

    /**
     * Verzeichnis in dem alles gespeichert ist.
     */
    public static final String DATA = "data";
    /**
     * Datei in der die Konfiguration dieser Anwendung gespeichert ist.
     */
    public static final String CFG = "cfg.xml";
    /**
     * Datei in der die Konfiguration dieser Anwendung gespeichert ist.
     */
    public static final String CONFIG = DATA + "/" + CFG;
    /**
     * This is static, so every instance shares it. netzdateiLaden appends the stored href of a
     * file to it.
     */
    public static String url = "http://aufgaben.example/data/";

    private String aktiveDB = "jdbc:sqlite:mondial_sqlite.db";
    private Task task = new Task();
    private boolean internetsuche = true;

    /**
     * access to database
     */
    @XmlTransient
    private transient Connection con;
    // wird gefuellt in anfrage, bleibt konstant bis andere gestellt
    @XmlTransient
    private transient List<Spalte> spalten;
    @XmlTransient
    private transient List<String> tabellen;
    @XmlTransient
    private transient List<List<String>> ergebnisse;
    @XmlTransient
    private transient Map<String, String> netzdateien = new HashMap<>();


    /**
     * aktualisiert die Liste der im Netz vorhandenen Dateien
     *
     * @return Name der im Netz vorhanden Taskdateien
     */
    public Set<String> imNetzVorhanden() {
        try {
            Document doc = Jsoup.connect(url).get();
            Elements el = doc.getElementsByTag("a");
            for (int i = 5; i < el.size(); i++) {
                // The key is the link text and the value is its href. A repeated text overwrites
                // the earlier entry. Entries are never removed, so the map only grows across
                // calls.
                netzdateien.put(el.get(i).text(), el.get(i).attr("href"));
            }
        } catch (IOException ex) {
            System.err.println("Keine Verbindung zur Web-Seite moeglich");
        }

        // This is a live view of the map, so a later call changes a set already returned. After a
        // failed connection it still holds the earlier entries.
        return netzdateien.keySet();
    }

    public void netzdateiLaden(String f) {
        BufferedReader in = null;

        try {
            // f must be a name returned by imNetzVorhanden, because only those names have a stored
            // href.
            URL tmp = new URL(url + netzdateien.get(f));
            String json = "";
            in = new BufferedReader(new InputStreamReader(tmp.openStream(), "UTF-8"));
            // Only the first line is kept, because taskLesen also reads a single line of JSON.
            json = in.readLine();
            in.close();
            BufferedWriter writer = null;
            try {
                // The file is saved in DATA under the name f, so dateiLaden and taskLesen can find
                // it by that name.
                writer = new BufferedWriter(new FileWriter(DATA + "/" + f, Charset.forName("UTF-8")));
                writer.write(json);
            } catch (Exception ex) {
                System.err.println("Schreiben von Json gescheitert: " + ex);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException ex) {
                    System.err.println("Schreiben von Json gescheitert: " + ex);
                }
            }

        } catch (Exception ex) {
            System.err.println("Laden von Datei " + f + " gescheitert.");
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex1) {
                    System.err.println("Schliessen von Stream gescheitert.");
                }
            }

        }
    }

    /**
     * initialisiert die Anwendung
     *
     * @return immer true
     */
    public boolean initDB() {
        try {
            // Loading the driver class registers it with DriverManager before the first
            // getConnection.
            Class.forName("org.sqlite.JDBC").getDeclaredConstructor().newInstance();
            con = DriverManager.getConnection("jdbc:sqlite:mondial_sqlite.db");
            tabellen = new ArrayList<>();
            ResultSet rs = con.getMetaData().getTables(null, null, "%", null);
            while (rs.next()) {
                // In the getTables result, column 4 is TABLE_TYPE and column 3 is TABLE_NAME. Only
                // plain tables are listed; views and system tables are left out.
                if (rs.getString(4).equals("TABLE")) {
                    tabellen.add(rs.getString(3));
                }
            }
            rs.close();

        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
            System.err.println("kein SQLite-Treiber: " + e.getMessage());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dbHinzu("jdbc:sqlite:mondial_sqlite.db");
        return true;
    }

    public void dbHinzu(String db) {
        //TODO
    }

    public void removeDB(String db) {
        //TODO
    }

    /**
     * liest einen Task aus einer Datei.
     *
     * @param file in der alles gespeichert ist.
     * @return true, wenn der Task gelesen wurde; sonst bleibt der bisherige
     */
    public boolean dateiLaden(File file) {
        boolean erg = false;
        Jsontransformer js = new Jsontransformer();
        // Only the file name is used. The task is always read from the DATA directory, whatever
        // directory file points to.
        Task gelesen = js.taskLesen(file.getName());
        if (gelesen != null) {
            task = gelesen;
            erg = true;
        }

        return erg;
    }

    /**
     * Task wird fertiggeloest
     *
     * @return true, wenn der Task vorher noch nicht geloest war
     */
    public boolean taskGeloest() {
        // The task is saved in both branches, so an already solved task is written again.
        if (!task.isGeloest()) {
            task.setGeloest(true);
            speichereTask();
            return true;
        } else {
            speichereTask();
            return false;
        }
    }

    /**
     * Task wird nicht fertiggeloest, also Status wird geloest entfernt
     *
     * @return true, wenn der Task vorher geloest war
     */
    public boolean taskNichtGeloest() {
        // This does not save. The change stays in memory until speichereTask runs.
        if (task.isGeloest()) {
            task.setGeloest(false);
            return true;
        }
        return false;
    }

    public String taskDateiname() {
        if (task != null && task.getDateiname() != null) {
            // Gives "dateiname@version", which is the name taskSchreiben writes without ".json".
            return task.getDateiname() + "@" + task.getVersion();
        }
        return "";
    }

    /**
     * Loescht eine Datei.
     *
     * @param file
     * @return Meldung zum Ergebnis des Loeschens
     */
    public String dateiLoeschen(File file) {
        String erg = "Loeschen erfolgreich.";
        if (!file.delete()) {
            erg = " Datei konnte nicht geloescht werden.";
        }
        return erg;
    }

    /**
     * Speichert den Task und liefert eine Fehlermeldung oder null.
     *
     * @return Fehlermeldung oder null, wenn fehlerfrei.
     */
    public String speichereTask() {
        Jsontransformer js = new Jsontransformer();
        return js.taskSchreiben(task);
    }

    /**
     * Verbindet mit der angegebenen Datenbank, falls sie nicht schon aktiv ist.
     *
     * @param jdbc
     * @return Fehlermeldung oder null, wenn fehlerfrei
     */
    public String dbNutzen(String jdbc) {
        System.out.println("jdbca: " + jdbc + " aktiv: " + aktiveDB);
        try {
            // The connection is renewed when there is none, when it is closed, or when another URL
            // is asked for. Because con starts as null, the first call connects even for the
            // default URL.
            if (con == null || con.isClosed() || !jdbc.equals(aktiveDB)) {
                System.out.println("jdbc0: " + jdbc + " aktiv: " + aktiveDB);
                // The list is reset before connecting, so a failed connect leaves it empty.
                tabellen = new ArrayList<>();
                // bisherige schliessen
                if (con != null) {
                    con.close();
                }
                con = DriverManager.getConnection(jdbc);
                // This is updated only after the connection succeeds.
                aktiveDB = jdbc;
                ResultSet rs = con.getMetaData().getTables(null, null, "%", null);
                while (rs.next()) {
                    if (rs.getString(4).equals("TABLE")) {
                        tabellen.add(rs.getString(3));
                    }
                }
                rs.close();
            }

        } catch (SQLException ex) {
            // Setting con to null makes the next dbNutzen call try to connect again.
            con = null;
            System.err.println("INFO2: " + ex);
            return "Verbindungsproblem2: " + ex.getMessage();
        }
        return null;
    }

    /**
     * Die Anfrage als SQL Anfrage an die Datenbank formulieren und eine Liste
     * der Ergebnisse liefern.
     *
     * @param anfrage SQL Anfrage als String in der Datenbanksprache.
     * @return das Ergebnis der SQL Anfrage
     * @throws java.lang.Exception Sollte die SQL Anfrage ungueltig sein
     */
    public List<List<String>> anfragen(String anfrage) throws Exception {
        List<List<String>> ergebnis = new ArrayList<>();
        // The columns are cleared and the query is stored as the solution before it is checked. A
        // blank query therefore still replaces both.
        spalten = new ArrayList<>();
        task.setLoesung(anfrage);
        if (anfrage == null || anfrage.trim().length() == 0) {
            throw new IllegalArgumentException("Anfrage fehlt");
        }
        try {

            // This needs con to be set by initDB or dbNutzen first.
            ResultSet rs = con.createStatement().executeQuery(anfrage);
            ResultSetMetaData rsmd = rs.getMetaData();
            int spaltenzahl = rsmd.getColumnCount();
            for (int i = 1; i <= spaltenzahl; i++) {
                String name = rsmd.getColumnName(i);
                int typ = rsmd.getColumnType(i);
                this.spalten.add(new Spalte(name, typ));
            }
            while (rs.next()) {
                List<String> tmp = new ArrayList<>();
                for (int i = 1; i <= spaltenzahl; i++) {
                    String erg = rs.getString(i);
                    if (erg != null) {
                        tmp.add(erg);
                    } else {
                        // A SQL NULL is shown as "<null>", so every row has exactly spaltenzahl
                        // entries.
                        tmp.add("<null>");
                    }
                }
                ergebnis.add(tmp);
            }
            rs.close();
            // This changes only on success. After a failing query the old results stay, while
            // spalten may be partly filled.
            ergebnisse = ergebnis;
            return ergebnis;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Verbindung zur DB beenden
     */
    public void dbSchliessen() {
        // con is closed but not set to null. dbNutzen sees isClosed and reconnects.
        if (con != null) {
            try {
                con.close();
            } catch (SQLException ex) {
                System.err.println("Problem DB zu schliessen.");
            }
        }
    }

    /**
     * load: evtl ein Config aus "cfg.xml" lesen.
     *
     * @return Config instance or null when problem
     */
    public static Config load() {
        // Returns null when data/cfg.xml does not exist, so the caller must create a fresh Config.
        try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(Config.CONFIG)))) {
            return (Config) in.readObject();
        } catch (FileNotFoundException e) {
            System.err.println("INFO: " + e);// return null
        }
        return null;
    }

    /**
     * store: Speichern der Config als "cfg.xml"
     *
     * @param cfg wird als xml gesichert.
     */
    public static String store(Config cfg) {
        // Overwrites data/cfg.xml. If the data directory is missing, the error message is returned
        // instead of null.
        try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(Config.CONFIG)))) {
            out.writeObject(cfg);
        } catch (FileNotFoundException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * @return the aktiveDB
     */
    public String getAktiveDB() {
        return aktiveDB;
    }

    /**
     * @param aktiveDB the aktiveDB to set
     */
    public void setAktiveDB(String aktiveDB) {
        //TODO
    }

    /**
     * @return the spalten
     */
    public List<Spalte> getSpalten() {
        return spalten;
    }

    /**
     * @param spalten the spalten to set
     */
    public void setSpalten(java.util.List<Spalte> spalten) {
        this.spalten = spalten;
    }

    /**
     * @return the tabellen
     */
    public List<String> getTabellen() {
        return tabellen;
    }

    /**
     * @param tabellen the tabellen to set
     */
    public void setTabellen(List<String> tabellen) {
        this.tabellen = tabellen;
    }

    /**
     * @return the task
     */
    public Task getTask() {
        return task;
    }

    /**
     * @param task the task to set
     */
    public void setTask(Task task) {
        this.task = task;
    }

    /**
     * @return the internetsuche
     */
    public boolean isInternetsuche() {
        return internetsuche;
    }

    /**
     * @param internetsuche the internetsuche to set
     */
    public void setInternetsuche(boolean internetsuche) {
        this.internetsuche = internetsuche;
    }
}
