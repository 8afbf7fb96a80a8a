package com.ralnonix.apk.gjjquery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GjjTest {
	/** Starts the manifest's launcher activity, as the launcher does. */
	static gjj start() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		return (gjj) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/** The showing dialog whose message holds the text. */
	static AlertDialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))
				return (AlertDialog) d;
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsFormAndNoticeWhoseButtonClosesTheApp() throws Exception {
		gjj a = start();
		for (int id : new int[] { R.id.et_name, R.id.et_account, R.id.et_pw, R.id.et_code, R.id.Button01, R.id.tv_html })
			assertTrue(a.findViewById(id) instanceof TextView);
		assertTrue(a.findViewById(R.id.iv_code) instanceof ImageView);
		AlertDialog notice = dialog("告别通知");
		assertNotNull(notice);
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}
}
