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
 * Opens the launcher activity with Robolectric as the app's host, runs the services it starts and
 * prints what the screen shows. README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws InterruptedException {
		final AndroidHost host = new AndroidHost();
		final Audioplayer_Activity activity = Robolectric.buildActivity(Audioplayer_Activity.class).setup().get();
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
