/*
 * Holds an access token together with its type, refresh token, scope and expiry date. It can be
 * written to a Parcel and rebuilt from one. encrypt and decrypt rewrite the two token strings in
 * place through the shared CipherUtils.
 */
package uk.co.daldazo.myvw.service.auth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

public class AccessToken implements Parcelable, VWEncryptor {
    private String token;
    private String tokenType;
    private String refreshToken;
    private Date expires;

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    private String scope;

    public AccessToken() {

    }

    public AccessToken(String token,
                       String tokenType,
                       String refreshToken,
                       Date expires,
                       String scope) {
        this.token = token;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.expires = expires;
        this.scope = scope;
    }

    public String getToken() {
        return token;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpires() {
        return expires;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: token, type, refresh token,
     * scope, then expiry as epoch milliseconds. Changing one side without the other shifts every
     * later value.
     */
    protected AccessToken(Parcel in) {
        token = in.readString();
        tokenType = in.readString();
        refreshToken = in.readString();
        scope = in.readString();
        expires = new Date(in.readLong());
    }

    /**
     * Lets Android rebuild tokens from a Parcel through the protected constructor.
     */
    public static final Creator<AccessToken> CREATOR = new Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel in) {
            return new AccessToken(in);
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(tokenType);
        dest.writeString(refreshToken);
        dest.writeString(scope);
        // Expires must be non-null here, since its time is written as a bare long with no null
        // marker.
        dest.writeLong(expires.getTime());
    }

    /**
     * Only the token and refresh token are replaced; type, scope and expiry stay as they are.
     * Since the stored values are overwritten, calls have to alternate with decrypt, or a second
     * encrypt works on already encrypted text.
     */
    @Override
    public void encrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setToken(cipherUtils.encrypt(getToken()));
        setRefreshToken(cipherUtils.encrypt(getRefreshToken()));
    }

    @Override
    public void decrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();
        setToken(cipherUtils.decrypt(getToken()));
        setRefreshToken(cipherUtils.decrypt(getRefreshToken()));
    }

    public boolean isTokenValid(long lifeTime) {
        long now = System.currentTimeMillis();
        return now - lifeTime > 1;
    }
}
