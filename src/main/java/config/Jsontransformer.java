package config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import task.Task;

public class Jsontransformer {

    /**
     * Hier eine JSON Datei schreiben.
     *
     * @param task dessen Inhalt als JSON gespeichert werden.
     * @return Einen Fehlertext falls es Probleme gab.
     */
    public String taskSchreiben(Task task) {
        String erg = null;
        BufferedWriter writer = null;
        try {
            // The name must match Config.taskDateiname plus ".json", and the DATA directory must
            // already exist.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Config.DATA + "/" + task.getDateiname() + "@" + task.getVersion() + ".json"), "UTF-8"));
            writer.write(task.toJson().toString());
        } catch (Exception ex) {
            erg = "Schreiben von Json gescheitert: " + ex;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                // An error while closing replaces any earlier message.
                return "Schreiben von Json gescheitert: " + ex;
            }
        }
        return erg;
    }

    /**
     * Liest einen Task aus dem JSON Format.
     *
     * @param datei ist der Name der Datei ueber den auf die Informationen
     * zugegriffen wird
     * @return der gelesene Task oder null bei Problemen
     */
    public Task taskLesen(String datei) {
        Task erg = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(Config.DATA + "/" + datei), "UTF-8"));) {
            // Only the first line is parsed, matching the single line that taskSchreiben and
            // netzdateiLaden write.
            String einlesen = reader.readLine();
            erg = Task.fromJson(einlesen);
        } catch (Exception ex) {
            System.out.println("Problem Json lesen: " + ex);
            ex.printStackTrace();
        }
        return erg;

    }
}
