package uk.co.daldazo.myvw.service.auth;

/**
 * Result of a VW ID authentication step
 */
public interface VWIDAuthenticationCallback {

    /**
     * Valid token and a known MyVW account
     */
    void onSuccess();

    /**
     * Valid VW ID login, but the user has no MyVW account yet (registration needed)
     */
    void onSuccessNoMyVWAccount();

    /**
     * Authentication failed, the user has to sign in with VW ID
     */
    void onFail();

    /**
     * The token is missing, expired or rejected, the user has to sign in with VW ID
     */
    void onFailInvalidToken();
}
