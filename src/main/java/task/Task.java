/*
 * Extends the shared task fields with expected columns, expected result lists of strings, a
 * solution text and a solved flag, and maps the whole object to and from one JSON object. fromJson
 * parses a string, fills the inherited fields and then its own through setters, using the private
 * static helpers to turn JSON arrays into lists. toJson walks the same fields back out through the
 * private instance helpers. Both directions ignore the stored jdbc value and use one fixed SQLite
 * URL.
 */
package task;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

public class Task extends TaskBasic {

    private static final long serialVersionUID = 1L;

    // Zusätzliche Attribute für die Tasks
    protected List<Spalte> spalten;
    /**
     * Each inner list holds strings, whatever JSON type the values had when they were read.
     */
    protected List<List<String>> ergebnisse;
    protected String loesung;
    protected boolean geloest;

    /**
     * Starts with empty lists and an empty solution, so the add methods and toJson work on a fresh
     * task without further setup.
     */
    public Task() {
        super();
        this.spalten = new ArrayList<Spalte>();
        this.loesung = "";
        this.geloest = false;
        this.ergebnisse = new ArrayList<List<String>>();
    }

    public void addSpalten(Spalte s) {
        this.spalten.add(s);
    }

    public void addErgebnis(List<String> s) {
        this.ergebnisse.add(s);
    }

    public List<Spalte> getSpalten() {
        return spalten;
    }

    /**
     * Stores the given list itself, so later changes by the caller show up in this task; passing
     * null makes addSpalten and toJson fail.
     */
    public void setSpalten(List<Spalte> spalten) {
        this.spalten = spalten;
    }

    public List<List<String>> getErgebnisse() {
        return ergebnisse;
    }

    public void setErgebnisse(List<List<String>> ergebnisse) {
        this.ergebnisse = ergebnisse;
    }

    public String getLoesung() {
        return loesung;
    }

    public void setLoesung(String loesung) {
        this.loesung = loesung;
    }

    public boolean isGeloest() {
        return geloest;
    }

    public void setGeloest(boolean geloest) {
        this.geloest = geloest;
    }

    @Override
    public String toString() {
        return "Task{" + "spalten=" + spalten + ", ergebnisse=" + ergebnisse + ", loesung=" + loesung + ", geloest=" + geloest + ", " + super.toString() + '}';
    }

    /**
     * Keys read with a plain getter are required and must have the matching JSON type, otherwise
     * the call throws; only the three relevance flags default to false when absent. The reader is
     * closed right after readObject, before any field is read.
     */
    public static Task fromJson(String daten) {
        Task erg = new Task();
        JsonReader reader = Json.createReader(new StringReader(daten));
        JsonObject o = reader.readObject();
        reader.close();
        erg.setDateiname(o.getString("dateiname"));
        erg.setPfad(o.getString("pfad"));
        erg.setKategorien(listeVonJson(o.getJsonArray("kategorien")));
        erg.setAufgabe(o.getString("aufgabe"));
        // The jdbc key in the input is not read; every parsed task gets this fixed URL.
        erg.setJdbc("jdbc:sqlite:mondial_sqlite.db");
        erg.setSpaltennamenRelevant(o.getBoolean("spaltennamenRelevant", false));
        erg.setTabellen(listeVonJson(o.getJsonArray("tabellen")));
        erg.setVersion(o.getInt("version"));
        erg.setSpaltentypenRelevant(o.getBoolean("spaltentypenRelevant", false));
        erg.setSpalten(spaltenlisteVonJson(o.getJsonArray("spalten")));
        erg.setErgebnisse(listeListeVonJson(o.getJsonArray("ergebnisse"))); // Hier muss für jedes Array in der Liste noch die Liste von Json erstellt werden.

        erg.setLoesung(o.getString("loesung"));
        erg.setGeloest(o.getBoolean("geloest"));
        // The JSON key is reihenfolgeRelevant with a capital R, while the field and setter spell
        // it in lower case.
        erg.setReihenfolgerelevant(o.getBoolean("reihenfolgeRelevant", false));

        return erg;
    }

    /**
     * Uses the same keys that fromJson reads, so fromJson can parse its output back. A null string
     * field or null list makes the builder or a helper throw.
     */
    public JsonObject toJson() {
        JsonObject erg = Json.createObjectBuilder()
                .add("dateiname", this.dateiname)
                .add("pfad", this.pfad)
                .add("kategorien", this.jsonListe(this.kategorien))
                .add("aufgabe", this.aufgabe)
                .add("jdbc", "jdbc:sqlite:mondial_sqlite.db")
                .add("spaltennamenRelevant", this.spaltennamenRelevant)
                .add("tabellen", this.jsonListe(this.tabellen))
                .add("version", this.version)
                .add("spaltentypenRelevant", this.spaltentypenRelevant)
                .add("spalten", this.jsonListeSpalte(this.spalten))
                .add("ergebnisse", this.jsonListeListe(this.ergebnisse))
                .add("loesung", this.loesung)
                .add("geloest", this.geloest)
                .add("reihenfolgeRelevant", this.reihenfolgerelevant)
                .build();

        return erg;
    }

    /**
     * Each element must itself be a JSON array; any other value fails the cast with a
     * ClassCastException.
     */
    private static List<List<String>> listeListeVonJson(JsonArray ja) {
        List<List<String>> erg = new ArrayList<List<String>>();
        ja.forEach(a -> erg.add(listeVonJson((JsonArray) a)));
        return erg;
    }

    private static List<Spalte> spaltenlisteVonJson(JsonArray ja) {
        List<Spalte> erg = new ArrayList<Spalte>();
        for (JsonValue j : ja) {
            erg.add(Spalte.fromJson((JsonObject) j));
        }
        return erg;
    }

    private static List<String> listeVonJson(JsonArray ja) {
        List<String> erg = new ArrayList<String>();
        // Non-string values keep their JSON text, so the number 3 becomes the string "3" and true
        // becomes "true"; when jsonListe writes them back, they come out as JSON strings.
        ja.forEach(a -> erg.add(a instanceof JsonString s ? s.getString() : a.toString()));
        return erg;
    }

    private JsonArray jsonListe(List<String> liste) {
        JsonArrayBuilder erg = Json.createArrayBuilder();
        liste.forEach(s -> erg.add(s));
        return erg.build();
    }

    private JsonArray jsonListeSpalte(List<Spalte> liste) {
        JsonArrayBuilder erg = Json.createArrayBuilder();
        liste.forEach(s -> erg.add(s.toJson()));
        return erg.build();
    }

    private JsonValue jsonListeListe(List<List<String>> liste) {
        JsonArrayBuilder erg = Json.createArrayBuilder();
        liste.forEach(s -> erg.add(this.jsonListe(s)));
        return erg.build();
    }

}
