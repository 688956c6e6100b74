/*
 * Runs the in-app rating flow from StopTimerHelper's completion count and rate-dismissed flag. The
 * first prompt is a yes/no dialog where yes leads to a feedback dialog, and once it is dismissed a
 * reminder is shown instead. Paths that end the flow write the Integer.MAX_VALUE marker through
 * markRatingDisabled, which keeps isRateEligible false.
 */
package apps.syrupy.musicstoptimer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

abstract class RateDialogs
{
	static void showRatePrompt(final Activity a) {
		// Eligible means a count from 4 up to, but not including, the Integer.MAX_VALUE marker.
		if (!StopTimerHelper.isRateEligible(a)) {
			return;
		}

		if (!StopTimerHelper.isRatePromptDismissed(a)) {
			showRateDialog(a);
		}
		else {
			showRateReminderDialog(a);
		}
	}

	static void showRateDialog(final Activity a) {
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
		builder.setTitle(R.string.rate_dialog_title);
		builder.setMessage(R.string.rate_dialog_message);
		builder.setPositiveButton(R.string.rate_dialog_yes, (dialog, which) -> {
			StopTimerHelper.setRatePromptDismissed(a, true);
			showFeedbackDialog(a);
		});

		builder.setNegativeButton(R.string.rate_dialog_no, (dialog, which) -> {
			StopTimerHelper.setRatePromptDismissed(a, true);
			dismissRatingPrompt(a);
			Toast.makeText(a, R.string.rate_dialog_no_toast, Toast.LENGTH_LONG)
					.show();
		});

		builder.setCancelable(true);
		// Cancelling restarts the count at 0, so at least four more completions must be counted
		// before the prompt can return.
		builder.setOnCancelListener(dialog -> StopTimerHelper.resetCompletionQty(a));
		builder.create()
				.show();
	}

	static void showFeedbackDialog(final Activity a) {
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
		builder.setTitle(R.string.feedback_dialog_title);
		builder.setMessage(R.string.feedback_dialog_message);
		builder.setPositiveButton(R.string.feedback_dialog_rate, (dialog, which) -> {
			disableRatingPrompts(a);
			openStorePage(a);
		});

		builder.setNegativeButton(R.string.feedback_dialog_no, (dialog, which) -> dismissRatingPrompt(a));

		// Back and outside taps do not cancel this dialog, and both of its buttons mark rating
		// disabled.
		builder.setCancelable(false);
		builder.setOnCancelListener(dialog -> StopTimerHelper.resetCompletionQty(a));
		builder.create()
				.show();
	}

	static void showRateReminderDialog(final Activity a) {
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
		builder.setTitle(R.string.reminder_dialog_title);
		builder.setMessage(R.string.reminder_dialog_message);
		builder.setPositiveButton(R.string.reminder_dialog_rate_now, (dialog, which) -> {
			disableRatingPrompts(a);
			openStorePage(a);
		});

		builder.setNegativeButton(R.string.reminder_dialog_never, (dialog, which) -> dismissRatingPrompt(a));
		builder.setCancelable(true);
		// Unlike the first dialog, cancelling the reminder counts as a refusal and disables
		// prompts.
		builder.setOnCancelListener(dialog -> dismissRatingPrompt(a));
		builder.create()
				.show();
	}

	static void disableRatingPrompts(final Activity a) {
		StopTimerHelper.markRatingDisabled(a);
	}

	static void dismissRatingPrompt(final Activity a) {
		// Same effect as disableRatingPrompts: both write the Integer.MAX_VALUE marker.
		StopTimerHelper.markRatingDisabled(a);
	}

	static void openStorePage(final Activity a) {
		final Uri uri = Uri.parse("market://details?id=" + a.getPackageName());
		final Intent goToMarket = new Intent(
				Intent.ACTION_VIEW,
				uri);
		// NO_HISTORY keeps the store page out of the back stack, and MULTIPLE_TASK with
		// NEW_DOCUMENT opens it in a task of its own.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		try {
			a.startActivity(goToMarket);
		}
		catch (final ActivityNotFoundException e) {
			// Devices without a handler for the market scheme fall back to the web listing.
			a.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + a.getPackageName())));
		}
	}
}
