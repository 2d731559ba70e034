package geo;

/**
 * A province a public league can be organised in, read from the assets' province.csv (one
 * "name,code" line each), plus the two fixed entries the lists begin and end with: any province
 * (no code) and abroad ("XX").
 */
public class Province {

    public final String name;
    public final String code;

    public Province(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /** The entry that stands for no choice of province. */
    public static Province anyProvince() {
        return new Province("Tutte le province", "");
    }

    public static Province otherProvince() {
        return new Province("Estero", "XX");
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return code.isEmpty();
    }
}
