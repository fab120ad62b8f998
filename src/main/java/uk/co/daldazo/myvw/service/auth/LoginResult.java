/*
 * Pairs an access token with a user uuid from login. encrypt and decrypt transform only the uuid
 * and leave the token untouched.
 */
package uk.co.daldazo.myvw.service.auth;

import org.apache.commons.lang3.builder.ToStringBuilder;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

public class LoginResult implements VWEncryptor {
    private AccessToken accessToken;
    private String vwIdUuid;


    public String getMyVWUuid() {
        return vwIdUuid;
    }

    public void setMyVWUuid(String myVWUuid) {
        this.vwIdUuid = myVWUuid;
    }


    @Override
    public String toString() {
        // Reflection-based output lists every field, the access token reference included.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public void encrypt() {
        setMyVWUuid(CipherUtils.getInstance().encrypt(getMyVWUuid()));
    }

    @Override
    public void decrypt() {
        setMyVWUuid(CipherUtils.getInstance().decrypt(getMyVWUuid()));
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
