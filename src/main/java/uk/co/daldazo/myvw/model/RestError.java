package uk.co.daldazo.myvw.model;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * An error returned by the API: a code (used as the key into the error map) and a default message.
 */
public class RestError {

    private String code;
    private String message;

    public RestError() {
    }

    public RestError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
