package kd.macc.aca.algox.enums;

/**
 * Values of the terminal WIP material count's entry source.
 */
public enum TerminalWipMatEnum {

    /** 来源：引入 */
    SOURCE_IMPORT("import");

    private final String value;

    TerminalWipMatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
