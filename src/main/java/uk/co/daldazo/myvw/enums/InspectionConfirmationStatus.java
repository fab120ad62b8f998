/*
 * Inspection answers, each with a label returned by toString; NOT_ANSWERED shows as "Pending".
 */
package uk.co.daldazo.myvw.enums;

public enum InspectionConfirmationStatus {

    NOT_ANSWERED("Pending"),

    APPROVED("Approved"),

    DEFERRED("Deferred");


    private final String status;

    InspectionConfirmationStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return status;
    }

}
