// Stand-in for the game's web service, not a rebuild of it: a small HTTP server on loopback that
// serves the routes and answers match requests with the prilanex:// markers the client expects,
// built from what it is sent. Tests and the example start it on port 0 and reach it through the
// game id "custom:<game>@" + host().
package co.prilanex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {

	/** One request as it arrived. */
	public static class Request {
		public String method;
		public String uri;
		public Map<String, String> headers = new HashMap<String, String>();
		public String body;
	}

	static final String ROUTES = "{"
			+ "\"home_path\":\"/mobile/games/:game_id/home?sdk_version=:sdk_version&lat=:gps_latitude&lng=:gps_longitude&store_id=:store_id\","
			+ "\"deposit_path\":\"/mobile/deposit\","
			+ "\"campaigns_path\":\"/mobile/campaigns\","
			+ "\"upload_document\":\"/mobile/documents\","
			+ "\"play_mobile_waiting_room_path\":\"/mobile/matches/:match_id/waiting_room\","
			+ "\"view_leaderboard_path\":\"/mobile/matches/:match_id/leaderboard\","
			+ "\"silent_play_again_path\":\"/mobile/matches/:match_id/play_again\","
			+ "\"match_prolong_path\":\"/mobile/matches/:match_id/prolong\","
			+ "\"match_result_path\":\"/mobile/matches/:match_id/result\"}";

	private static final Pattern MATCH = Pattern.compile("^/mobile/matches/([^/]+)/([a-z_]+)$");

	private HttpServer _server;
	private int _nextMatch = 1;
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	public GameServer start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		_server.start();
		return this;
	}

	public void stop() {
		_server.stop(0);
	}

	public String host() {
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	private synchronized String newMatchId() {
		return "m" + (_nextMatch++);
	}

	private static String newSecret() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> args = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				args.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return args;
	}

	private void answer(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.uri = exchange.getRequestURI().toString();
		for (String name : exchange.getRequestHeaders().keySet()) {
			request.headers.put(name, exchange.getRequestHeaders().getFirst(name));
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		request.body = bytes.toString("UTF-8");
		requests.add(request);

		String path = exchange.getRequestURI().getPath();
		Matcher match = MATCH.matcher(path);
		if (path.equals("/mobile/routes")) {
			send(exchange, 200, "application/json", ROUTES);
		} else if (match.matches()) {
			String matchId = match.group(1);
			String action = match.group(2);
			Map<String, String> args = form(request.body);
			if (action.equals("waiting_room")) {
				redirect(exchange, "prilanex://play?match_id=" + matchId + "&secret=" + newSecret());
			} else if (action.equals("prolong") && request.method.equals("PUT")) {
				redirect(exchange, "prilanex://play?match_id=" + matchId + "&secret=" + newSecret());
			} else if (action.equals("play_again") && request.method.equals("POST")) {
				redirect(exchange, "prilanex://play?match_id=" + newMatchId() + "&secret=" + newSecret());
			} else if (action.equals("result") && "1".equals(args.get("silent"))) {
				redirect(exchange, "prilanex://silent-results?match_id=" + matchId
						+ "&match_result=1&entry_fee=1.00&winning_amount=1.80&players_count=1"
						+ "&players[0][name]=Player&players[0][score]=" + args.get("match_score[score]")
						+ "&players[0][me]=true&players[0][country]=US");
			} else {
				page(exchange, "Match " + matchId + ": " + action);
			}
		} else if (path.startsWith("/mobile/games/")) {
			page(exchange, "<meta content=\"%7B%22balance%22%3A1250%2C%22topUpButton%22%3A%22%2Fmobile%2Fdeposit%22%7D\" name=\"Prilanex-Top-Bar-Content\">"
					+ "<meta content=\"%7B%22title%22%3A%22Player%22%2C%22menuItems%22%3A%5B%5B%22Deposit%22%2C%22%2Fmobile%2Fdeposit%22%2C%22%22%2C%22left%22%5D%5D%7D\" name=\"Prilanex-Side-Menu-Content\">"
					+ "<a id=\"play\" href=\"prilanex://play?match_id=" + newMatchId() + "&secret=" + newSecret() + "\">Play</a>");
		} else {
			page(exchange, path);
		}
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/html", "");
	}

	private static void page(HttpExchange exchange, String content) throws IOException {
		send(exchange, 200, "text/html", "<html><head></head><body>" + content + "</body></html>");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
