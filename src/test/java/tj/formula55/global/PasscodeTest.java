/*
 * Checks three modes of the passcode activity, chosen by the type extra. Type 0 sets a passcode
 * with a repeat, 1 turns it off once the current one is entered, and 2 asks for the old passcode
 * and then the new one twice. Each test opens the activity, types into the input and clicks OK,
 * then reads the message and error texts and PASSCODE in SharedPref. A completed run ends with
 * RESULT_OK.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tj.formula55.global.passcodelock.PasscodeManagePasswordActivity;
import tj.formula55.global.pref.SharedPref;

/** The passcode screen, opened as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist before
     * anything is typed.
     */
    private static PasscodeManagePasswordActivity open(int type, String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasscodeManagePasswordActivity.class)
                .putExtra("type", type).putExtra("message", message);
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
    }

    /**
     * Sets the input text and presses OK; each call counts as one submission.
     */
    private static void enter(Activity activity, String passcode) {
        ((EditText) activity.findViewById(R.id.passcode_input)).setText(passcode);
        activity.findViewById(R.id.passcode_ok).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void setAsksAgainAfterUnmatchedRepeat() {
        PasscodeManagePasswordActivity activity = open(0, null);
        assertEquals("Введите код-пароль", text(activity, R.id.passcode_message));
        enter(activity, "1234");
        assertEquals("Повторите код-пароль", text(activity, R.id.passcode_message));
        // A repeat that differs shows "Codes do not match" and returns to the first prompt, so the
        // next two entries below form a new pair.
        enter(activity, "4321");
        assertEquals("Коды не совпадают, попробуйте еще раз", text(activity, R.id.passcode_error));
        assertEquals("Введите код-пароль", text(activity, R.id.passcode_message));
        assertFalse(activity.isFinishing());

        enter(activity, "1234");
        enter(activity, "1234");
        assertEquals("1234", SharedPref.read(PasscodeManagePasswordActivity.PASSCODE, (String) null));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void offNeedsTheCurrentPasscode() {
        // SharedPref is initialised before the activity exists so the current passcode can be
        // written first.
        SharedPref.init(RuntimeEnvironment.getApplication());
        SharedPref.write(PasscodeManagePasswordActivity.PASSCODE, "1111");
        PasscodeManagePasswordActivity activity = open(1, null);
        // A wrong passcode shows an error and keeps the screen open for another try.
        enter(activity, "2222");
        assertEquals("Неверный код-пароль, попробуйте еще раз", text(activity, R.id.passcode_error));
        assertFalse(activity.isFinishing());

        enter(activity, "1111");
        // The right passcode removes PASSCODE, so the read returns the null default.
        assertNull(SharedPref.read(PasscodeManagePasswordActivity.PASSCODE, (String) null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void changeAsksOldThenNewTwice() {
        SharedPref.init(RuntimeEnvironment.getApplication());
        SharedPref.write(PasscodeManagePasswordActivity.PASSCODE, "1111");
        // Type 2 shows the message extra as its first prompt; once the old passcode matches, it
        // asks for the new one, and the next two entries are that passcode and its repeat.
        PasscodeManagePasswordActivity activity = open(2, "Введите старый код-пароль");
        assertEquals("Введите старый код-пароль", text(activity, R.id.passcode_message));
        enter(activity, "1111");
        assertEquals("Введите новый код-пароль", text(activity, R.id.passcode_message));
        enter(activity, "5555");
        enter(activity, "5555");
        assertEquals("5555", SharedPref.read(PasscodeManagePasswordActivity.PASSCODE, (String) null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
