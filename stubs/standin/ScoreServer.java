// Stand-in for the ranking server at RankingManager.SERVER_URL (a game's server, not rebuilt here).
// It speaks RankingManager's protocol on a loopback port and keeps what it is sent in memory.
// The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
//   java -cp target/classes standin.ScoreServer <port> <apiKey>=<name> ...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScoreServer {
	public static final String VERSION = "BRIRINOR SCORE SERVER VERSION 1.0";
	private static final int HEADER = 0x7B933D56;

	private static class Member {
		final int id;
		final String name;
		final Map<Integer, List<Object[]>> scores = new TreeMap<Integer, List<Object[]>>();
		int[] params;

		Member(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private final Map<String, Member> members = new HashMap<String, Member>();
	private final HttpServer server;

	/** keyNames: "apiKey=name" for each member the server knows; member ids run from 1. */
	public ScoreServer(int port, String... keyNames) throws IOException {
		for (String kn : keyNames) {
			int eq = kn.indexOf('=');
			members.put(kn.substring(0, eq), new Member(members.size() + 1, kn.substring(eq + 1)));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/score/authTest", ex -> reply(ex, VERSION.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/score/getinfo", this::getInfo);
		server.createContext("/score/sendscorefx", this::send);
		server.createContext("/score/recievescorefx", this::receive);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void getInfo(HttpExchange ex) throws IOException {
		String key = null;
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			if (pair.startsWith("apiKey=")) key = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
		}
		Member m = members.get(key);
		reply(ex, (m == null ? "UNKNOWN KEY" : m.id + "\t" + m.name).getBytes(StandardCharsets.UTF_8));
	}

	/** Reads the header and the key that open both binary requests, and finds the member. */
	private Member member(ByteBuffer in) {
		if (in.getInt() != HEADER) return null;
		byte[] key = new byte[in.getInt()];
		in.get(key);
		return members.get(new String(key, StandardCharsets.UTF_8));
	}

	private synchronized void send(HttpExchange ex) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(ex.getRequestBody().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		Member m = member(in);
		if (m == null) {
			reply(ex, "ERROR".getBytes(StandardCharsets.UTF_8));
			return;
		}
		for (int level = in.getInt(); level != -1; level = in.getInt()) {
			List<Object[]> list = new ArrayList<Object[]>();
			for (int n = in.getInt(); n > 0; n--) {
				int score = in.getInt();
				byte[] date = new byte[in.getInt()];
				in.get(date);
				list.add(new Object[] { score, date });
			}
			m.scores.put(level, list);
		}
		for (int param = in.getInt(); param != -1; param = in.getInt()) {
			int[] values = { in.getInt(), in.getInt() };
			if (param == 1) m.params = values;
		}
		reply(ex, "SUCCESS".getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void receive(HttpExchange ex) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(ex.getRequestBody().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		Member m = member(in);
		if (m == null) {
			reply(ex, new byte[0]);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ByteBuffer word = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		for (int level = in.getInt(); level > 0; level = in.getInt()) {
			List<Object[]> list = m.scores.get(level);
			if (list == null) continue;
			writeInt(bytes, word, level);
			writeInt(bytes, word, list.size());
			for (Object[] entry : list) {
				byte[] date = (byte[]) entry[1];
				writeInt(bytes, word, (Integer) entry[0]);
				writeInt(bytes, word, date.length);
				bytes.write(date, 0, date.length);
			}
		}
		writeInt(bytes, word, 0);
		if (m.params != null) {
			writeInt(bytes, word, 1);
			writeInt(bytes, word, m.params[0]);
			writeInt(bytes, word, m.params[1]);
		}
		writeInt(bytes, word, 0);
		reply(ex, bytes.toByteArray());
	}

	private static void writeInt(ByteArrayOutputStream out, ByteBuffer word, int value) {
		out.write(word.putInt(0, value).array(), 0, 4);
	}

	private static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] keys = new String[args.length - 1];
		System.arraycopy(args, 1, keys, 0, keys.length);
		ScoreServer s = new ScoreServer(Integer.parseInt(args[0]), keys);
		System.out.println("score server stand-in on 127.0.0.1:" + s.getPort());
	}
}
