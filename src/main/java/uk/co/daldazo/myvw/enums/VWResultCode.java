/*
 * Result codes for sign-in, registration and service booking outcomes, numbered 1 to 6 and read
 * through getCode.
 */
package uk.co.daldazo.myvw.enums;

public enum VWResultCode {

    VWID_AUTHENTICATION_SUCCESS(1),

    VWID_AUTHENTICATION_SUCCESS_NO_MYVW_ACCOUNT(2),

    VWID_AUTHENTICATION_FAIL(3),

    REG_SUCCESS(4),

    REG_FAIL(5),

    SERVICE_BOOKING(6);

    private final int number;

    VWResultCode(int number) {
        this.number = number;
    }

    public int getCode() {
        return number;
    }

}
