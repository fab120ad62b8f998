package uk.co.daldazo.myvw.dashboard;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uk.co.daldazo.myvw.model.service.InspectionItem;
import uk.co.daldazo.myvw.util.AppUtils;

import static org.junit.Assert.assertEquals;

/**
 * The severity order of a report's items (the EVC report and car health lists): urgent, then advisory, then
 * healthy, whatever the case the API sends.
 */
public class InspectionSeverityOrderTest {

    @Test
    @SuppressWarnings("unchecked")
    public void urgentComesBeforeAdvisoryBeforeHealthy() {
        List<InspectionItem> items = new ArrayList<>();
        // Severities come in mixed case and out of order.
        for (String severity : Arrays.asList("HEALTHY", "advisory", "HEALTHY", "URGENT", "ADVISORY")) {
            InspectionItem item = new InspectionItem();
            item.setSeverity(severity);
            items.add(item);
        }

        // The comparator has to ignore case. Otherwise "advisory" and "ADVISORY" would not sort
        // together.
        Collections.sort(items, AppUtils.getCustomInspectionComparator());

        List<String> order = new ArrayList<>();
        for (InspectionItem item : items) {
            // Upper-cased only for the comparison, because the items keep the case they were
            // given.
            order.add(item.getSeverity().toUpperCase());
        }
        assertEquals(Arrays.asList("URGENT", "ADVISORY", "ADVISORY", "HEALTHY", "HEALTHY"), order);
    }
}
