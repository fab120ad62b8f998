/*
 * Plain JUnit tests with no Robolectric runner, so FormValidator's static checks run without an
 * Android environment. Each test puts accepted and rejected inputs of one rule side by side, near
 * its limits.
 */
package uk.co.daldazo.myvw.account;

import org.junit.Test;

import uk.co.daldazo.myvw.ui.utils.FormValidator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the account forms (registration, my details, address capture, change e-mail, keep me informed).
 */
public class FormValidatorTest {

    @Test
    public void postcodesMustBeUkPostcodesOfAtMostTenCharacters() {
        assertTrue(FormValidator.isValidPostCode("MK9 2AB"));
        // Lower case and a missing space are both accepted.
        assertTrue(FormValidator.isValidPostCode("sw1a2aa"));
        assertFalse(FormValidator.isValidPostCode("12345"));
        // Only the outward part, with no inward part.
        assertFalse(FormValidator.isValidPostCode("SW1A"));
        // Valid letters, but "SW1A", four spaces and "2AA" come to 11 characters, one over the
        // limit of ten.
        assertFalse(FormValidator.isValidPostCode("SW1A    2AA"));
        assertFalse(FormValidator.isValidPostCode(" "));
    }

    @Test
    public void emailsNeedALocalPartAndADottedDomain() {
        assertTrue(FormValidator.isValidEmail("emma.newman+vw@example.co.uk"));
        assertFalse(FormValidator.isValidEmail("emma@example"));
        assertFalse(FormValidator.isValidEmail("emma example@example.com"));
        // The word null as text fails because it has no @ and no domain.
        assertFalse(FormValidator.isValidEmail("null"));
    }

    @Test
    public void phoneNumbersMustBeUkMobileOrLandlineNumbers() {
        assertTrue(FormValidator.isValidPhoneNumber("07700900123"));
        // The +44 prefix and spaces are accepted for a mobile number.
        assertTrue(FormValidator.isValidPhoneNumber("+44 7700 900123"));
        assertTrue(FormValidator.isValidPhoneNumber("020 7946 0000"));
        assertTrue(FormValidator.isValidSimplePhoneNumber("(01908) 123456"));
        // Ten digits, one fewer than a full UK number.
        assertFalse(FormValidator.isValidPhoneNumber("0770090012"));
        // Rejected because it does not start with 0.
        assertFalse(FormValidator.isValidSimplePhoneNumber("17700900123"));
    }

    @Test
    public void namesAndAddressLinesAreRequiredAndBounded() {
        // Exactly 50 letters (a to z, then a to x), which is the longest first name accepted; one
        // more letter is rejected.
        String fifty = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwx";
        assertTrue(FormValidator.isValidFirstName(fifty));
        assertFalse(FormValidator.isValidFirstName(fifty + "y"));
        // A name of only spaces is treated as empty.
        assertFalse(FormValidator.isValidLastName("  "));
        // The last two arguments are the lowest and highest allowed length, so a one-character
        // string fits 0 to 25.
        assertTrue(FormValidator.isAlphaNumericBoundedStringValid("1", 0, 25));
        // Hyphens are not alphanumeric, so the string fails even though its length fits.
        assertFalse(FormValidator.isAlphaNumericBoundedStringValid("--", 0, 25));
        // 11 characters against a maximum of 10.
        assertFalse(FormValidator.isAlphaNumericBoundedStringValid("12345678901", 0, 10));
    }
}
