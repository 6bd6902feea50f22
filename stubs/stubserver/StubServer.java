// Replacement for the servers the app talks to, which cannot be had: the site behind
// portal.example, app.example and media.example (HTTP, 127.0.0.1:80) and the chat server behind
// chat.example (127.0.0.1:1935, one JSON array a line, see com.cyvivo.chat.UltraNetConnection).
// Both work on one store, seeded from stubs/seed.json. Alone:
//   java -cp target/classes:<android-all jar> stubserver.StubServer [stubs folder]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	private static StubServer sRunning;

	private final File mDir;
	private final Map<String, byte[]> mAvatars = new HashMap<String, byte[]>();
	private final List<Client> mClients = new CopyOnWriteArrayList<Client>();
	private JSONObject mStore;
	private int mSeq;

	private class Client {
		Socket socket;
		Writer out;
		String room = "";
		String userid = "";
		String name = "";
		String usernumber = "";
	}

	private StubServer(File dir) throws IOException {
		mDir = dir;
		load();
	}

	/** starts the servers once in this JVM and returns them */
	public static synchronized StubServer start(File dir) throws IOException {
		if (sRunning == null) {
			StubServer server = new StubServer(dir);
			server.listen();
			sRunning = server;
		}
		return sRunning;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs"));
		System.out.println("stub servers up on 127.0.0.1:80 and 127.0.0.1:1935");
	}

	/** (re)reads the store from seed.json and drops the chat clients */
	public synchronized void load() throws IOException {
		try {
			mStore = new JSONObject(new String(Files.readAllBytes(new File(mDir, "seed.json").toPath()),
					StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		mAvatars.clear();
		for (Client c : mClients) {
			mClients.remove(c);
			try {
				c.socket.close();
			} catch (IOException e) {
			}
		}
	}

	public synchronized JSONObject store() {
		return mStore;
	}

	private void listen() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		final ServerSocket chat = new ServerSocket(1935, 50, local);
		Thread accept = new Thread("chat-accept") {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = chat.accept();
						new Thread("chat-client") {
							@Override
							public void run() {
								serve(socket);
							}
						}.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseQuery(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equals(ex.getRequestMethod())) {
				byte[] body = read(ex.getRequestBody());
				String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				if (type.startsWith("multipart/form-data")) {
					parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
				} else {
					parseQuery(new String(body, StandardCharsets.UTF_8), p);
				}
			}
			String path = ex.getRequestURI().getPath();
			Object answer;
			synchronized (this) {
				answer = answer(path, p, files);
			}
			byte[] out = answer instanceof byte[] ? (byte[]) answer
					: String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", answer instanceof byte[]
					? "application/octet-stream" : "application/json; charset=utf-8");
			ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : out.length);
			if (answer != null) {
				OutputStream os = ex.getResponseBody();
				os.write(out);
			}
		} catch (JSONException e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** a JSONObject, the bytes of a file, or null for 404 */
	private Object answer(String path, Map<String, String> p, Map<String, byte[]> files)
			throws JSONException, IOException {
		JSONObject me = byKey("users", "token", p.get("token"));
		if (path.equals("/iumobile/apis/index.php")) {
			return api(p.containsKey("action") ? p.get("action") : "", p, files, me);
		} else if (path.equals("/ajax/get_room_users.php")) {
			JSONArray users = new JSONArray();
			for (Client c : mClients) {
				if (c.room.equals(p.get("roomnumber"))) {
					JSONObject u = byKey("users", "userid", c.userid);
					// A chat client whose userid is not in the store is listed with richlevel 0.
					users.put(new JSONObject().put("usernumber", c.usernumber).put("userid", c.userid)
							.put("nickname", c.name).put("richlevel", u == null ? 0 : u.optInt("richlevel")));
				}
			}
			// adminnum is always 0 here; usernum counts the listed clients of that room.
			return new JSONObject().put("adminnum", 0).put("usernum", users.length()).put("user", users);
		} else if (path.equals("/ajax/addfav.php")) {
			if (me == null || byKey("rooms", "roomnumber", p.get("roomnumber")) == null) {
				return new JSONObject().put("isok", 0);
			}
			JSONArray fav = me.getJSONArray("fav");
			int at = indexOf(fav, p.get("roomnumber"));
			if (at >= 0) {
				fav.remove(at);
			} else {
				fav.put(p.get("roomnumber"));
			}
			return new JSONObject().put("isok", 1).put("isfav", at >= 0 ? 0 : 1);
		} else if (path.equals("/ajax/hongbao.php")) {
			return qiang(p.get("sid"), p.get("roomnumber"), me);
		} else if (path.equals("/avatar.php")) {
			// Avatars live only in memory. The full action's upload puts them there and load()
			// clears them, so an unknown or reloaded uid gets a 404.
			return mAvatars.get(p.get("uid"));
		} else if (path.startsWith("/static_data/") && !path.contains("..")) {
			File file = new File(mDir, path);
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		return null;
	}

	private JSONObject api(String action, Map<String, String> p, Map<String, byte[]> files, JSONObject me)
			throws JSONException {
		JSONObject r = new JSONObject().put("isok", 0);
		JSONObject user = byKey("users", "userid", p.get("userid"));
		JSONObject byPhone = byKey("users", "mobileno", p.get("mobileno"));
		JSONObject room = byKey("rooms", "roomnumber", p.get("roomnumber"));
		if (action.equals("login")) {
			if (byPhone != null && byPhone.getString("password").equals(p.get("password"))) {
				loginAnswer(r, byPhone);
			}
		} else if (action.equals("register")) {
			String phone = String.valueOf(p.get("mobileno"));
			String passwd = String.valueOf(p.get("password"));
			if (byPhone == null && phone.matches("\\d{11}") && passwd.length() >= 6) {
				JSONArray users = mStore.getJSONArray("users");
				// New ids count on from the store's size: with 3 users the next id is 3004. The
				// token adds the running sequence number.
				String id = String.valueOf(3001 + users.length());
				String name = p.containsKey("nickname") && p.get("nickname").length() > 0
						? p.get("nickname") : "用户" + id;
				JSONObject u = new JSONObject().put("userid", id).put("mobileno", phone).put("password", passwd)
						.put("nickname", name).put("birthday", "").put("balance", 0).put("isshower", "0")
						.put("richlevel", 0).put("token", "tok" + id + "x" + (++mSeq)).put("fav", new JSONArray());
				users.put(u);
				loginAnswer(r, u);
			}
		} else if (action.equals("findpassword")) {
			// This only reports whether the phone number is known; nothing is sent or changed.
			r.put("isok", byPhone == null ? 0 : 1);
		} else if (action.equals("changepassword")) {
			String now = String.valueOf(p.get("newpassword"));
			if (user != null && user.getString("password").equals(p.get("oldpassword")) && now.length() >= 6) {
				user.put("password", now);
				r.put("isok", 1);
			}
		} else if (action.equals("feedback")) {
			// Feedback is only appended to the in-memory store; nothing here writes it back to
			// seed.json.
			mStore.getJSONArray("feedback").put(p.get("line1"));
			r.put("isok", 1);
		} else if (action.equals("getuserinfo")) {
			if (user != null) {
				JSONObject info = new JSONObject().put("userid", user.getString("userid"))
						.put("nickname", user.getString("nickname")).put("birthday", user.getString("birthday"))
						.put("usernumber", user.optString("usernumber", user.getString("userid")))
						.put("balance", String.valueOf(user.getInt("balance")));
				if (user == me) {
					info.put("token", me.getString("token"));
				}
				r.put("isok", 1).put("info", info);
			}
		} else if (action.equals("full")) {
			if (user != null && user == me) {
				for (String field : new String[] { "nickname", "birthday" }) {
					if (p.containsKey(field)) {
						user.put(field, p.get(field));
					}
				}
				if (files.containsKey("avatar")) {
					mAvatars.put(user.getString("userid"), files.get("avatar"));
				}
				r.put("isok", 1);
			}
		} else if (action.equals("update")) {
			// Version compare example: store version 1.10 against an app at 1.9 compares 10 with
			// 9, so the download URL is sent. An equal or older store version gives an empty url.
			r.put("isok", 1).put("url", newer(mStore.getString("version"), String.valueOf(p.get("version")))
					? mStore.getString("downurl") : "");
		} else if (action.equals("all_gifts")) {
			r.put("isok", 1).put("cate", mStore.getJSONArray("cates")).put("gift", mStore.getJSONArray("gifts"));
		} else if (action.equals("startshow")) {
			JSONObject own = me == null ? null : byKey("rooms", "roomnumber", me.getString("isshower"));
			if (own != null) {
				own.put("live", true).put("showid", own.getInt("showid") + 1);
				push(own.getString("roomnumber"), "userInfoUpdate", "micUpdateList",
						new JSONArray().put(new JSONObject().put("usernumber", own.getString("roomnumber"))
								.put("isup", "1")).toString());
				r.put("isok", 1);
			}
		} else if (action.equals("get_room_info")) {
			if (room != null) {
				roomInfo(r, room, me);
			}
		} else if (action.equals("jb")) {
			// Reports are only appended to the in-memory store.
			mStore.getJSONArray("reports").put(p.get("userid"));
			r.put("isok", 1);
		} else if (action.equals("roomlist")) {
			String keyword = p.containsKey("keyword") ? p.get("keyword") : "";
			JSONArray list = new JSONArray();
			JSONArray rooms = mStore.getJSONArray("rooms");
			for (int i = 0; i < rooms.length(); i++) {
				JSONObject rm = rooms.getJSONObject(i);
				String number = rm.getString("roomnumber");
				String name = byKey("users", "userid", rm.getString("userid")).getString("nickname");
				if (name.contains(keyword) || number.contains(keyword)) {
					list.put(new JSONObject().put("roomnumber", number).put("userid", rm.getString("userid"))
							.put("nickname", name).put("cate", rm.getInt("cate"))
							.put("ismobilelive", rm.getInt("ismobilelive")).put("usernum", inRoom(number)));
				}
			}
			r.put("isok", 1).put("list", list);
		}
		return r;
	}

	private void loginAnswer(JSONObject r, JSONObject u) throws JSONException {
		r.put("isok", 1).put("isshower", u.getString("isshower")).put("token", u.getString("token"))
				.put("info", new JSONObject().put("userid", u.getString("userid"))
						.put("nickname", u.getString("nickname")).put("birthday", u.getString("birthday")));
	}

	private void roomInfo(JSONObject r, JSONObject room, JSONObject me) throws JSONException {
		String myId = me == null ? "" : me.getString("userid");
		String number = room.getString("roomnumber");
		JSONObject anchor = byKey("users", "userid", room.getString("userid"));
		r.put("isok", 1).put("roomnumber", number).put("skin", room.getString("skin"))
				.put("blocklevel", indexOf(room.getJSONArray("blocked"), myId) >= 0 ? "1"
						: indexOf(room.getJSONArray("muted"), myId) >= 0 ? "2" : "")
				.put("endtime", room.getBoolean("live") ? "" : room.getString("endtime"))
				.put("nickname", anchor.getString("nickname")).put("userid", anchor.getString("userid"))
				.put("showid", room.getInt("showid"))
				.put("isfav", me != null && indexOf(me.getJSONArray("fav"), number) >= 0 ? 1 : 0);
		JSONObject sofas = room.optJSONObject("sofa");
		for (int i = 1; i <= 5; i++) {
			JSONObject sofa = sofas == null ? null : sofas.optJSONObject(String.valueOf(i));
			r.put("sofa" + i + "num", sofa == null ? "0" : sofa.getString("num"))
					.put("sofa" + i + "userid", sofa == null ? "" : sofa.getString("userid"))
					.put("sofa" + i + "nickname", sofa == null ? "" : sofa.getString("nickname"));
		}
	}

	private JSONObject qiang(String sid, String roomnumber, JSONObject me) throws JSONException {
		JSONObject r = new JSONObject().put("code", 400).put("txt", "红包不存在");
		JSONObject hb = byKey("hongbao", "sid", sid);
		if (me == null) {
			r.put("txt", "请先登录");
		} else if (hb != null && hb.getString("roomnumber").equals(roomnumber)) {
			JSONArray grabbed = hb.getJSONArray("grabbed");
			// The share uses integer division: a total of 100 in 3 shares gives 33 each, and the
			// remainder of 1 is never handed out.
			int share = hb.getInt("total") / hb.getInt("shares");
			if (indexOf(grabbed, me.getString("userid")) >= 0) {
				r.put("code", 201).put("txt", "您已经抢过这个红包了");
			} else if (grabbed.length() >= hb.getInt("shares")) {
				r.put("code", 202).put("txt", "红包已经被抢完了");
			} else {
				grabbed.put(me.getString("userid"));
				me.put("balance", me.getInt("balance") + share);
				// "balance": what was grabbed, which the room tells the others
				r.put("code", 200).put("txt", "抢到" + share + "个金币").put("balance", String.valueOf(share));
			}
		}
		return r;
	}

	// ---------------------------------------------------------------- chat

	private void serve(Socket socket) {
		Client c = new Client();
		c.socket = socket;
		try {
			c.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				JSONArray msg = new JSONArray(line);
				synchronized (this) {
					onCall(c, msg.getString(0), msg);
				}
			}
		} catch (IOException | JSONException e) {
			// gone
		}
		if (mClients.remove(c)) {
			push(c.room, "bye", c.userid, c.usernumber);
		}
	}

	private void onCall(Client c, String method, JSONArray a) throws JSONException {
		String from = c.userid + "-" + c.name;
		if (method.equals("connect")) {
			// connect(room, name, token, usernumber, userid)
			c.room = a.getString(1);
			c.name = a.getString(2);
			c.usernumber = a.getString(4);
			c.userid = a.getString(5);
			mClients.add(c);
			JSONObject u = byKey("users", "userid", c.userid);
			// The welcome always carries a car entry with empty gift fields.
			push(c.room, "welcome", c.name, new JSONObject()
					.put("userinfo", new JSONObject().put("userid", c.userid).put("usernumber", c.usernumber)
							.put("richlevel", u == null ? 0 : u.getInt("richlevel")))
					.put("car", new JSONObject().put("giftid", "").put("giftname", "").put("giftimage", "")
							.put("state", "show")).toString());
		} else if (method.equals("sendMessage")) {
			push(c.room, "getMessage", from, a.getString(1), a.getString(2));
		} else if (method.equals("sendPrivateMessage")) {
			send(c.room, a.getString(1), "getPrivateMessage", from, a.getString(2));
		} else if (method.equals("sendGift")) {
			sendGift(c, a);
		} else if (method.equals("kickOut")) {
			send(a.getString(1), a.getString(2), "kickOut");
		} else if (method.equals("switchChat")) {
			JSONObject room = byKey("rooms", "roomnumber", a.getString(1));
			if (room != null) {
				JSONArray muted = room.getJSONArray("muted");
				int at = indexOf(muted, a.getString(2));
				if (at >= 0) {
					muted.remove(at);
				} else {
					muted.put(a.getString(2));
				}
			}
			send(a.getString(1), a.getString(2), "switchChat");
		} else if (method.equals("userInfoUpdate")) {
			// userInfoUpdate(info, userid, cmd)
			push(c.room, "userInfoUpdate", a.getString(3), a.getString(1));
		}
	}

	// sendGift(giftId, count, word, toId, roomnumber, showid, toName, fromId, fromName, siteid)
	private void sendGift(Client c, JSONArray a) throws JSONException {
		String giftId = a.getString(1);
		int count = a.getInt(2);
		JSONObject gift = byKey("gifts", "giftid", giftId);
		JSONObject u = byKey("users", "userid", c.userid);
		if (gift == null || u == null || count < 1) {
			return;
		}
		// Gift 200 costs its price once whatever the count. Other gifts cost price times count,
		// e.g. 5 of a price-10 gift cost 50.
		int cost = gift.getInt("giftprice") * (giftId.equals("200") ? 1 : count);
		if (u.getInt("balance") < cost) {
			// On too low a balance only the sender hears the failure, with its current balance
			// after the ",|" separator.
			send(c.room, c.userid, "sendGiftFail", "FAIL" + giftId + ",|" + u.getInt("balance"));
			return;
		}
		u.put("balance", u.getInt("balance") - cost);
		String id = String.valueOf(++mSeq);
		if (giftId.equals("200")) {
			push(c.room, "sendGiftResult", "DGG" + id + ",|-,|-,|-,|-,|" + c.userid + ",|" + c.name);
			return;
		} else if (giftId.equals("65")) {
			push(c.room, "announce", "ANN" + id + ",|" + a.getString(3) + ",|" + c.name);
			return;
		} else if (giftId.equals("4")) {
			JSONObject room = byKey("rooms", "roomnumber", c.room);
			if (room != null) {
				if (!room.has("sofa")) {
					room.put("sofa", new JSONObject());
				}
				room.getJSONObject("sofa").put(a.getString(10), new JSONObject().put("num", String.valueOf(count))
						.put("userid", c.userid).put("nickname", c.name));
			}
		}
		push(c.room, "sendGiftResult", "SGG" + id + ",|" + gift.getString("giftimage") + ",|" + count + ",|"
				+ a.getString(4) + ",|" + a.getString(7) + ",|" + c.userid + ",|" + c.name + ",|-,|" + giftId
				+ ",|" + gift.getString("giftflash") + ",|" + gift.getString("giftcate"));
	}

	/** the server's own call to everyone in a room (infoAlert, blockIP, kickbackResult, fly text...) */
	public void push(String room, String method, Object... args) {
		send(room, null, method, args);
	}

	/** a call to the clients of a room, or to one user of it */
	private void send(String room, String userid, String method, Object... args) {
		JSONArray msg = new JSONArray().put(method);
		for (Object arg : args) {
			msg.put(arg);
		}
		for (Client c : mClients) {
			if (c.room.equals(room) && (userid == null || c.userid.equals(userid))) {
				try {
					synchronized (c) {
						c.out.write(msg.toString() + "\n");
						c.out.flush();
					}
				} catch (IOException e) {
					// its reader ends it
				}
			}
		}
	}

	private int inRoom(String room) {
		int n = 0;
		for (Client c : mClients) {
			n += c.room.equals(room) ? 1 : 0;
		}
		return n;
	}

	// ---------------------------------------------------------------- helpers

	private JSONObject byKey(String list, String key, String value) throws JSONException {
		JSONArray array = mStore.getJSONArray(list);
		for (int i = 0; value != null && i < array.length(); i++) {
			if (value.equals(array.getJSONObject(i).optString(key))) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	private static int indexOf(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/** true when version a is later than version b */
	private static boolean newer(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = number(x, i) - number(y, i);
			if (d != 0) {
				return d > 0;
			}
		}
		return false;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void parseQuery(String query, Map<String, String> into) throws IOException {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
			Map<String, byte[]> files) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = find(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2; // past CRLF
			int next = find(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd > 0 && headerEnd < next) {
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				int nameAt = headers.indexOf("name=\"") + 6;
				String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
				byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
				if (headers.contains("filename=")) {
					files.put(name, value);
				} else {
					fields.put(name, new String(value, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	private static int find(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
