/*
 * Holds one row of the car alerts list as a fixed set of values: the constructor sets all seven
 * fields once and the getters only read them, with no checks, so any field may be null.
 */
package uk.co.daldazo.myvw.model;

import uk.co.daldazo.myvw.enums.Severity;

/**
 * A row of the car alerts list.
 */
public class Alert {

    private String id;
    private String title;
    private String message;
    private Severity severity;
    private String contactNumber;
    private String actionTitle;
    private String dealerId;

    /**
     * Takes the values in field order; six of the seven parameters are Strings, so two swapped
     * arguments still compile.
     */
    public Alert(String id, String title, String message, Severity severity,
                 String contactNumber, String actionTitle, String dealerId) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.severity = severity;
        this.contactNumber = contactNumber;
        this.actionTitle = actionTitle;
        this.dealerId = dealerId;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public String getDealerId() {
        return dealerId;
    }
}
