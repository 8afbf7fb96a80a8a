package com.ralnonix.apk.gjjquery;

import static java.nio.charset.StandardCharsets.UTF_8;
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

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.FundSite;

@RunWith(RobolectricTestRunner.class)
public class GjjTest {
	static final String SITE = "http://www.gzgjj.gov.cn/web/";
	static final String API = "dynamic/gzgjj/userInfoAction$getUserLogin.action";
	static HttpServer site;

	/** Starts the stand-in for the fund centre's site and points the JVM's HTTP proxy at it. */
	@BeforeClass
	public static void startSite() throws Exception {
		// Port 0 lets the system pick a free port, and the proxy properties below read the chosen
		// one back from the server's address.
		site = FundSite.start(0);
		// The timeout test moves this port mid-run and restores it, relying on later connections
		// reading the properties anew.
		System.setProperty("http.proxyHost", site.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	/** Starts the manifest's launcher activity, as the launcher does. */
	static gjj start() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// The class comes from the manifest's launch intent rather than being named here; setup()
		// runs create, start and resume, and the cast fails if the launcher is not gjj.
		return (gjj) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/** The showing dialog whose message holds the text. */
	static AlertDialog dialog(String text) {
		// getShownDialogs also lists dialogs already dismissed, hence the isShowing check;
		// contains lets callers pass just the start of a message.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))
				return (AlertDialog) d;
		// Null when nothing matches, which until treats as not yet done and other callers turn
		// into a failing test.
		return null;
	}

	/** Runs the main looper until done holds, for 15 s at most. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// 750 rounds of 20 ms give the 15 s; each sleep lets the app's background threads
		// progress, and idle() then runs what they posted to the paused main looper.
		for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A final check, so a timeout fails the test instead of returning quietly.
		assertTrue(done.getAsBoolean());
	}

	/** The app started, with the code image shown and its session kept. */
	static gjj startWithImage() throws Exception {
		gjj a = start();
		// Null and the empty string accept any drawable and any session id that is not empty.
		newImage(a, null, "");
		return a;
	}

	/** Runs the main looper until an image other than the given one shows, with a session other than the given one. */
	static void newImage(gjj a, Object image, String session) throws InterruptedException {
		// Drawables are compared by identity, so a freshly set drawable counts as new even if it
		// looks the same.
		until(() -> image(a) != image && !a.pd.isShowing() && !a.sessionId.equals(session));
	}

	static Object image(gjj a) {
		return ((ImageView) a.findViewById(R.id.iv_code)).getDrawable();
	}

	static String text(gjj a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types an account of stubs/accounts.txt and the given code, and taps the query button. */
	static String[] query(gjj a, String code) throws Exception {
		// Fields are tab-separated: account number, password and name, then label and value pairs,
		// in the order that FundSite's login checks them.
		String[] account = Files.readAllLines(Path.of("stubs/accounts.txt"), UTF_8).get(1).split("\t");
		((TextView) a.findViewById(R.id.et_name)).setText(account[2]);
		((TextView) a.findViewById(R.id.et_account)).setText(account[0]);
		((TextView) a.findViewById(R.id.et_pw)).setText(account[1]);
		((TextView) a.findViewById(R.id.et_code)).setText(code);
		// The query runs in the background, so callers wait for its result with until.
		a.findViewById(R.id.Button01).performClick();
		return account;
	}

	/** A loopback port that nothing listens on. */
	static int closedPort() throws Exception {
		// Binding port 0 and then closing the socket leaves a port that refuses connections.
		try (ServerSocket closed = new ServerSocket(0)) {
			return closed.getLocalPort();
		}
	}

	static String code(gjj a) {
		// sessionId holds the whole "JSESSIONID=<id>" pair, while FundSite keys codes by the bare
		// id; null means the site never issued that session.
		return FundSite.codes.get(a.sessionId.substring("JSESSIONID=".length()));
	}

	@Test
	public void startShowsFormAndNoticeWhoseButtonClosesTheApp() throws Exception {
		gjj a = startWithImage();
		for (int id : new int[] { R.id.et_name, R.id.et_account, R.id.et_pw, R.id.et_code, R.id.Button01, R.id.tv_html })
			assertTrue(a.findViewById(id) instanceof TextView);
		// The negative button must finish the activity, and until runs the looper until it has.
		dialog("告别通知").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		until(a::isFinishing);
	}

	@Test
	public void formShowsCodeImageAndKeepsItsSession() throws Exception {
		gjj a = startWithImage();
		assertTrue(ShadowDialog.getShownDialogs().contains(a.pd));
		assertEquals("获取验证码...", shadowOf((AlertDialog) a.pd).getMessage());
		assertNotNull(code(a));
		// a cookie without attributes is kept whole, and the image's thread ends without a crash
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		String attributes = FundSite.cookieAttributes;
		// Exceptions on the image thread reach the default handler and are collected here, so a
		// crash off the main thread fails the test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		// With no attributes, the Set-Cookie header is just "JSESSIONID=<id>" with no semicolon.
		FundSite.cookieAttributes = "";
		try {
			a = startWithImage();
			// Gives the image thread time to end after the image shows, so a late crash is still
			// collected.
			Thread.sleep(100);
			assertEquals(List.of(), thrown);
			assertNotNull(code(a));
		} finally {
			FundSite.cookieAttributes = attributes;
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void tappingImageBringsNewSession() throws Exception {
		gjj a = startWithImage();
		String session = a.sessionId;
		Object image = image(a);
		a.findViewById(R.id.iv_code).performClick();
		newImage(a, image, session);
		assertNotNull(code(a));
	}

	@Test
	public void noImageInTimeAlertsAndItsButtonClosesTheApp() throws Exception {
		gjj querying = startWithImage();
		String port = System.getProperty("http.proxyPort");
		// A server socket that accepts but never answers keeps the first activity's query in
		// progress.
		try (ServerSocket silent = new ServerSocket(0)) {
			// a query still running when the timer of its image is due
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			query(querying, code(querying));
			// accept returns once the query has connected, so the query is known to be pending
			// before the proxy moves; closing held and silent at the end lets it fail.
			try (Socket held = silent.accept()) {
				// The second activity's image request now meets a refused port.
				System.setProperty("http.proxyPort", String.valueOf(closedPort()));
				gjj a = start();
				until(() -> dialog("无法更新数据，稍后重试或检查网络是否已连接") != null);
				assertFalse(a.pd.isShowing());
				// querying.pd still showing shows the alert comes from the second activity's
				// failed image, not from the held query.
				assertTrue(querying.pd.isShowing());
				dialog("无法更新数据").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				until(a::isFinishing);
			}
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void queryFillsResultScreen() throws Exception {
		gjj a = startWithImage();
		String[] account = query(a, code(a));
		until(() -> a.findViewById(R.id.tv_resulttitle) != null);
		assertEquals(account[2] + "的查询结果", text(a, R.id.tv_resulttitle));
		StringBuilder lines = new StringBuilder();
		// From field 3 on, each label and value pair becomes "\n" + label + "： " + value, so
		// fields L1, V1, L2, V2 give "\nL1： V1\nL2： V2"; a trailing label without a value is
		// dropped by i + 1 < length.
		for (int i = 3; i + 1 < account.length; i += 2)
			lines.append("\n").append(account[i]).append("： ").append(account[i + 1]);
		assertEquals(lines.toString(), text(a, R.id.tv_line1));
	}

	@Test
	public void wrongCodeShowsFailureOnForm() throws Exception {
		gjj a = startWithImage();
		// Picks a code sure to differ from the session's: "0000", or "0001" when the code is
		// "0000".
		query(a, code(a).equals("0000") ? "0001" : "0000");
		until(() -> text(a, R.id.tv_html).startsWith("查询失败，检查提交资料是否正确。"));
		// The form's button is still found, so the form was not replaced by the result screen.
		assertNotNull(a.findViewById(R.id.Button01));
	}

	@Test
	public void resultScreenBacksToFormOrCloses() throws Exception {
		gjj a = startWithImage();
		query(a, code(a));
		until(() -> a.findViewById(R.id.bt_back) != null);
		String session = a.sessionId;
		a.findViewById(R.id.bt_back).performClick();
		// A null image accepts any drawable because back rebuilds the form; only a new session is
		// demanded.
		newImage(a, null, session);
		assertNotNull(dialog("告别通知"));
		query(a, code(a));
		until(() -> a.findViewById(R.id.bt_exit) != null);
		a.findViewById(R.id.bt_exit).performClick();
		// Checked without running the looper, so the exit click must call finish at once.
		assertTrue(a.isFinishing());
	}

	@Test
	public void doPostReturnsBodyOrStatusOrError() throws Exception {
		String local = "http://" + site.getAddress().getHostString() + ":" + site.getAddress().getPort() + "/web/";
		List<NameValuePair> pairs = List.of(new BasicNameValuePair("xm", "张三"));
		assertTrue(HttpUtil.doPost(local + API, pairs).startsWith("<html>"));
		assertEquals("Error Response: HTTP/1.1 404 Not Found", HttpUtil.doPost(local + "none", pairs));
		local = "http://" + site.getAddress().getHostString() + ":" + closedPort() + "/";
		// A refused connection yields an error string rather than an exception.
		assertTrue(HttpUtil.doPost(local, pairs).startsWith("Err63:"));
	}

	@Test
	public void connPostReturnsBodyWithCookieLineOrStatus() throws Exception {
		// matches needs the whole string and . does not match line breaks, so the page must be on
		// one line, followed by "\n no cookies"; session 1 has no code, so this is the failure
		// page, and login sets no cookie.
		assertTrue(HttpUtil.connPost(SITE + API, "xm=x", "JSESSIONID=1").matches("<html>.*</html>\n no cookies"));
		// The image servlet sets JSESSIONID, which connPost reports on its own line after the
		// body.
		assertTrue(HttpUtil.connPost(SITE + "ImageServlet", "", "").contains("\ncookies:JSESSIONID="));
		// An unmatched path gives 404, reported at the start of the result.
		assertTrue(HttpUtil.connPost(SITE + "none", "", "").startsWith("response err: 404\n"));
	}
}
