/*
 * Groups Service items into five categories, each held as a list of service lists, and reports
 * whether any item in any category lacks a price.
 */
package uk.co.daldazo.myvw.model;

import java.util.ArrayList;
import java.util.List;

import uk.co.daldazo.myvw.service.booking.Service;

public class WorkRequired {
    private List<List<Service>> seasonalOffers;
    private List<List<Service>> serviceAndMot;
    private List<List<Service>> emissionsServices;
    private List<List<Service>> routineWorks;
    private List<List<Service>> unPlannedWorks;

    public void setEmissionsServices(List<List<Service>> emissionsServices) {
        this.emissionsServices = emissionsServices;
    }

    public void setRoutineWorks(List<List<Service>> routineWorks) {
        this.routineWorks = routineWorks;
    }

    public void setSeasonalOffers(List<List<Service>> seasonalOffers) {
        this.seasonalOffers = seasonalOffers;
    }

    public void setServiceAndMot(List<List<Service>> serviceAndMot) {
        this.serviceAndMot = serviceAndMot;
    }

    public void setUnPlannedWorks(List<List<Service>> unPlannedWorks) {
        this.unPlannedWorks = unPlannedWorks;
    }

    public List<List<Service>> getEmissionsServices() {
        return emissionsServices;
    }

    public List<List<Service>> getSeasonalOffers() {
        return seasonalOffers;
    }

    public List<List<Service>> getServiceAndMot() {
        return serviceAndMot;
    }

    public List<List<Service>> getRoutineWorks() {
        return routineWorks;
    }

    public List<List<Service>> getUnPlannedWorks() {
        return unPlannedWorks;
    }

    public boolean hasUnpricedWorkItem() {
        // All five category lists, and every inner list, must be non-null, because addAll and the
        // loops throw NullPointerException on null; empty lists are allowed and add nothing.
        List<List<Service>> list = new ArrayList<>();
        list.addAll(emissionsServices);
        list.addAll(seasonalOffers);
        list.addAll(serviceAndMot);
        list.addAll(routineWorks);
        list.addAll(unPlannedWorks);
        for (List<Service> services : list) {
            for (Service service : services) {
                // A price of zero or below counts as unpriced, so one service at 0 among others at
                // 45 and 120 returns true at once; false comes only after every service has been
                // checked.
                if (service.getPrice() <= 0) return true;
            }
        }
        return false;
    }
}
