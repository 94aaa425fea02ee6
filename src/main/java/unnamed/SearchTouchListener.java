package unnamed;

import android.view.MotionEvent;
import android.view.View;

class SearchTouchListener implements View.OnTouchListener {
    final InviteFragment owner;

    SearchTouchListener(InviteFragment inviteFragment) {
        this.owner = inviteFragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Restores the focus that resetView removed. Returning false lets the EditText still
        // handle the touch.
        view.performClick();
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return false;
    }
}
