/*
 * Runs the "Anfrage ausfuehren" button through the real window and checks how a typed query is
 * judged against a task's reference result. Each test writes its tasks to data/ with aufgabe
 * before calling starten. It then selects a leaf with pruefe, types the query and fires the
 * button. The outcome is read from the status line and, where rows are listed, from the result
 * grid. The three boolean flags of aufgabe decide whether column names, column types and row order
 * count.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;

/**
 * "Anfrage ausfuehren": Vergleich des Anfrageergebnisses mit der Aufgabe.
 */
class AnfrageTest extends FensterTest {

    private String pruefe(String aufgabe, String sql) throws Exception {
        klicke(aufgabe + "@1", MouseButton.PRIMARY);
        anfrage(sql);
        druecke("Anfrage ausfuehren");
        return info();
    }

    /** Texte der Zeilen, die unter "Ergebnis" gezeigt werden. */
    private List<String> ergebnisausgabe() throws Exception {
        // Runs on the FX thread through fx. It casts every child of the grid to Label, so any
        // other node type would throw. The list keeps the grid's child order.
        return fx(() -> {
            var texte = new ArrayList<String>();
            // The result grid is taken from the ScrollPane that sits directly under the scene
            // root.
            var gp = (GridPane) finde(ScrollPane.class, s -> s.getParent() == scene.getRoot()).getContent();
            gp.getChildren().forEach(n -> texte.add(((Label) n).getText()));
            return texte;
        });
    }

    @Test
    void richtigeAnfrageWirdGeloestGespeichertUndFett() throws Exception {
        aufgabe("staedte", "SQL/Grundlagen", "SELECT Name, Population FROM City WHERE Country = 'D'", false, false, false);
        // Anfuehrungszeichen und Backslash in den Zeilen der Aufgabendatei
        var zitat = "SELECT '\"' || Name || '\\' FROM City WHERE Country = 'D'";
        // The reference query itself is later typed as the answer, so quote and backslash must
        // survive being written to and read back from the task file. In SQL, the Java text '\"' is
        // the literal '"' and '\\' is the literal '\'.
        aufgabe("zitat", "SQL/Grundlagen", zitat, false, false, false);
        starten();
        assertFalse(gespeichert("staedte").isGeloest());

        // ORDER BY is accepted because row order was not marked as relevant. gespeichert re-reads
        // the file, so a correct check must also have written isGeloest to disk.
        assertEquals("Ergebnis ist korrekt", pruefe("staedte", "SELECT Name, Population FROM City WHERE Country = 'D' ORDER BY Name"));
        assertTrue(gespeichert("staedte").isGeloest());
        assertTrue(blatt("staedte@1").getValue().getFont().getStyle().contains("Bold"));
        assertEquals("Ergebnis ist korrekt", pruefe("zitat", zitat));
    }

    @Test
    void fehlendeUndZusaetzlicheZeilenWerdenGezeigt() throws Exception {
        aufgabe("staedte", "SQL/Grundlagen", "SELECT Name FROM City WHERE Country = 'D'", false, false, false);
        starten();

        // Both Austrian cities count as wrong rows and Berlin counts as missing. Each sentence
        // ends with a newline.
        assertEquals("2 falsche Zeilen im Ergebnis.\nEs fehlen 1 Zeilen im Ergebnis.\n",
                pruefe("staedte", "SELECT Name FROM City WHERE Country IN ('D', 'A') AND Name <> 'Berlin' ORDER BY Name"));
        // Surplus rows come first under their heading, then missing rows, with one Label per row.
        assertEquals(List.of("folgende Zeilen liefert die Anfrage zuviel:", "Graz", "Wien",
                "folgende Zeilen fehlen im Anfrageergebnis:", "Berlin"), ergebnisausgabe());
    }

    @Test
    void spaltenzahlNamenUndTypen() throws Exception {
        var referenz = "SELECT Name, Population FROM City WHERE Country = 'CH'";
        // streng checks column names and types, locker checks neither, and row order counts for
        // neither.
        aufgabe("streng", "SQL/Grundlagen", referenz, true, true, false);
        aufgabe("locker", "SQL/Grundlagen", referenz, false, false, false);
        starten();

        // The column count is checked even when names and types do not matter. This message has no
        // trailing newline, unlike the name and type messages.
        assertEquals("falsche Spaltenzahl im Ergebnis, erwartet: 2", pruefe("locker", "SELECT Name FROM City WHERE Country = 'CH'"));
        var umbenannt = "SELECT Name, Population AS Einwohner FROM City WHERE Country = 'CH'";
        var alsText = "SELECT Name, CAST(Population AS TEXT) AS Population FROM City WHERE Country = 'CH'";
        // Columns are counted from 1, so the renamed Population is column 2.
        assertEquals("falscher Name von Spalte 2, erwartet: Population gefunden: Einwohner\n", pruefe("streng", umbenannt));
        // After the CAST the name still matches, but the type is reported as VARCHAR against the
        // reference's INTEGER.
        assertEquals("falscher Typ von Spalte 2, erwartet: INTEGER gefunden: VARCHAR\n", pruefe("streng", alsText));
        // locker accepts both variants because only the values are compared.
        assertEquals("Ergebnis ist korrekt", pruefe("locker", umbenannt));
        assertEquals("Ergebnis ist korrekt", pruefe("locker", alsText));
    }

    @Test
    void reihenfolgeZaehltNurWennWichtig() throws Exception {
        var referenz = "SELECT Name FROM City WHERE Country = 'D' ORDER BY Population DESC";
        aufgabe("sortiert", "SQL/Grundlagen", referenz, false, false, true);
        aufgabe("unsortiert", "SQL/Grundlagen", referenz, false, false, false);
        starten();

        var nachName = "SELECT Name FROM City WHERE Country = 'D' ORDER BY Name";
        // The message ends with a space, not a newline. The grid's first Label holds the heading
        // and its explanation joined by "\n".
        assertEquals("Es werden 1 Zeilen in falscher Reihenfolge ausgegeben. ", pruefe("sortiert", nachName));
        assertEquals(List.of("folgende Zeilen werden nicht in geforderter Reihenfolge ausgegeben:\n Ausgabe zeigt falsch sortierte Zeilen",
                "Muenchen"), ergebnisausgabe());
        assertEquals("Ergebnis ist korrekt", pruefe("sortiert", referenz));
        assertEquals("Ergebnis ist korrekt", pruefe("unsortiert", nachName));
    }

    @Test
    void zahlenGeltenInnerhalbEinesPromilleAlsGleich() throws Exception {
        // Madrid liegt westlich (negativ), Barcelona oestlich (positiv) von Greenwich
        aufgabe("laenge", "SQL/Grundlagen", "SELECT Name, Longitude FROM City WHERE Country = 'E'", false, false, false);
        starten();

        // 1.0009 shifts every longitude by 0.09 %, below one per mille, and this holds for the
        // negative value as well.
        assertEquals("Ergebnis ist korrekt", pruefe("laenge", "SELECT Name, Longitude * 1.0009 FROM City WHERE Country = 'E'"));
        // A 0.2 % shift is outside the tolerance, so each of the two rows is reported once as
        // wrong and once as missing.
        assertEquals("2 falsche Zeilen im Ergebnis.\nEs fehlen 2 Zeilen im Ergebnis.\n",
                pruefe("laenge", "SELECT Name, Longitude * 1.002 FROM City WHERE Country = 'E'"));
    }

    @Test
    void fehlerDerAnfrageWerdenGemeldet() throws Exception {
        aufgabe("staedte", "SQL/Grundlagen", "SELECT Name FROM City", false, false, false);
        starten();

        // The database's own error text is passed through; contains is used because further text
        // surrounds it.
        assertTrue(pruefe("staedte", "SELECT Name FROM Stadt").contains("no such table: Stadt"));
        // An empty query is refused with a fixed message rather than sent to the database.
        assertEquals("Anfrage gescheitert: Anfrage fehlt", pruefe("staedte", ""));
    }
}
