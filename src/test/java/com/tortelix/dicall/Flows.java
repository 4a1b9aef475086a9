/*
 * Holds the user steps the tests share. type and requestCode combine in login to sign in through
 * LoginActivity, with requestCode reading the code from the server's console output instead of an
 * SMS. next checks which activity was started and opens it through Host.open.
 */
package com.tortelix.dicall;

import android.app.Activity;
import android.widget.EditText;

import com.tortelix.dicall.activity.LoginActivity;
import com.tortelix.dicall.host.Host;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Steps the tests share: what a user does on the screens.
 */
public class Flows {

    public static void type(EditText edit, String text) {
        for (char c : text.toCharArray()) {
            // Appending one character at a time fires the field's text watchers on each keystroke,
            // which is how the login test gets "138 0013 8000" from plain digits.
            edit.getText().append(c);
        }
    }

    /**
     * Taps "get code" and reads the code the server prints in place of an SMS.
     */
    public static String requestCode(LoginActivity login, String phone) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush sends each printed line to the buffer at once, so the polling below can see
        // it.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            login.findViewById(R.id.tv_get_code).performClick();
            Pattern sms = Pattern.compile("SMS to " + phone + ": (\\d{6})");
            // A one-slot array so the lambda can hand the matcher back; the match is tried again
            // on everything printed so far at each check.
            final Matcher[] found = new Matcher[1];
            Host.await(() -> (found[0] = sms.matcher(printed.toString())).find());
            return found[0].group(1);
        } finally {
            // Restored in finally so a failed wait does not leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
    }

    /**
     * Logs in through LoginActivity with the code the server sends.
     */
    public static void login(String phone) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type((EditText) login.findViewById(R.id.et_phone), phone);
        String code = requestCode(login, phone);
        type((EditText) login.findViewById(R.id.et_code), code);
        login.findViewById(R.id.tv_submit).performClick();
        // The login screen finishes only on success, so this waits for the server to accept the
        // code.
        Host.await(login::isFinishing);
    }

    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so calling next twice needs two
        // starts.
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return expected.cast(Host.open(intent).get());
    }
}
