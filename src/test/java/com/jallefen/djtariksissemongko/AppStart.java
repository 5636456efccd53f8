/*
 * Launches the chosen activity, which must be Audioplayer_Activity or a subclass of it, then loops
 * until its layout root has children and no playlist load or save is running. It then prints the
 * text of every shown TextView, and the text of a showing dialog with a prefix.
 */
package com.jallefen.djtariksissemongko;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens a launcher activity with Robolectric as the app's host, runs the services it starts and
 * prints what the screen shows. README's start command runs it; the property activity names the
 * activity, Audioplayer_Activity when none is given.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		final AndroidHost host = new AndroidHost();
		final String name = AppStart.class.getPackage().getName() + "." + System.getProperty("activity", "Audioplayer_Activity");
		final Audioplayer_Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Audioplayer_Activity.class)).setup().get();
		// The first child of the content frame is the activity's own layout root.
		final ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		host.runUntil(() -> list.getChildCount() > 0 && !Audioplayer_Main_PlaylistManager.isLoading(activity)
				&& !Audioplayer_Main_PlaylistManager.isSaving(activity));
		print(activity.getWindow().getDecorView(), "");
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			print(dialog.getWindow().getDecorView(), "dialog: ");
		}
	}

	private static void print(View view, String prefix) {
		// Hidden text is skipped, but every group is still walked depth-first, so the printed
		// lines follow view order.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(prefix + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), prefix);
			}
		}
	}
}
