/*
 * Status values of a booked service; each toString returns text equal to the constant name, so
 * toString and name() give the same string.
 */
package uk.co.daldazo.myvw.enums;

public enum ServiceStatus {

    OPEN("OPEN"),

    SERVICE_BOOKED("SERVICE_BOOKED"),

    SERVICE_CONFIRMED("SERVICE_CONFIRMED"),

    CHECKED_IN("CHECKED_IN"),

    EVC_IN_PROGRESS("EVC_IN_PROGRESS"),

    AWAITING_AUTHORITY("AWAITING_AUTHORITY"),

    NO_WORK_FOUND("NO_WORK_FOUND"),

    EVC_SUBMITTED("EVC_SUBMITTED"),

    AUTHORITY_CONFIRMED("AUTHORITY_CONFIRMED"),

    SERVICE_IN_PROGRESS("SERVICE_IN_PROGRESS"),

    COMPLETE("COMPLETE"),

    BOOKING_AMENDED("BOOKING_AMENDED"),

    SERVICE_CANCELLED("SERVICE_CANCELLED"),

    OFFSITE("OFFSITE"),

    CLOSED("CLOSED");

    private final String status;

    ServiceStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return status;
    }
}
