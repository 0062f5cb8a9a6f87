/*
 * Holds the fields every task kind shares: file name, path, categories, task text, connection URL,
 * table list, an int version and three boolean flags. The constructor gives strings and lists
 * non-null starting values, while the flags and version start at false and 0. Subclasses such as
 * Task read and write these protected fields directly when converting to JSON.
 */
package task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Dies ist die Basis für alle Task-Klassen.
// Möchte man also einen neuen Task-Typ einführen, so muss man sich einfach von dieser Klasse ableiten.
public class TaskBasic implements Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    // Gemeinsame Attribute für alle Arten von Tasks
    protected String dateiname;
    protected String pfad;
    protected List<String> kategorien;
    protected String aufgabe;
    protected String jdbc; // Wohin effektiv eine Verbindung aufgebaut werden soll.
    protected boolean spaltennamenRelevant;
    protected List<String> tabellen;
    protected int version;
    protected boolean spaltentypenRelevant;
    protected boolean reihenfolgerelevant; // Das sagt, ob der Vergleich der Liste der Ergebnisse unabhängig von der Reihenfolge sein muss oder nicht.

    public TaskBasic() {
        super();
        this.dateiname = "";
        this.pfad = "";
        this.aufgabe = "";
        // Task writes and reads the same URL, so a fresh task and a parsed one point to the same
        // database.
        this.jdbc = "jdbc:sqlite:mondial_sqlite.db";
        this.kategorien = new ArrayList<String>();
        this.tabellen = new ArrayList<String>();

    }

    public void addKategorie(String s) {
        this.kategorien.add(s);
    }

    /**
     * List.remove drops only the first equal entry and does nothing when the name is absent;
     * removeTabelle behaves the same way.
     */
    public void removeKategorie(String s) {
        this.kategorien.remove(s);
    }

    public void addTabelle(String s) {
        this.tabellen.add(s);
    }

    public void removeTabelle(String s) {
        this.tabellen.remove(s);
    }

    public String getDateiname() {
        return dateiname;
    }

    public void setDateiname(String name) {
        this.dateiname = name;
    }

    /**
     * Returns the live list, so changes by the caller edit the task directly.
     */
    public List<String> getKategorien() {
        return kategorien;
    }

    /**
     * Replaces the list reference; passing null makes addKategorie and removeKategorie throw a
     * NullPointerException.
     */
    public void setKategorien(List<String> kategorien) {
        this.kategorien = kategorien;
    }

    public String getAufgabe() {
        return aufgabe;
    }

    public void setAufgabe(String aufgabe) {
        this.aufgabe = aufgabe;
    }

    public List<String> getTabellen() {
        return tabellen;
    }

    public void setTabellen(List<String> tabellen) {
        this.tabellen = tabellen;
    }

    public String getPfad() {
        return pfad;
    }

    public void setPfad(String pfad) {
        this.pfad = pfad;
    }

    public boolean isSpaltennamenRelevant() {
        return spaltennamenRelevant;
    }

    public void setSpaltennamenRelevant(boolean spaltennamenRelevant) {
        this.spaltennamenRelevant = spaltennamenRelevant;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setJdbc(String jdbc) {
        this.jdbc = jdbc;
    }

    public boolean isSpaltentypenRelevant() {
        return spaltentypenRelevant;
    }

    public void setSpaltentypenRelevant(boolean spaltentypenRelevant) {
        this.spaltentypenRelevant = spaltentypenRelevant;
    }

    public boolean isReihenfolgerelevant() {
        return reihenfolgerelevant;
    }

    public void setReihenfolgerelevant(boolean reihenfolgerelevant) {
        this.reihenfolgerelevant = reihenfolgerelevant;
    }

    /**
     * Task.toString appends this text to its own.
     */
    @Override
    public String toString() {
        return "TaskBasic{" + "dateiname=" + dateiname + ", pfad=" + pfad + ", kategorien=" + kategorien + ", aufgabe=" + aufgabe + ", jdbc=" + ", spaltennamenRelevant=" + spaltennamenRelevant + ", tabellen=" + tabellen + ", version=" + version + ", spaltentypenRelevant=" + spaltentypenRelevant + ", reihenfolgerelevant=" + reihenfolgerelevant + '}';
    }


}
