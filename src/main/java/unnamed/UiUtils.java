package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telnono.R;

public class UiUtils {

    /** An error dialog; OK runs onOk when there is one. A null title or message shows a generic text. */
    public static void showErrorDialog(Context context, String title, String message, final Runnable onOk) {
        new AlertDialog.Builder(context)
            .setTitle(title != null ? title : context.getString(R.string.error_title))
            .setMessage(message != null ? message : context.getString(R.string.error_generic))
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onOk != null) onOk.run();
                }
            })
            .show();
    }
}
