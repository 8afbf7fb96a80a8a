/*
 * Stand-in for the fund centre's web site, which can't be reached from here: it issues the verify-code
 * image with a session cookie and answers the account query from the accounts in stubs/accounts.txt.
 * Run from the project's root: java stubs/FundSite.java <port>; the app reaches it through the JVM's
 * proxy setting (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>).
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class FundSite {
	/** The code that each session's image shows, by session id. */
	public static final Map<String, String> codes = new ConcurrentHashMap<>();
	/** What follows the session id in the image's Set-Cookie header. */
	public static String cookieAttributes = "; Path=/web";
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		System.out.println("fund site stand-in on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/web/ImageServlet", FundSite::image);
		server.createContext("/web/dynamic/gzgjj/userInfoAction$getUserLogin.action", FundSite::login);
		server.start();
		return server;
	}

	/** A new session with a four-digit code, drawn on a PNG image. */
	private static void image(HttpExchange x) throws IOException {
		String id = Long.toHexString(random.nextLong()), code = String.format("%04d", random.nextInt(10000));
		codes.put(id, code);
		System.out.println("session " + id + " code " + code);
		BufferedImage img = new BufferedImage(60, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 24);
		g.setColor(Color.BLACK);
		g.drawString(code, 10, 17);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		x.getResponseHeaders().add("Content-Type", "image/png");
		x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + cookieAttributes);
		send(x, png.toByteArray());
	}

	/** The account's table when the session's code, account number, password and name match. */
	private static void login(HttpExchange x) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
		String code = codes.get(cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1"));
		String page = "<html><body><p>验证码错误，或个人登记号、密码、姓名不符。</p></body></html>";
		if (code != null && code.equals(form.get("isValidImageCode")))
			for (String line : Files.readAllLines(Path.of("stubs/accounts.txt"), UTF_8)) {
				String[] f = line.split("\t");
				if (f[0].equals(form.get("grdjh")) && f[1].equals(form.get("password")) && f[2].equals(form.get("xm"))) {
					StringBuilder t = new StringBuilder("<html><body><table id=\"catalog_details_zongzhang\">");
					for (int i = 3; i + 1 < f.length; i += 2)
						t.append("<tr><td>").append(f[i]).append("</td><td>").append(f[i + 1]).append("</td></tr>");
					page = t + "</table></body></html>";
				}
			}
		x.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		send(x, page.getBytes(UTF_8));
	}

	private static void send(HttpExchange x, byte[] body) throws IOException {
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}
}
