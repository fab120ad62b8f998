package uk.co.daldazo.myvw.enums;

/**
 * Severity of an inspection item or a car alert. The names match the API's "severity" values
 * (compared case-insensitively), so toString() stays the enum name.
 */
public enum Severity {
    URGENT,
    ADVISORY,
    HEALTHY,
    NOTICE
}
