/*
 * Holds the command logic shared by platform front ends. login runs a one-shot local HTTP listener
 * that receives an authorization code and passes it to Soop.SERVICE; logout, start and stop drive
 * that service. sendTest validates a test amount against SoopDecoder.ACCEPTED_BALLOONS before
 * sending a ChatPacket to the server. The listener lives in a static field that login creates on
 * demand and clears once a code arrives or startup fails, so a later login builds a fresh one.
 */
package bot.colla.soop.command;

import bot.colla.soop.Soop;
import bot.colla.soop.chat.SoopDecoder;
import bot.colla.soop.net.ChatPacket;
import bot.colla.soop.net.NetworkManager;

import com.mojang.brigadier.Command;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2558;
import net.minecraft.class_2561;

public abstract class SoopCommand {

    private static final int PORT = 8081;
    private static final String LOGIN_URL = "https://openapi.sooplive.co.kr/auth/code?client_id=YOUR_CLIENT_ID";
    /**
     * Null whenever no listener runs; volatile because the HTTP handler clears it on the server's
     * own thread while command calls read it.
     */
    private static volatile HttpServer server;

    protected static int login(CommandSource source) {
        try {
            // A second login while a listener is still open reuses it and only re-sends the link.
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.createContext("/", exchange -> {
                    try {
                        String queryString = exchange.getRequestURI().getQuery();
                        // A bare visit with no query, such as the link shown in chat, is
                        // redirected to LOGIN_URL to begin authorization.
                        if (queryString == null) {
                            exchange.getResponseHeaders().add("Location", LOGIN_URL);
                            exchange.sendResponseHeaders(302, -1);
                            return;
                        }

                        String code = null;
                        // Takes the first code parameter that has a value: state=x&code=abc gives
                        // abc, while code= alone splits to one element, is skipped, and ends in a
                        // 400.
                        for (String param : queryString.split("&")) {
                            String[] entry = param.split("=");
                            if (entry.length > 1 && "code".equals(entry[0])) {
                                code = entry[1];
                                break;
                            }
                        }

                        if (code == null) {
                            exchange.sendResponseHeaders(400, -1);
                            return;
                        }

                        exchange.getResponseHeaders().add("Content-Type", "text/plain;charset=UTF-8");
                        byte[] response = "로그인에 성공했습니다. 이 창을 닫아주세요.".getBytes(StandardCharsets.UTF_8);
                        exchange.sendResponseHeaders(200, response.length);
                        try (OutputStream os = exchange.getResponseBody()) {
                            os.write(response);
                        }

                        // The browser gets its reply before the token exchange runs.
                        Soop.SERVICE.getTokenAndStart(code);

                        // Stopping the server and clearing the field makes the listener
                        // single-use.
                        server.stop(0);
                        server = null;
                    } catch (Exception ex) {
                        Soop.LOGGER.warn("Error processing request", ex);
                    }
                });

                server.start();
            }

            String url = "http://localhost:" + PORT + "/";
            source.sendSuccess(Soop.TAG.method_27661().method_27693("열린 브라우저 창에서 로그인해 주세요. 자동으로 열리지 않았다면 ").method_10852(class_2561.method_43470("[여기]").method_27695(class_124.field_1075, class_124.field_1073).method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11749, url)))).method_27693("를 클릭해 주세요."));

            class_156.method_668().method_673(new URI(url));
        } catch (Exception e) {
            server = null;
            source.sendFailure(class_2561.method_43470("로그인에 실패하였습니다."));
            Soop.LOGGER.warn("Error starting server", e);
        }
        return Command.SINGLE_SUCCESS;
    }

    protected static int logout(CommandSource source) {
        Soop.SERVICE.stop(true);
        Soop.SERVICE.resetAuth();
        source.sendSuccess(Soop.TAG.method_27661().method_27693("로그아웃 하였습니다."));
        return Command.SINGLE_SUCCESS;
    }

    protected static int start(CommandSource source) {
        // start refuses until the service reports auth, returning 0 so the command counts as
        // unsuccessful.
        if (!Soop.SERVICE.hasAuth()) {
            source.sendFailure(class_2561.method_43470("먼저 \"/숲 로그인\"을 통해 로그인해 주세요."));
            return 0;
        }

        Soop.SERVICE.start();
        source.sendSuccess(Soop.TAG.method_27661().method_27693("별풍선 연동을 시작합니다."));
        return Command.SINGLE_SUCCESS;
    }

    protected static int stop(CommandSource source) {
        Soop.SERVICE.stop(true);
        source.sendSuccess(Soop.TAG.method_27661().method_27693("별풍선 연동을 중지합니다."));
        return Command.SINGLE_SUCCESS;
    }

    protected static int sendTest(CommandSource source, ChatPacket.Type type, String nickname, int count) {
        // Challenge missions snap the count down to the nearest accepted amount within 5%: with
        // 100 accepted, 104 becomes 100 because 104 <= 105, while 106 stays as it is and fails the
        // check below unless it is itself accepted. floor gives null when nothing is at or below
        // count.
        if (type == ChatPacket.Type.CHALLENGE_MISSION) {
            Integer accepted = SoopDecoder.ACCEPTED_BALLOONS.floor(count);
            if (accepted != null && count <= accepted * 1.05) {
                count = accepted;
            }
        }

        if (!SoopDecoder.ACCEPTED_BALLOONS.contains(count)) {
            source.sendFailure(class_2561.method_43470("지정된 별풍선 개수가 아닙니다."));
            return 0;
        }

        source.sendSuccess(Soop.TAG.method_27661().method_27693("테스트를 전송했습니다."));
        NetworkManager.sendToServer(new ChatPacket(type, nickname, count));
        return Command.SINGLE_SUCCESS;
    }
}
