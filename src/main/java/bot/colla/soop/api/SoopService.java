/*
 * Runs the SOOP login and the live-broadcast watch. getToken obtains tokens from the auth
 * endpoint, and once an access token exists, start schedules checkLive every minute. checkLive
 * refreshes an expired token, asks the chatinfo endpoint for the broadcast state, and opens,
 * restarts or closes a SoopClient to match. Shared state is the current SoopAuth, the scheduled
 * future, the chat client and the last broadcast number. Tasks on the single executor run one at a
 * time, and outcomes reach the user only through Soop.showMessage.
 */
package bot.colla.soop.api;

import bot.colla.soop.Soop;
import bot.colla.soop.chat.SoopClient;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SoopService {
    /**
     * Both endpoints can be overridden with the soop.authUrl and soop.chatInfoUrl system
     * properties, which are read once when the class loads.
     */
    private static final String AUTH_TOKEN_URL = System.getProperty("soop.authUrl", "https://auth.service.example/auth");
    private static final String BROAD_CHATINFO_URL = System.getProperty("soop.chatInfoUrl", "https://openapi.sooplive.co.kr/broad/chatinfo");

    /**
     * All instances share one thread, so checkLive runs and getTokenAndStart tasks queue behind
     * each other. The daemon flag keeps this thread from holding the JVM open.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
            .setNameFormat(SoopService.class.getSimpleName() + "-%d")
            .setDaemon(true)
            .setPriority(Thread.NORM_PRIORITY)
            .build());

    private SoopAuth soopAuth;
    private volatile ScheduledFuture<?> checkLiveFuture;
    private volatile SoopClient chatClient;
    private String lastBroadNo;

    public SoopService() {
        soopAuth = SoopAuth.loadAuthFromFile();
        // A loaded file with a different or missing version is replaced on disk by an empty one,
        // which drops its tokens. A missing file already yields AUTH_VERSION and writes nothing.
        if (!SoopAuth.AUTH_VERSION.equals(soopAuth.getVersion()))
            resetAuth();
    }

    public boolean hasAuth() {
        return soopAuth.getAccessToken() != null;
    }

    public void resetAuth() {
        soopAuth = new SoopAuth(SoopAuth.AUTH_VERSION);
        soopAuth.writeAuthToFile();
    }

    public boolean isStarted() {
        return checkLiveFuture != null;
    }

    public boolean isConnectionAlive() {
        return chatClient != null && chatClient.isConnectionAlive();
    }

    public void start() {
        // Repeat calls do nothing while a future exists. Without an access token, only the notice
        // is shown and no polling is scheduled.
        if (!isStarted()) {
            if (hasAuth())
                checkLiveFuture = executor.scheduleAtFixedRate(this::checkLive, 0L, 1L, TimeUnit.MINUTES);
            else
                Soop.showMessage("로그인되어 있지 않습니다.");
        }
    }

    public void stop(boolean mayInterruptIfRunning) {
        // Each volatile field is read once into a local, so cancel and disconnect act on the same
        // object that is then cleared. After this, isStarted is false and start can schedule
        // again.
        var future = checkLiveFuture;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
            checkLiveFuture = null;
        }

        var client = chatClient;
        if (client != null) {
            client.disconnect(false);
            chatClient = null;
        }
    }

    /**
     * A non-null code is exchanged for tokens, and null sends the stored refresh token instead. On
     * HTTP 200 the response replaces soopAuth and is saved. Otherwise the status code, or the
     * exception class name, becomes the error, and 403 gets its own session message.
     */
    public boolean getToken(String code) {
        String error;
        try {
            var url = new URL(AUTH_TOKEN_URL);
            var conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            var body = new JsonObject();
            if (code != null)
                body.addProperty("code", code);
            else
                body.addProperty("refreshToken", soopAuth.getRefreshToken());

            try (var os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            if (conn.getResponseCode() == 200) {
                try (var is = conn.getInputStream()) {
                    soopAuth = SoopAuth.fromInputStream(is);
                }
                soopAuth.writeAuthToFile();
                return true;
            }
            error = String.valueOf(conn.getResponseCode());
        } catch (Exception e) {
            error = e.getClass().getName();
            Soop.LOGGER.warn("Error getting token", e);
        }
        Soop.showMessage("403".equals(error) ?
                "마인크래프트 세션이 잘못되었습니다. 게임과 런처를 다시 시작해 보세요." : "SOOP 로그인에 실패하였습니다. 다시 로그인해 주세요: " + error);
        return false;
    }

    public void getTokenAndStart(String code) {
        // The exchange runs on the executor, off the caller's thread, and start follows only a
        // successful exchange.
        executor.execute(() -> {
            if (getToken(code)) {
                Soop.showMessage("로그인에 성공했습니다.");
                start();
            }
        });
    }

    public boolean refreshToken() {
        if (soopAuth.isExpired())
            return getToken(null);
        return true;
    }

    public String getAccessToken() {
        refreshToken();
        return soopAuth.getAccessToken();
    }

    public void checkLive() {
        if (!refreshToken()) {
            Soop.showMessage("로그인되어 있지 않습니다.");
            return;
        }

        String error = "";
        var accessToken = soopAuth.getAccessToken();
        try {
            var url = new URL(BROAD_CHATINFO_URL);
            var conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            try (var os = conn.getOutputStream()) {
                os.write(("access_token=" + accessToken).getBytes(StandardCharsets.UTF_8));
            }

            if (conn.getResponseCode() == 200) {
                JsonObject resp;
                try (var is = conn.getInputStream()) {
                    resp = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
                }

                // A result of 1 opens a chat client on the first live poll, or calls
                // disconnect(true) on the open client when broad_no differs from lastBroadNo. A
                // result of -1302 disconnects and clears the client, and any other number is
                // reported. A missing or non-numeric result falls through to the failure message
                // with no code.
                var result = resp.getAsJsonPrimitive("result");
                if (result != null && result.isNumber()) {
                    int resultCode = result.getAsInt();
                    if (resultCode == 1) {
                        // A missing data object or broad_no throws here and lands in the catch,
                        // which reports the exception class name.
                        var broadNo = resp.getAsJsonObject("data").getAsJsonPrimitive("broad_no").getAsString();

                        if (chatClient == null) {
                            Soop.showMessage("방송이 시작되었습니다.");
                            chatClient = new SoopClient(this);
                            chatClient.connect();
                        }
                        else if (!broadNo.equals(lastBroadNo)) {
                            Soop.showMessage("방송이 재시작되었습니다.");
                            chatClient.disconnect(true);
                        }
                        lastBroadNo = broadNo;
                        return;
                    } else if (resultCode == -1302) {
                        var client = chatClient;
                        if (client != null) {
                            Soop.showMessage("방송이 종료되었습니다.");
                            client.disconnect(false);
                            chatClient = null;
                        }
                        return;
                    } else {
                        error = String.valueOf(resultCode);
                    }
                }
            } else {
                error = String.valueOf(conn.getResponseCode());
            }
        } catch (Exception e) {
            error = e.getClass().getName();
            Soop.LOGGER.warn("Error getting chatinfo", e);
        }
        Soop.showMessage("방송 정보를 가져오는데 실패하였습니다: " + error);
    }
}
