/*
 * Shows the platform clock picker preset to the current hour and minute, in 24-hour form when the
 * device uses it, and passes the chosen time on to the host. onAttach must run before
 * onCreateDialog, because it captures the host as both the listener and the context the dialog is
 * built with.
 */
package apps.syrupy.musicstoptimer;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The platform time picker, preset to now. The host must implement TimePickerListener; attaching
 * to any other context throws ClassCastException.
 */
public class TimePickerDialogFragment extends androidx.fragment.app.DialogFragment
		implements TimePickerDialog.OnTimeSetListener
{
	public interface TimePickerListener
	{
		void onTimeSet(int hour, int minute);
	}

	TimePickerListener listener;
	Context hostContext;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Calendar now = Calendar.getInstance();
		return new TimePickerDialog(
				hostContext,
				this,
				now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(hostContext));
	}

	@Override
	public void onTimeSet(final TimePicker view, final int hour, final int minute) {
		listener.onTimeSet(hour, minute);
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// A host that cannot receive the time fails here at attach, not later when OK is tapped.
		if (!(context instanceof TimePickerListener)) {
			throw new ClassCastException(context.toString());
		}

		listener = (TimePickerListener) context;
		hostContext = context;
	}
}
