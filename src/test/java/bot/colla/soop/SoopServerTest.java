package bot.colla.soop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bot.colla.soop.api.SoopService;
import bot.colla.soop.chat.SoopDecoder;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SoopServer;

/** The mod as the game stand-in loads it, against the SOOP stand-in (the pom points the mod at it). */
class SoopServerTest {
    /**
     * The saved login file; TestGame.start deletes it once, and tests read it to see whether
     * tokens were written or removed.
     */
    private static final Path SAVED_LOGIN = Path.of("config", "soop.json");
    private SoopServer soop;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @BeforeEach
    void startSoop() throws Exception {
        soop = new SoopServer();
    }

    @AfterEach
    void reset() throws Exception {
        // Logging out before closing leaves no saved tokens, so the next test starts with no
        // login.
        TestGame.run("/soop logout");
        soop.close();
        SoopDecoder.ACCEPTED_BALLOONS.clear();
    }

    /** A visit to the login callback page, as the browser makes it. */
    private static int visit(String query) throws Exception {
        var connection = (HttpURLConnection) new URL("http://127.0.0.1:8081/" + query).openConnection();
        // Redirects are not followed, so a 302 answer comes back as its own status code.
        connection.setInstanceFollowRedirects(false);
        return connection.getResponseCode();
    }

    /** /soop login, then SOOP sends the browser back with the code; waits for the first poll to be asked. */
    private static void login(String code) throws Exception {
        // The mark is taken before the command, so only lines printed by this login satisfy the
        // waits below.
        int mark = TestGame.mark();
        TestGame.run("/soop login");
        assertEquals(200, visit("?code=" + code));
        TestGame.await(mark, "[CHAT] [API] 로그인에 성공했습니다.");
        // Waiting for the first chatinfo poll means the login has fully finished before the test
        // goes on.
        TestGame.await(mark, "[SOOP] POST /broad/chatinfo");
    }

    @Test
    void loginExchangesTheCodeForSavedTokensOnce() throws Exception {
        assertTrue(TestGame.run("/soop login").contains("[BROWSER] http://localhost:8081/"));
        // With no query the page answers 302, and with a state but no code it answers 400.
        assertEquals(302, visit(""));
        assertEquals(400, visit("?state=1"));
        int mark = TestGame.mark();
        assertEquals(200, visit("?code=once"));
        TestGame.await(mark, "[CHAT] [API] 로그인에 성공했습니다.");
        assertTrue(Files.readString(SAVED_LOGIN).contains("accessToken"));

        mark = TestGame.mark();
        TestGame.run("/숲 로그인");
        // The same code a second time fails the exchange with 400, and that status is shown in the
        // failure message.
        assertEquals(200, visit("?code=once"));
        TestGame.await(mark, "SOOP 로그인에 실패하였습니다. 다시 로그인해 주세요: 400");
    }

    @Test
    void forbiddenExchangeShowsItsOwnMessage() throws Exception {
        // This SoopServer is closed, and for this test an /auth on port 8780 answers every
        // exchange with 403 and no body.
        soop.close();
        var auth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8780), 0);
        auth.createContext("/auth", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        auth.start();
        try {
            int mark = TestGame.mark();
            TestGame.run("/soop login");
            visit("?code=forbidden");
            TestGame.await(mark, "마인크래프트 세션이 잘못되었습니다.");
        } finally {
            auth.stop(0);
            // A new SoopServer is put back so that reset can close it as usual.
            soop = new SoopServer();
        }
    }

    @Test
    void startNeedsLoginAndLogoutEmptiesIt() throws Exception {
        assertTrue(TestGame.run("/soop start").contains("[ERROR] 먼저 \"/숲 로그인\"을 통해 로그인해 주세요."));
        login("start");
        // Stopping first makes the Korean start command start from the stopped state.
        TestGame.run("/soop stop");
        assertTrue(TestGame.run("/숲 시작").contains("[API] 별풍선 연동을 시작합니다."));
        assertTrue(Soop.SERVICE.isStarted());
        assertTrue(TestGame.run("/soop logout").contains("로그아웃 하였습니다."));
        // readString would throw if the file were gone, so logout keeps the file but clears its
        // token fields.
        assertFalse(Files.readString(SAVED_LOGIN).contains("Token"));
        assertFalse(Soop.SERVICE.isStarted());
    }

    @Test
    void pollingFollowsTheBroadcast() throws Exception {
        // The broadcast is live before login, so the first poll already finds it and connects to
        // chat.
        soop.command("live 1");
        int mark = TestGame.mark();
        login("live");
        TestGame.await(mark, "[CHAT] [API] 방송이 시작되었습니다.");
        TestGame.await(mark, "[CHAT] [API] 채팅 서버에 연결되었습니다.");

        // A different broadcast number makes the next poll report a restart and connect to chat
        // again.
        soop.command("live 2");
        mark = TestGame.mark();
        // checkLive is called directly so the test need not wait for a scheduled poll.
        Soop.SERVICE.checkLive();
        TestGame.await(mark, "[CHAT] [API] 방송이 재시작되었습니다.");
        TestGame.await(mark, "[CHAT] [API] 채팅 서버에 연결되었습니다.");

        soop.command("off");
        mark = TestGame.mark();
        Soop.SERVICE.checkLive();
        TestGame.await(mark, "[CHAT] [API] 방송이 종료되었습니다.");
        // When the broadcast ends, the mod sends the quit frame before closing, and the server
        // prints that it was received.
        TestGame.await(mark, "[SOOP] chat quit");
        assertFalse(Soop.SERVICE.isConnectionAlive());

        // A SOOP that no longer knows the token refuses the poll.
        soop.close();
        // A new server has no record of the saved token, so the poll is answered with 401.
        soop = new SoopServer();
        mark = TestGame.mark();
        Soop.SERVICE.checkLive();
        TestGame.await(mark, "[CHAT] [API] 방송 정보를 가져오는데 실패하였습니다: 401");
    }

    @Test
    void expiredTokenIsRefreshedBeforeThePoll() throws Exception {
        login("expired");
        String saved = Files.readString(SAVED_LOGIN);
        // The regex needs the saved format of "expiry", a colon, one space and digits; 0 makes the
        // saved token count as expired.
        Files.writeString(SAVED_LOGIN, saved.replaceAll("\"expiry\": \\d+", "\"expiry\": 0"));
        // The next launch loads the expired login.
        Soop.SERVICE.stop(true);
        Soop.SERVICE = new SoopService();
        int mark = TestGame.mark();
        Soop.SERVICE.checkLive();
        String printed = TestGame.since(mark);
        int refresh = printed.indexOf("[SOOP] POST /auth refresh");
        // The refresh line must come before the successful chatinfo line, so the token is renewed
        // before the poll is made.
        assertTrue(refresh >= 0 && refresh < printed.indexOf("[SOOP] POST /broad/chatinfo -> 200"), printed);
        // The refreshed tokens are written back to the file.
        assertNotEquals(saved, Files.readString(SAVED_LOGIN));
    }

    @Test
    void chatRelayAnswersKeepAlivesForwardsDonationsAndReconnects() throws Exception {
        TestGame.run("status 10");
        soop.command("live 1");
        int mark = TestGame.mark();
        login("chat");
        TestGame.await(mark, "[CHAT] [API] 채팅 서버에 연결되었습니다.");
        // Service code 0 is a keep-alive, and the mod writes it back to the server.
        soop.command("send 0");
        TestGame.await(mark, "[SOOP] chat keep-alive received");
        // A service 9 balloon frame with the amount 10 gives the same soop:chat dump as the test
        // command in GameTest.
        soop.command("send 9 s:id s:bj s:viewer i:0 h:0 i:10 i:0");
        TestGame.await(mark, "[SERVER] soop:chat 00067669657765720a");

        mark = TestGame.mark();
        // After a dropped connection the mod reconnects without a new login, and F3 shows it
        // connected again.
        soop.command("drop");
        TestGame.await(mark, "[CHAT] [API] 채팅 서버와 연결이 끊겼습니다.");
        TestGame.await(mark, "[CHAT] [API] 채팅 서버에 연결되었습니다.");
        assertTrue(TestGame.run("f3").endsWith("[API]§r Connected\n"));
    }
}
