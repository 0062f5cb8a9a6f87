/*
 * Holds one column description (a name, an optional flag and an int type code) and converts it to
 * and from a flat JSON object with the keys name, optional and typ; Task uses both directions for
 * its column list.
 */
package task;

import javax.json.Json;
import javax.json.JsonObject;

public class Spalte {

    private String name;
    private boolean optional;
    private int typ;

    public Spalte() {
    }

    public Spalte(String name, boolean optional, int typ) {
        this.name = name;
        this.optional = optional;
        this.typ = typ;
    }

    /**
     * Leaves optional at its default of false.
     */
    public Spalte(String name, int typ) {
        this.name = name;
        this.typ = typ;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public int getTyp() {
        return typ;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    public JsonObject toJson() {
        return Json.createObjectBuilder()
                .add("name", name)
                .add("optional", optional)
                .add("typ", typ)
                .build();
    }

    /**
     * All three keys are required: a missing key or a value of the wrong JSON type makes the
     * getter throw instead of falling back to a default.
     */
    public static Spalte fromJson(JsonObject o) {
        Spalte erg = new Spalte();
        erg.setName(o.getString("name"));
        erg.setOptional(o.getBoolean("optional"));
        erg.setTyp(o.getInt("typ"));
        return erg;
    }

}
