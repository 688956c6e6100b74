/*
 * Two number wheels side by side turn a duration in milliseconds into hours 0-23 and minutes 0-59
 * and back; dialog code presets them with setDuration and reads the result with getDuration.
 */
package apps.syrupy.musicstoptimer;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Two wheels where the hours (0-23) and the minutes (0-59) of a duration are entered.
 */
public class TimeDurationPicker extends LinearLayout
{
	final NumberPicker hours;
	final NumberPicker minutes;

	public TimeDurationPicker(final Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		hours = addWheel(context, 23);
		minutes = addWheel(context, 59);
	}

	private NumberPicker addWheel(final Context context, final int max) {
		final NumberPicker wheel = new NumberPicker(context);
		wheel.setMinValue(0);
		wheel.setMaxValue(max);
		addView(wheel);
		return wheel;
	}

	/**
	 * Seconds are dropped and hours are capped, so 25 h 10 min (1510 minutes) shows as 23 and 10.
	 */
	void setDuration(final long duration) {
		final long totalMinutes = duration / 60000;
		hours.setValue((int) Math.min(totalMinutes / 60, 23));
		minutes.setValue((int) (totalMinutes % 60));
	}

	long getDuration() {
		return (hours.getValue() * 60L + minutes.getValue()) * 60000;
	}
}
