package apps.syrupy.musicstoptimer;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog holding a TimeDurationPicker. OK hands the entered duration in ms to the listener;
 * cancel hands nothing.
 */
public class TimeDurationPickerDialog extends AlertDialog
{
	public interface OnDurationPickedListener
	{
		void onDurationPicked(TimeDurationPicker view, long duration);
	}

	/**
	 * timeUnits names the fields to enter; the picker has one layout, hours and minutes.
	 */
	public TimeDurationPickerDialog(
			final Context context,
			final OnDurationPickedListener listener,
			final long duration,
			final int timeUnits) {
		super(context);
		final TimeDurationPicker picker = new TimeDurationPicker(context);
		picker.setDuration(duration);
		setView(picker);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
				(dialog, which) -> listener.onDurationPicked(picker, picker.getDuration()));
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
				(dialog, which) -> { });
	}
}
