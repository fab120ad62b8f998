/*
 * Car categories whose toString text equals the constant name; getTypeByName matches that name
 * ignoring case and returns null for an unknown or null name.
 */
package uk.co.daldazo.myvw.enums;

public enum CarTypes {

    CONFIGURED("CONFIGURED"),

    CURRENT("CURRENT"),

    ORDERED("ORDERED"),

    ORDERED_PENDING("ORDERED_PENDING"),

    ORDERED_PENDING_FAILED("ORDERED_PENDING_FAILED");


    private final String type;

    CarTypes(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

    public static CarTypes getTypeByName(String name) {
        for (CarTypes typeEnum : CarTypes.values()) {
            if (typeEnum.name().equalsIgnoreCase(name)) {
                return typeEnum;
            }
        }
        return null;
    }
}
