/*
 * Marker type with no methods, implemented by Service in this package.
 */
package uk.co.daldazo.myvw.service.booking;

public interface CustomRowData {
}
