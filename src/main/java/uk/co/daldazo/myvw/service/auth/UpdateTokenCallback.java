package uk.co.daldazo.myvw.service.auth;

/**
 * Callback which is triggered when token update was done
 */
public interface UpdateTokenCallback {
    /**
     * Triggered when resource was updated successfully
     * @param tokenResult - token
     */
    public void onTokenUpdated(LoginResult tokenResult);

    /**
     * Triggered when token update was cancelled
     */
    public void onCancel();
}
