/*
 * Lets the keyboard's done action on the code field run
 * ActivationCodeActivity.verifyActivationCode with the field as its view.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.telnono.frontend.gui.registration.ActivationCodeActivity;

/** The keyboard's done action verifies the typed code. */
public class ActivationCodeEditorListener implements TextView.OnEditorActionListener {
    private final ActivationCodeActivity activity;

    public ActivationCodeEditorListener(ActivationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning false leaves other actions to default handling, and true marks done as
        // consumed.
        if (actionId != EditorInfo.IME_ACTION_DONE) return false;
        activity.verifyActivationCode(view);
        return true;
    }
}
