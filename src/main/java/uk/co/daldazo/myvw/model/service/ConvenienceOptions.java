/*
 * Wraps the full set of convenience options for a booking, grouped into named lists, along with
 * booking-level flags and a service code string. It is a plain bean with no persistence
 * annotations.
 */
package uk.co.daldazo.myvw.model.service;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ConvenienceOptions {
    /**
     * Field isMotSelected pairs with setMotSelected and isMotSelected, so bean tools see the
     * property as motSelected.
     */
    private boolean isMotSelected;
    /**
     * A LinkedHashMap keeps keys in insertion order, so groups iterate in the order they were
     * added. The map is stored and returned by reference, not copied.
     */
    private LinkedHashMap<String, List<ConvenienceOption>> options;
    private boolean requiresDOB;
    /**
     * One string as supplied; the class does not split or parse it.
     */
    private String serviceCodes;
    private boolean waitingJob;

    public void setMotSelected(boolean motSelected) {
        isMotSelected = motSelected;
    }

    public void setOptions(LinkedHashMap<String, List<ConvenienceOption>> options) {
        this.options = options;
    }

    public void setRequiresDOB(boolean requiresDOB) {
        this.requiresDOB = requiresDOB;
    }

    public void setServiceCodes(String serviceCodes) {
        this.serviceCodes = serviceCodes;
    }

    public void setWaitingJob(boolean waitingJob) {
        this.waitingJob = waitingJob;
    }

    public boolean isRequiresDOB() {
        return requiresDOB;
    }

    public String getServiceCodes() {
        return serviceCodes;
    }

    public boolean isWaitingJob() {
        return waitingJob;
    }

    public boolean isMotSelected() {
        return isMotSelected;
    }

    public LinkedHashMap<String, List<ConvenienceOption>> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
