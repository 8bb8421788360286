/*
 * Stand-in for the merchant platform, the server the app talks to, which can't be had here.
 * A small HTTP server (the JDK's com.sun.net.httpserver) that answers the app's calls under /api/
 * from what it keeps in memory: merchants seeded from merchant-seed.json, and the payments,
 * settlements, SMS codes, tokens, nonces, feedback and push bindings made while it runs.
 * Encrypted requests (ev=a2) are opened with the app's own AesUtil; passwords are checked as the
 * app's salted Md5Util hash. Answers are plain JSON {"status", "data", "message"}.
 *
 * Beside the app's calls it plays the other parties:
 *   POST /customer/pay      short_code, cellphone, original_amount[, pay_time ms]: a customer pays;
 *                           answers with the push message the platform sends for it.
 *   GET  /sms/latest        cellphone: the latest code "sent" to that phone, as the phone reads it.
 *   POST /admin/app_version version, force_update, app_url, description: the version offered.
 *
 * Run alone: java -cp <test class path> com.dranevex.stubserver.MerchantServer [port]
 */
package com.dranevex.stubserver;

import com.dranevex.cpmerchant.util.Util;
import com.dranevex.util.AesUtil;
import com.dranevex.util.Md5Util;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantServer {

	/** The salt the app hashes login passwords with. */
	static final String PASSWORD_SALT = "PASSWORD_SALT_PLACEHOLDER";
	/** The key the app decrypts pushed payments with. */
	static final String PUSH_KEY = "AES_KEY_PLACEHOLDER";
	/** Keys the app encrypts with before it holds a merchant's own secret. */
	static final String[] PRE_LOGIN_KEYS = { "MERCHANT_SECRET_PLACEHOLDER", "YOUR_MERCHANT_SECRET",
			"DEFAULT_MERCHANT_SECRET_PLACEHOLDER", "DEFAULT_SECRET_KEY_PLACEHOLDER" };
	private static final long DAY = 24L * 60 * 60 * 1000;

	static class Merchant {
		JSONObject info;
		String passwordHash;
		String settlePassword;
		boolean activated;
		final List<JSONObject> payments = new ArrayList<JSONObject>();
		/** Settled rows, newest first. */
		final List<JSONObject> settlements = new ArrayList<JSONObject>();
	}

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final List<Merchant> merchants = new ArrayList<Merchant>();
	private final Map<String, Merchant> tokens = new HashMap<String, Merchant>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	/** nonce -> the step it opens ("verified" then "identity"), per merchant. */
	private final Map<String, Object[]> nonces = new HashMap<String, Object[]>();
	private JSONObject appVersion;
	public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, JSONObject> pushBindings = Collections.synchronizedMap(new HashMap<String, JSONObject>());
	private int orderSeq = 1;

	public MerchantServer(int port) throws IOException {
		seed();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	public static void main(String[] args) throws IOException {
		MerchantServer server = new MerchantServer(args.length > 0 ? Integer.parseInt(args[0]) : 18731);
		server.start();
		System.out.println("merchant stand-in server on 127.0.0.1:" + server.port());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	private void seed() throws IOException {
		try (InputStream in = MerchantServer.class.getResourceAsStream("/merchant-seed.json")) {
			JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			appVersion = seed.getJSONObject("app_version");
			JSONArray list = seed.getJSONArray("merchants");
			for (int i = 0; i < list.length(); i++) {
				JSONObject info = list.getJSONObject(i);
				Merchant m = new Merchant();
				m.info = info;
				String password = info.optString("password");
				m.passwordHash = password.isEmpty() ? null : Md5Util.encrypt(password, PASSWORD_SALT);
				m.settlePassword = info.optString("settle_password");
				m.activated = info.optBoolean("activated");
				merchants.add(m);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		Merchant byToken = tokens.get(form.get("token"));
		Map<String, String> p = form;
		if ("a2".equals(form.get("ev"))) {
			p = decrypt(form.get("data"), byToken);
			if (p == null) {
				reply(ex, status("DECRYPT_FAILED", "无法解密请求"));
				return;
			}
		}
		if (path.startsWith("/logo/")) {
			Merchant m = byId(path.substring(6).replace(".png", ""));
			send(ex, m == null ? 404 : 200, "image/png", m == null ? new byte[0] : logo(m));
			return;
		}
		if (path.equals("/api/get_two_dimention_code")) {
			Merchant m = byId(p.get("merchant_id"));
			if (m == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, "image/png", qrCode(m, Integer.parseInt(p.get("width")), Integer.parseInt(p.get("height"))));
			}
			return;
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		String version = ex.getRequestHeaders().getFirst("version_name");
		reply(ex, answer(path, p, form.get("token"), host, version));
	}

	private JSONObject answer(String path, Map<String, String> p, String token, String host, String version)
			throws Exception {
		Merchant byToken = tokens.get(token);
		switch (path) {
		case "/api/is_activated":
			Merchant m = byPhone(p.get("cellphone"));
			return ok(m != null && m.activated);
		case "/api/send_dyn_code_auth":
			return sendCode(p.get("cellphone"), p.get("sms_auth_type"));
		case "/api/login":
			return login(p, host);
		case "/api/activate":
			return activate(p, host);
		case "/api/check_update":
			boolean newer = Util.compareVersions(appVersion.getString("version"), version == null ? "0" : version) > 0;
			return ok(null).put("to_update", newer).put("force_update", newer && appVersion.optBoolean("force_update"))
					.put("version", appVersion.getString("version")).put("app_url", appVersion.optString("app_url"))
					.put("description", appVersion.optString("description"));
		case "/api/logout": // ending a session that has already ended is no error
			tokens.remove(token);
			return ok(null);
		case "/customer/pay":
			return pay(p);
		case "/sms/latest":
			return ok(smsCodes.get(p.get("cellphone")));
		case "/admin/app_version":
			appVersion = new JSONObject().put("version", p.get("version"))
					.put("force_update", "true".equals(p.get("force_update"))).put("app_url", p.get("app_url"))
					.put("description", p.get("description"));
			return ok(null);
		}
		if (byToken == null) {
			return status("INVALID_TOKEN", "登录已失效，请重新登录");
		}
		switch (path) {
		case "/api/check_valid_login":
			return ok(null);
		case "/api/merchant_today_list":
			return todayList(byToken, p);
		case "/api/merchant_daily_state": {
			List<JSONObject> today = between(byToken.payments, startOfDay(System.currentTimeMillis()), Long.MAX_VALUE);
			return ok(new JSONObject().put("original_amount", sum(today, "original_amount")).put("count", today.size()));
		}
		case "/api/merchant_search_payments": {
			JSONArray found = new JSONArray();
			long start = parseDay(p.get("start_date"));
			for (JSONObject pay : between(byToken.payments, start, start + DAY)) {
				if (pay.getString("user_cellphone").endsWith(p.get("last_4_cellphone"))) {
					found.put(pay);
				}
			}
			return ok(found);
		}
		case "/api/push_message":
			pushBindings.put(byToken.info.getString("merchant_id"), new JSONObject().put("push_user_id", p.get("push_user_id"))
					.put("push_channel_id", p.get("push_channel_id")).put("push_client_type", p.get("push_client_type")));
			return ok(null);
		case "/api/settle_list":
			return settleList(byToken, Integer.parseInt(p.get("page_no")), Integer.parseInt(p.get("page_size")));
		case "/api/merchant_payments": {
			List<JSONObject> rows = between(byToken.payments, parseDay(p.get("start_date")), parseDay(p.get("end_date")));
			return ok(new JSONObject().put("list", page(rows, p)));
		}
		case "/api/unsettle_record": {
			List<JSONObject> pending = pending(byToken);
			return ok(new JSONObject().put("settle_bank_card_tail_no", byToken.info.getString("bank_card_tail_no"))
					.put("settle_bank_card_name", byToken.info.getString("bank_card_name"))
					.put("expected_pay_time", startOfDay(System.currentTimeMillis()) + DAY)
					.put("amount", money(sum(pending, "amount"))));
		}
		case "/api/settle_by_merchant":
			return settle(byToken, p.get("settle_password"));
		case "/api/verify_password":
			if (!hashMatches(byToken.passwordHash, p.get("password"))) {
				return status("PASSWORD_INCORRECT", "密码错误");
			}
			return ok(new JSONObject().put("nonce", nonce(byToken, "verified")));
		case "/api/reset_settle_password_nonce": {
			Object[] step = nonces.get(p.get("nonce"));
			if (step == null || step[0] != byToken || !"verified".equals(step[1])) {
				return status("INVALID_NONCE", "操作已过期，请重新验证");
			}
			if (!p.get("identity_id").equalsIgnoreCase(byToken.info.getString("identity_id"))) {
				return status("IDENTITY_INCORRECT", "身份证号与商户信息不符");
			}
			String code = smsCodes.get(byToken.info.getString("cellphone"));
			if (code == null || !code.equals(p.get("sms_code"))) {
				return status("SMS_CODE_INVALID", "验证码错误");
			}
			nonces.remove(p.get("nonce"));
			return ok(new JSONObject().put("nonce", nonce(byToken, "identity")));
		}
		case "/api/reset_settle_password": {
			Object[] step = nonces.remove(p.get("nonce"));
			if (step == null || step[0] != byToken || !"identity".equals(step[1])
					|| !p.get("identity_id").equalsIgnoreCase(byToken.info.getString("identity_id"))) {
				return status("INVALID_NONCE", "操作已过期，请重新验证");
			}
			byToken.settlePassword = p.get("new_password");
			return ok(null);
		}
		case "/api/change_password":
			if (!hashMatches(byToken.passwordHash, p.get("old_password"))) {
				return status("PASSWORD_INCORRECT", "原密码错误");
			}
			byToken.passwordHash = p.get("new_password");
			return ok(null);
		case "/api/feed_back":
			feedback.add(p.get("feedback"));
			return ok(null);
		}
		return status("NOT_FOUND", "unknown call " + path);
	}

	// ---------------------------------------------------------------- sign-in

	private JSONObject sendCode(String phone, String type) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("[sms] to " + phone + " (" + type + "): " + code);
		return ok(null);
	}

	private boolean codeMatches(String phone, String code) {
		String sent = smsCodes.get(phone);
		return sent != null && sent.equals(code);
	}

	private JSONObject login(Map<String, String> p, String host) throws JSONException {
		Merchant m = byPhone(p.get("cellphone"));
		if (m == null) {
			return status("NOT_REGISTERED", "用户未注册");
		}
		if (!m.activated) {
			return status("NOT_ACTIVATED", "您的账户未激活");
		}
		if ("sms".equals(p.get("validate_option")) && !codeMatches(m.info.getString("cellphone"), p.get("sms_code"))) {
			return status("SMS_CODE_INVALID", "验证码错误");
		}
		if (!hashMatches(m.passwordHash, p.get("password"))) {
			return status("PASSWORD_INCORRECT", "密码错误");
		}
		return signedIn(m, host);
	}

	private JSONObject activate(Map<String, String> p, String host) throws JSONException {
		Merchant m = byPhone(p.get("cellphone"));
		if (m == null) {
			return status("NOT_REGISTERED", "用户未注册");
		}
		if (!codeMatches(m.info.getString("cellphone"), p.get("sms_code"))) {
			return status("SMS_CODE_INVALID", "验证码错误");
		}
		m.passwordHash = p.get("password");
		m.activated = true;
		return signedIn(m, host);
	}

	private JSONObject signedIn(Merchant m, String host) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, m);
		JSONObject i = m.info;
		return ok(new JSONObject().put("cellphone", i.getString("cellphone")).put("merchant_id", i.getLong("merchant_id"))
				.put("merchant_token", token).put("merchant_secret", i.getString("merchant_secret"))
				.put("merchant_account_no", i.getLong("merchant_account_no")).put("short_name", i.getString("short_name"))
				.put("logo_url", "http://" + host + "/logo/" + i.getLong("merchant_id") + ".png")
				.put("merchant_short_code", i.getString("short_code"))
				.put("has_settle_password", !m.settlePassword.isEmpty()));
	}

	// ---------------------------------------------------------------- payments

	private JSONObject pay(Map<String, String> p) throws JSONException {
		Merchant m = null;
		for (Merchant each : merchants) {
			if (each.info.getString("short_code").equals(p.get("short_code"))) {
				m = each;
			}
		}
		if (m == null) {
			return status("MERCHANT_NOT_FOUND", "商户号不存在");
		}
		double original = Double.parseDouble(p.get("original_amount"));
		double deduction = round(original * m.info.getDouble("fee_rate"));
		long payTime = p.containsKey("pay_time") ? Long.parseLong(p.get("pay_time")) : System.currentTimeMillis();
		JSONObject payment = new JSONObject().put("order_no", "P" + System.currentTimeMillis() + (orderSeq++))
				.put("original_amount", original).put("deduction", deduction).put("amount", round(original - deduction))
				.put("user_cellphone", p.get("cellphone")).put("pay_time", payTime).put("settled", false);
		m.payments.add(payment);
		JSONObject description = new JSONObject().put("merchant_short_name", m.info.getString("short_name"))
				.put("original_amount", original).put("pay_time", payTime).put("user_cellphone", p.get("cellphone"))
				.put("order_no", payment.getString("order_no"));
		return new JSONObject().put("description", AesUtil.encrypt(description.toString(), PUSH_KEY));
	}

	private JSONObject todayList(Merchant m, Map<String, String> p) throws Exception {
		long start = parseDay(p.get("start_date"));
		List<JSONObject> day = between(m.payments, start, start + DAY);
		return ok(new JSONObject().put("total_amount", round(sum(day, "amount")))
				.put("total_deduction", round(sum(day, "deduction"))).put("total_count", day.size())
				.put("list", page(day, p)));
	}

	/** Payments with start <= pay_time < end, newest first. */
	private static List<JSONObject> between(List<JSONObject> payments, long start, long end) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject pay : payments) {
			long t = pay.optLong("pay_time");
			if (t >= start && t < end) {
				rows.add(pay);
			}
		}
		rows.sort((a, b) -> Long.compare(b.optLong("pay_time"), a.optLong("pay_time")));
		return rows;
	}

	private static JSONArray page(List<JSONObject> rows, Map<String, String> p) {
		int size = Integer.parseInt(p.getOrDefault("page_size", "15"));
		int from = (Integer.parseInt(p.getOrDefault("page_no", "1")) - 1) * size;
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(rows.size(), from + size); i++) {
			out.put(rows.get(i));
		}
		return out;
	}

	// ---------------------------------------------------------------- settlements

	/** Unsettled payments of the days before today: what a withdrawal settles. */
	private static List<JSONObject> pending(Merchant m) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject pay : between(m.payments, 0, startOfDay(System.currentTimeMillis()))) {
			if (!pay.optBoolean("settled")) {
				rows.add(pay);
			}
		}
		return rows;
	}

	/** The sums and count of payments that a settlement row carries, money as two-decimal strings. */
	private static JSONObject totals(List<JSONObject> payments) throws JSONException {
		return new JSONObject().put("amount", money(sum(payments, "amount")))
				.put("original_amount", money(sum(payments, "original_amount")))
				.put("deduction", money(sum(payments, "deduction"))).put("order_count", payments.size());
	}

	private JSONObject settleList(Merchant m, int pageNo, int pageSize) throws JSONException {
		JSONArray list = new JSONArray();
		if (pageNo == 1) {
			List<JSONObject> pending = pending(m);
			long today = startOfDay(System.currentTimeMillis());
			long start = pending.isEmpty() ? today : startOfDay(pending.get(pending.size() - 1).getLong("pay_time"));
			list.put(totals(pending).put("settled", false).put("can_settle", !pending.isEmpty())
					.put("start_date", start).put("end_date", today).put("expected_settle_time", today + DAY));
		}
		for (int i = (pageNo - 1) * pageSize; i < Math.min(m.settlements.size(), pageNo * pageSize); i++) {
			list.put(m.settlements.get(i));
		}
		return ok(new JSONObject().put("list", list));
	}

	private JSONObject settle(Merchant m, String password) throws JSONException {
		if (m.settlePassword.isEmpty()) {
			return status("SETTLE_PASSWORD_NOT_SET", "请先设置提现密码");
		}
		if (!m.settlePassword.equals(password)) {
			return status("SETTLE_PASSWORD_INCORRECT", "提现密码错误");
		}
		List<JSONObject> pending = pending(m);
		if (pending.isEmpty()) {
			return status("NOTHING_TO_SETTLE", "暂无可提现金额");
		}
		long now = System.currentTimeMillis();
		for (JSONObject pay : pending) {
			pay.put("settled", true);
		}
		JSONObject row = totals(pending).put("settled", true)
				.put("start_date", startOfDay(pending.get(pending.size() - 1).getLong("pay_time")))
				.put("end_date", startOfDay(pending.get(0).getLong("pay_time")) + DAY).put("settle_time", now)
				.put("expected_pay_time", startOfDay(now) + DAY);
		m.settlements.add(0, row);
		return ok(row);
	}

	private String nonce(Merchant m, String step) {
		String nonce = UUID.randomUUID().toString();
		nonces.put(nonce, new Object[] { m, step });
		return nonce;
	}

	// ---------------------------------------------------------------- images

	private static byte[] qrCode(Merchant m, int width, int height) throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode("https://merchant-pay.example/pay/" + m.info.getString("short_code"),
				BarcodeFormat.QR_CODE, width, height, hints);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		return png(image);
	}

	/** The merchant's logo: a square in a colour of its own. */
	private static byte[] logo(Merchant m) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int colour = 0x2EAD5B + (int) (m.info.optLong("merchant_id") % 7) * 0x203010;
		for (int x = 0; x < 96; x++) {
			for (int y = 0; y < 96; y++) {
				image.setRGB(x, y, colour);
			}
		}
		return png(image);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	private Map<String, String> decrypt(String data, Merchant byToken) {
		List<String> keys = new ArrayList<String>();
		if (byToken != null) {
			keys.add(byToken.info.optString("merchant_secret"));
		}
		Collections.addAll(keys, PRE_LOGIN_KEYS);
		for (Merchant m : merchants) {
			keys.add(m.info.optString("merchant_secret"));
		}
		for (String key : keys) {
			String text = data == null ? null : AesUtil.decrypt(data, key);
			if (text != null && text.startsWith("{")) {
				try {
					JSONObject json = new JSONObject(text);
					Map<String, String> p = new HashMap<String, String>();
					for (Iterator<String> names = json.keys(); names.hasNext();) {
						String name = names.next();
						p.put(name, json.getString(name));
					}
					return p;
				} catch (JSONException e) {
					// not this key
				}
			}
		}
		return null;
	}

	private Merchant byPhone(String phone) {
		for (Merchant m : merchants) {
			if (m.info.optString("cellphone").equals(phone)) {
				return m;
			}
		}
		return null;
	}

	private Merchant byId(String id) {
		for (Merchant m : merchants) {
			if (m.info.optString("merchant_id").equals(id)) {
				return m;
			}
		}
		return null;
	}

	private static boolean hashMatches(String expected, String given) {
		return expected != null && expected.equals(given);
	}

	private static double sum(List<JSONObject> rows, String field) {
		double total = 0;
		for (JSONObject row : rows) {
			total += row.optDouble(field, 0);
		}
		return total;
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	private static String money(double value) {
		return String.format("%.2f", value);
	}

	public static long startOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static long parseDay(String day) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime();
	}

	private static JSONObject ok(Object data) {
		try {
			return new JSONObject().put("status", "SUCCESS").put("data", data == null ? JSONObject.NULL : data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject status(String status, String message) {
		try {
			return new JSONObject().put("status", status).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> out = new HashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return out;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return out;
	}

	private static void reply(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
