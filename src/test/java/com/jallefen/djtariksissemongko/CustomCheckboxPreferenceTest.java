/*
 * Verifies that binding CustomCheckboxPreference lifts the one-line limit its inflated layout puts
 * on the title, so that a long title wraps.
 */
package com.jallefen.djtariksissemongko;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	@Test
	public void boundTitleWrapsOntoSeveralLines() {
		// The preference theme overlay supplies the theme attributes that the support preference
		// and its layout resolve when they are created and inflated.
		final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				android.support.v7.preference.R.style.PreferenceThemeOverlay);
		final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("Download new tracks over mobile data as well as over Wi-Fi");
		final View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
		final TextView title = (TextView) view.findViewById(android.R.id.title);
		// Inflated on its own, the title is capped at one line; binding must raise the cap to
		// Integer.MAX_VALUE, which means no limit.
		assertEquals(1, title.getMaxLines());

		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
	}
}
