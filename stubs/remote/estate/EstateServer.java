/*
 * Stand-in for the estate's server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver. It answers the app's form requests from state kept in memory, seeded
 * from estate.json beside this file (the estate, its locks, the residents and their keys). The
 * SMS gateway is not rebuilt: a code "sent" to a phone is printed on the server's output.
 * Run on a port: mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=estate.EstateServer -Dexec.args=8080
 */
package estate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstateServer {
	public static final Path DATA = Paths.get("stubs/remote/estate/estate.json");

	static class Resident {
		int cid;
		String phone, ckey = "", carryCard = "";
		int logins, chosen;
	}

	static class Key {
		int id, lid;
		Resident holder, sharer;
	}

	static class Card {
		int id, lid;
		String number, sort;
		Resident holder;
	}

	static class Refused extends Exception {
		Refused(String error) {
			super(error);
		}
	}

	private final HttpServer http;
	private final PrintStream sms;
	private final SecureRandom random = new SecureRandom();
	private JSONObject estate;
	private final Map<Integer, JSONObject> locks = new LinkedHashMap<>();
	private final Map<String, Resident> residents = new LinkedHashMap<>();
	private final List<Key> keys = new ArrayList<>();
	private final Map<String, Card> cards = new LinkedHashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Integer> handled = new HashMap<>();
	private int nextId = 1;

	public EstateServer(int port, Path data, PrintStream sms) throws IOException, JSONException {
		this.sms = sms;
		seed(new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new EstateServer(port, DATA, System.out);
		System.out.println("estate server on http://127.0.0.1:" + port + "/");
	}

	/** How many requests with this code were answered so far. */
	public synchronized int handled(String code) {
		return handled.getOrDefault(code, 0);
	}

	public void stop() {
		http.stop(0);
	}

	private void seed(JSONObject data) throws JSONException {
		estate = data.getJSONObject("estate");
		JSONArray l = data.getJSONArray("locks");
		for (int i = 0; i < l.length(); i++) {
			locks.put(l.getJSONObject(i).getInt("lid"), l.getJSONObject(i));
		}
		JSONArray r = data.getJSONArray("residents");
		for (int i = 0; i < r.length(); i++) {
			Resident resident = resident(r.getJSONObject(i).getString("phone"));
			JSONArray held = r.getJSONObject(i).getJSONArray("locks");
			for (int k = 0; k < held.length(); k++) {
				giveKey(resident, held.getInt(k), null);
			}
		}
	}

	private Resident resident(String phone) {
		Resident r = residents.get(phone);
		if (r == null) {
			r = new Resident();
			r.cid = nextId++;
			r.phone = phone;
			residents.put(phone, r);
		}
		return r;
	}

	private void giveKey(Resident holder, int lid, Resident sharer) {
		Key key = new Key();
		key.id = nextId++;
		key.lid = lid;
		key.holder = holder;
		key.sharer = sharer;
		keys.add(key);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		JSONObject reply;
		try {
			synchronized (this) {
				reply = answer(p);
			}
		} catch (Refused | JSONException | RuntimeException e) {
			try {
				reply = new JSONObject().put("result", "242".equals(p.get("code")) ? -1 : 0)
						.put("error", e instanceof Refused ? e.getMessage() : "请求有误: " + e);
			} catch (JSONException never) {
				throw new IllegalStateException(never);
			}
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(Map<String, String> p) throws Refused, JSONException {
		String code = p.get("code");
		if (code == null || p.get("time") == null) {
			throw new Refused("请求缺少code或time");
		}
		handled.merge(code, 1, Integer::sum);
		if (code.equals("181")) {
			return sendCode(p.get("phone"));
		}
		if (code.equals("182")) {
			return login(p.get("phone"), p.get("captcha"));
		}
		Resident me = null;
		for (Resident r : residents.values()) {
			if (!r.ckey.isEmpty() && r.ckey.equals(p.get("ckey"))) {
				me = r;
			}
		}
		if (me == null) {
			throw new Refused("登录已失效，请重新登录");
		}
		JSONObject ok = new JSONObject().put("result", 1);
		JSONArray list = new JSONArray();
		switch (code) {
		case "211":
			for (Key k : keysOf(me)) {
				list.put(keyJson(k));
			}
			return page(list, p);
		case "282":
			return ok.put("passphrase", passphrase(ownKey(me, p).lid)).put("need_choose", needChoose(me));
		case "231":
			return keyJson(ownKey(me, p)).put("result", 1);
		case "216":
			for (int lid : locksOf(me)) {
				list.put(new JSONObject().put("lid", lid).put("lock_name", lockName(lid)));
			}
			return page(list, p);
		case "266":
			int lid = Integer.parseInt(p.get("lid"));
			if (!locksOf(me).contains(lid)) {
				throw new Refused("您没有该门锁的钥匙");
			}
			me.chosen = lid;
			return ok.put("passphrase", passphrase(lid));
		case "242":
			bindCard(me, p.get("card_number"));
			return ok;
		case "291":
			return carried(me, ok);
		case "262":
			Card card = cards.get(p.get("card_number"));
			if (card == null || card.holder != me) {
				throw new Refused("该卡未绑定到您的手机");
			}
			card.sort = p.get("sort");
			return carried(me, ok);
		case "212":
			for (Card c : cards.values()) {
				if (c.holder == me) {
					list.put(new JSONObject().put("card_id", c.id).put("card_number", c.number)
							.put("lid", c.lid).put("lock_name", lockName(c.lid)).put("phone", me.phone));
				}
			}
			for (Key k : keysOf(me)) {
				list.put(keyRow(k));
			}
			return page(list, p);
		case "341":
			share(me, p.get("phone"));
			return ok;
		case "311":
			for (Key k : keys) {
				if (k.sharer == me) {
					list.put(keyRow(k));
				}
			}
			return page(list, p);
		case "401":
			return ok.put("info", info(me));
		default:
			throw new Refused("未知的请求代码 " + code);
		}
	}

	private JSONObject sendCode(String phone) throws Refused, JSONException {
		if (phone == null || phone.isEmpty()) {
			throw new Refused("请输入手机号码");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		sms.println("SMS to " + phone + ": " + code);
		return new JSONObject().put("result", 1);
	}

	private JSONObject login(String phone, String captcha) throws Refused, JSONException {
		String code = codes.get(phone);
		if (code == null) {
			throw new Refused("请先获取验证码");
		}
		if (!md5(code).equals(captcha)) {
			throw new Refused("验证码错误");
		}
		Resident me = resident(phone);
		me.logins++;
		byte[] ckey = new byte[16];
		random.nextBytes(ckey);
		me.ckey = hex(ckey);
		return new JSONObject().put("result", 1).put("cid", me.cid).put("ckey", me.ckey)
				.put("info", info(me)).put("need_choose", needChoose(me));
	}

	private JSONObject info(Resident me) throws JSONException {
		boolean hasKey = !keysOf(me).isEmpty();
		int gates = 0, cardCount = 0;
		for (JSONObject lock : locks.values()) {
			gates += "gate".equals(lock.optString("kind")) ? 1 : 0;
		}
		for (Card c : cards.values()) {
			cardCount += c.holder == me ? 1 : 0;
		}
		return new JSONObject().put("eid", estate.getInt("eid")).put("loginnum", me.logins)
				.put("gate_num", gates).put("door_num", locks.size() - gates)
				.put("b_num", residents.size()).put("key_num", keysOf(me).size()).put("card_num", cardCount)
				.put("business_name", estate.getString("business_name"))
				.put("estate_name", hasKey ? estate.getString("estate_name") : "")
				.put("ssid_pre", estate.getString("ssid_pre"))
				.put("address", hasKey ? estate.getString("address") : "")
				.put("pass_pre", estate.getString("pass_pre"));
	}

	/** The resident's keys, those to the chosen lock first. */
	private List<Key> keysOf(Resident me) {
		List<Key> mine = new ArrayList<>();
		for (Key k : keys) {
			if (k.holder == me) {
				mine.add(k.lid == me.chosen ? 0 : mine.size(), k);
			}
		}
		return mine;
	}

	private Set<Integer> locksOf(Resident me) {
		Set<Integer> lids = new LinkedHashSet<>();
		for (Key k : keysOf(me)) {
			lids.add(k.lid);
		}
		return lids;
	}

	private int needChoose(Resident me) {
		return locksOf(me).size() > 1 && me.chosen == 0 ? 1 : 0;
	}

	/** The chosen lock, or the only one the resident holds a key to; 0 when neither. */
	private int lockOf(Resident me) {
		Set<Integer> lids = locksOf(me);
		return me.chosen != 0 ? me.chosen : lids.size() == 1 ? lids.iterator().next() : 0;
	}

	private Key ownKey(Resident me, Map<String, String> p) throws Refused {
		for (Key k : keysOf(me)) {
			if (String.valueOf(k.id).equals(p.get("key_id"))) {
				return k;
			}
		}
		throw new Refused("没有这把钥匙");
	}

	private JSONObject keyJson(Key k) throws JSONException {
		return new JSONObject().put("key_id", k.id).put("lid", k.lid).put("level", k.sharer == null ? 1 : 2)
				.put("bid", k.sharer == null ? 0 : k.sharer.cid).put("eid", estate.getInt("eid"))
				.put("estate_name", estate.getString("estate_name")).put("lock_name", lockName(k.lid));
	}

	/** A key as the card and share lists show it: with its holder's phone. */
	private JSONObject keyRow(Key k) throws JSONException {
		return new JSONObject().put("key_id", k.id).put("lid", k.lid).put("lock_name", lockName(k.lid))
				.put("phone", k.holder.phone);
	}

	private String lockName(int lid) {
		return locks.containsKey(lid) ? locks.get(lid).optString("name") : "";
	}

	private String passphrase(int lid) {
		return locks.get(lid).optString("passphrase");
	}

	private void bindCard(Resident me, String number) throws Refused {
		if (number == null || !number.matches("\\d+")) {
			throw new Refused("卡号为空或有误");
		}
		Card card = cards.get(number);
		if (card != null && card.holder != me) {
			throw new Refused("该卡已被其他手机绑定");
		}
		if (card == null) {
			card = new Card();
			card.id = nextId++;
			card.number = number;
			card.holder = me;
			cards.put(number, card);
		}
		card.lid = lockOf(me);
		// Like the app: a lock with a seven-character passphrase enrolls the card first.
		card.sort = card.lid != 0 && passphrase(card.lid).length() == 7 ? "1" : "2";
		me.carryCard = number;
	}

	private JSONObject carried(Resident me, JSONObject reply) throws JSONException {
		Card card = cards.get(me.carryCard);
		return reply.put("carry_card", me.carryCard).put("carry_card_sort", card == null ? "" : card.sort);
	}

	private void share(Resident me, String phone) throws Refused {
		if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
			throw new Refused("请输入正确的手机号码");
		}
		if (phone.equals(me.phone)) {
			throw new Refused("不能分享给自己");
		}
		int lid = lockOf(me);
		if (lid == 0) {
			throw new Refused("请先选择门锁");
		}
		Resident to = resident(phone);
		if (locksOf(to).contains(lid)) {
			throw new Refused("对方已有该门锁的钥匙");
		}
		giveKey(to, lid, me);
	}

	private JSONObject page(JSONArray all, Map<String, String> p) throws JSONException {
		int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
		JSONArray infos = new JSONArray();
		for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
			infos.put(all.get(i));
		}
		return new JSONObject().put("result", 1).put("infos", infos);
	}

	static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
