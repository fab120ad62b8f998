/*
 * Reports whether re-authentication succeeded or was cancelled.
 */
package uk.co.daldazo.myvw.service.auth;

public interface ReAuthenticationCallback {

    public void onAuthorized();

    public void onCancel();
}
