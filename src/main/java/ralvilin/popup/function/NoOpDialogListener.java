/*
 * Dialog click listener that ignores every press, leaving dismissal as the only effect.
 */
package ralvilin.popup.function;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {

    @Override
	public void onClick(DialogInterface dialog, int which) {}
}
