/*
 * Checks ErrorMap.getLoginErrorMessage, which turns API error codes into messages using the
 * strings of the application that Robolectric provides. Known codes give fixed sentences, and an
 * unmapped code gives null. For user.login.attemptsleft.N codes, N goes into the message, in
 * singular or plural form.
 */
package uk.co.daldazo.myvw.account;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.daldazo.myvw.util.ErrorMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The API error codes the change e-mail screen turns into messages (ErrorMap.getLoginErrorMessage).
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorMapTest {

    /**
     * The Robolectric application supplies the app's resources, so the messages are the app's real
     * strings.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void mappedCodesGiveTheirMessagesAndOthersNone() {
        assertEquals("This email address is already registered to another account.",
                ErrorMap.getLoginErrorMessage(mContext, "changeEmailCommand.newEmail.alreadyExists"));
        assertEquals("The email address or password you entered is incorrect.",
                ErrorMap.getLoginErrorMessage(mContext, "user.login.badcredentials"));
        // Another change-email code is not mapped, so callers get null and must cope without a
        // message.
        assertNull(ErrorMap.getLoginErrorMessage(mContext, "changeEmailCommand.newEmail.invalid"));
    }

    @Test
    public void attemptsLeftCodesGiveTheCountInTheMessage() {
        // A count of 1 gives "attempt" and a count of 3 gives "attempts", so the wording follows
        // the number in the code.
        assertEquals("Incorrect email or password. You have 1 attempt left before your account is locked.",
                ErrorMap.getLoginErrorMessage(mContext, "user.login.attemptsleft.1"));
        assertEquals("Incorrect email or password. You have 3 attempts left before your account is locked.",
                ErrorMap.getLoginErrorMessage(mContext, "user.login.attemptsleft.3"));
    }
}
