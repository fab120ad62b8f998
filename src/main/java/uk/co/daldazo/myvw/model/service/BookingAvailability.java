/*
 * Holds a booking availability answer in memory. It records whether booking is open, the offered
 * date and time strings, which convenience kinds are allowed (collection, delivery, lift, loan)
 * and the chosen day. It has no ORMLite annotations, so it is never stored as a table row.
 */
package uk.co.daldazo.myvw.model.service;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BookingAvailability {

    private boolean available;
    /**
     * Both arrays are stored and returned by reference, so a change a caller makes to a returned
     * array also changes this object.
     */
    private String[] availableDates;
    private String[] availableTimes;
    /**
     * Primitive flags read false until set, so an unset flag cannot be told apart from a refused
     * one.
     */
    private boolean collection;
    private boolean delivery;
    private boolean lift;
    private boolean loan;
    private String selectedDay;

    public String[] getAvailableTimes() {
        return availableTimes;
    }

    public String[] getAvailableDates() {
        return availableDates;
    }

    public boolean isLift() {
        return lift;

    }

    public boolean isCollection() {
        return collection;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public boolean isLoan() {
        return loan;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getSelectedDay() {
        return selectedDay;

    }

    @Override
    public String toString() {
        // reflectionToString reads the fields by reflection, so a field added later appears in the
        // output with no change here.
        return ToStringBuilder.reflectionToString(this);
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setAvailableDates(String[] availableDates) {
        this.availableDates = availableDates;
    }

    public void setAvailableTimes(String[] availableTimes) {
        this.availableTimes = availableTimes;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public void setLift(boolean lift) {
        this.lift = lift;
    }

    public void setLoan(boolean loan) {
        this.loan = loan;
    }

    public void setSelectedDay(String selectedDay) {
        this.selectedDay = selectedDay;
    }

}
