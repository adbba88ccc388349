/*
 * Stand-in for the game's online score server: a plain HTTP server on this machine's loopback
 * address that keeps players and their best scores in memory, for the game's GameData to talk to.
 * Start: java stubs/ScoreServer.java [port]   (default 8080, the JAD's Score-URL)
 *
 * GET /scores?name=N&code=C&new=1|0[&score=S]
 *   new=1 registers N with the six-digit code C, new=0 checks C against N's code; a score, when
 *   given, replaces the player's best when higher.
 * Answers: "OK" and a line a player, best score first: score TAB flag (1 for the asking player)
 * TAB name TAB player number; "REFUSED" for a taken name or a wrong name or code; "MESSAGE text"
 * for a request it cannot take.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private static final class Player {
        final String name;
        final String code;
        final int number;
        int best;

        Player(String name, String code, int number) {
            this.name = name;
            this.code = code;
            this.number = number;
        }
    }

    private final Map<String, Player> players = new HashMap<>();
    private final HttpServer server;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body = answer(query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String answer(Map<String, String> query) {
        String name = query.getOrDefault("name", "");
        String code = query.getOrDefault("code", "");
        if (name.isEmpty()) {
            return "MESSAGE A NAME IS NEEDED.";
        }
        if (!code.matches("[0-9]{6}")) {
            return "MESSAGE THE CODE MUST HAVE SIX DIGITS.";
        }
        Player player = players.get(name);
        if ("1".equals(query.get("new"))) {
            if (player != null) {
                return "REFUSED";
            }
            player = new Player(name, code, players.size() + 1);
            players.put(name, player);
        } else if (player == null || !player.code.equals(code)) {
            return "REFUSED";
        }
        String score = query.get("score");
        if (score != null) {
            if (!score.matches("[0-9]{1,9}")) {
                return "MESSAGE THE SCORE IS NOT A NUMBER.";
            }
            player.best = Math.max(player.best, Integer.parseInt(score));
        }
        List<Player> table = new ArrayList<>(players.values());
        table.sort((a, b) -> b.best != a.best ? b.best - a.best : a.number - b.number);
        StringBuilder out = new StringBuilder("OK");
        for (Player p : table) {
            out.append('\n').append(p.best).append('\t').append(p == player ? 1 : 0)
                .append('\t').append(p.name).append('\t').append(p.number);
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("score server stand-in on port " + server.port());
    }
}
