/*
 * Runs the passcode dialog as a small state machine. The step field says what the next entry
 * means, and ask moves to a step and clears the field. onPasscode checks each entry against the
 * stored PASSCODE or against the one kept from the previous step. A passcode is saved only after
 * it has been entered twice the same way, and it is removed when the passcode is turned off.
 */
package tj.formula55.global.passcodelock;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tj.formula55.global.R;
import tj.formula55.global.pref.SharedPref;

/**
 * Manages the app's passcode. The "type" extra: 0 sets it (enter, repeat), 1 turns it off (the
 * current one), 2 changes it (the old one, asked with the "message" extra, then the new one,
 * repeated). Success finishes with RESULT_OK; back leaves with RESULT_CANCELED.
 */
public class PasscodeManagePasswordActivity extends AppCompatActivity {
    public static final String PASSCODE = "PASSCODE";

    private static final int STEP_OLD = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_REPEAT = 2;

    private int type;
    private int step;
    /**
     * Kept from the new-passcode step so it can be compared with the repeated entry.
     */
    private String newPasscode;
    private TextView message;
    private TextView error;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the layout is inflated with the stable density.
        LayoutHelper.checkDisplaySize(this, getResources().getConfiguration());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        // SharedPref must be ready before any check or write below.
        SharedPref.init(getApplicationContext());

        message = findViewById(R.id.passcode_message);
        error = findViewById(R.id.passcode_error);
        input = findViewById(R.id.passcode_input);
        findViewById(R.id.passcode_ok).setOnClickListener(v -> onPasscode(input.getText().toString()));

        // A missing extra counts as type 0, which sets a passcode.
        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            ask(STEP_NEW, getString(R.string.passcode_enter_passcode));
        } else {
            String text = getIntent().getStringExtra("message");
            ask(STEP_OLD, text != null ? text : getString(R.string.passcode_enter_passcode));
        }
    }

    private void ask(int step, String text) {
        this.step = step;
        message.setText(text);
        input.setText("");
    }

    private void onPasscode(String passcode) {
        error.setText("");
        switch (step) {
            case STEP_OLD:
                // With no passcode stored, read gives null and no entry matches.
                if (!passcode.equals(SharedPref.read(PASSCODE, null))) {
                    error.setText(R.string.passcode_wrong_passcode);
                    input.setText("");
                } else if (type == 1) {
                    SharedPref.write(PASSCODE, null);
                    done();
                } else {
                    ask(STEP_NEW, getString(R.string.passcode_enter_new_passcode));
                }
                break;
            case STEP_NEW:
                // Any entry is accepted here, even an empty one; the repeat step is the only
                // check.
                newPasscode = passcode;
                ask(STEP_REPEAT, getString(R.string.passcode_re_enter_passcode));
                break;
            case STEP_REPEAT:
                if (passcode.equals(newPasscode)) {
                    SharedPref.write(PASSCODE, passcode);
                    done();
                } else {
                    error.setText(R.string.passcode_mismatch);
                    // A mismatch starts over at the new-passcode step. The error text stays,
                    // because ask clears only the input field.
                    ask(STEP_NEW, getString(type == 0 ? R.string.passcode_enter_passcode : R.string.passcode_enter_new_passcode));
                }
                break;
        }
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }
}
