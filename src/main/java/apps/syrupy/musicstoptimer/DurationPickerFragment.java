/*
 * Wraps a TimeDurationPickerDialog in a dialog fragment and forwards the picked duration to the
 * hosting context, which must implement DurationListener.
 */
package apps.syrupy.musicstoptimer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class DurationPickerFragment extends androidx.fragment.app.DialogFragment
		implements TimeDurationPickerDialog.OnDurationPickedListener
{
	public interface DurationListener
	{
		void onDurationSelected(long duration);
	}

	/**
	 * Both are assigned in onAttach, and onCreateDialog builds the dialog from hostContext, so
	 * onAttach must run first.
	 */
	DurationListener listener;
	Context hostContext;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return new TimeDurationPickerDialog(
				hostContext,
				this,
				getDefaultDuration(),
				getDefaultUnit());
	}

	/**
	 * Protected so subclasses can change the dialog's starting duration and unit.
	 */
	protected long getDefaultDuration() {
		return 0;
	}

	protected int getDefaultUnit() {
		return 1;
	}

	@Override
	public void onDurationPicked(
			final TimeDurationPicker p,
			final long duration) {
		listener.onDurationSelected(duration);
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// A host that cannot receive the result is rejected at attach time, with the host's
		// toString as the message, instead of failing when a duration is picked.
		if (!(context instanceof DurationListener)) {
			throw new ClassCastException(context.toString());
		}

		listener = (DurationListener) context;
		hostContext = context;
	}
}
