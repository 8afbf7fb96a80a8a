package com.ralnonix.apk.gjjquery;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stand-in for the fund centre's site, then the app as its launcher does, and prints what
 * the screen shows: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		GjjTest.startSite();
		gjj a = GjjTest.startWithImage();
		print(a.findViewById(android.R.id.content), "");
		// As in GjjTest.dialog, the shown list also holds dismissed dialogs.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog)
				System.out.println("[dialog] " + shadowOf((AlertDialog) d).getMessage()
						+ " [" + ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
	}

	private static void print(View v, String indent) {
		String line = indent + v.getClass().getSimpleName();
		// Views without an id have a non-positive id, which has no resource entry name, so only
		// positive ids are named.
		if (v.getId() > 0)
			line += " " + v.getResources().getResourceEntryName(v.getId());
		if (v instanceof TextView)
			line += " \"" + ((TextView) v).getText() + "\"" + (((TextView) v).getHint() == null ? "" : " hint " + ((TextView) v).getHint());
		if (v instanceof ImageView)
			line += ((ImageView) v).getDrawable() == null ? " (no image)" : " (image)";
		System.out.println(line);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
