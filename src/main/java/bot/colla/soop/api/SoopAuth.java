/*
 * Holds SOOP tokens and their expiry, saved by Gson as pretty-printed JSON in config/soop.json.
 * loadAuthFromFile returns a fresh instance stamped with AUTH_VERSION when the file is absent,
 * empty or unreadable. fromInputStream parses a token response and stamps the same version.
 * Because of this, callers can compare getVersion with AUTH_VERSION to spot a stale file.
 */
package bot.colla.soop.api;

import bot.colla.soop.Soop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

public class SoopAuth {
    public static final String AUTH_VERSION = "1";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File AUTH_FILE = new File("config", Soop.MODID + ".json");

    private String version;
    private String accessToken;
    private String refreshToken;
    /**
     * isExpired compares this with System.currentTimeMillis. A new instance leaves it at 0, so any
     * current time is greater and the instance reads as expired at once.
     */
    private long expiry;

    public SoopAuth() {}

    public SoopAuth(String version) {
        this.version = version;
    }

    public static SoopAuth loadAuthFromFile() {
        if (AUTH_FILE.exists())
            try {
                // An empty file parses to null, so it is refused like an unreadable one.
                return Objects.requireNonNull(GSON.fromJson(Files.readString(AUTH_FILE.toPath()), SoopAuth.class));
            } catch (Exception e) {
                Soop.LOGGER.warn("Error while loading SOOP auth", e);
            }
        return new SoopAuth(AUTH_VERSION);
    }

    public static SoopAuth fromInputStream(InputStream is) {
        var auth = GSON.fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), SoopAuth.class);
        auth.version = AUTH_VERSION;
        return auth;
    }

    public String getVersion() {
        return version;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiry;
    }

    public void writeAuthToFile() {
        try {
            // Failures are only logged, so the caller cannot tell whether the file was written.
            Files.writeString(AUTH_FILE.toPath(), GSON.toJson(this));
        } catch (Exception e) {
            Soop.LOGGER.warn("Error while writing SOOP auth", e);
        }
    }
}
