/*
 * Checks the mod's chat lines and the soop:chat packets it sends, each test typing lines through
 * TestGame.run and comparing what was printed. TestGame.start loads the game only once, so every
 * test shares one game and one set of accepted amounts. After each test the amounts are cleared
 * and "join 2" runs again, so a test that narrows them with status, or joins with a lower level,
 * does not change the next one.
 */
package bot.colla.soop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bot.colla.soop.api.SoopService;
import bot.colla.soop.chat.SoopDecoder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod as the game stand-in loads it, used through typed lines. */
class GameTest {

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @AfterEach
    void reset() throws Exception {
        SoopDecoder.ACCEPTED_BALLOONS.clear();
        // Brings permission level two back after testDonationNeedsPermissionLevelTwo joins with 0,
        // since the test command is only offered at level two.
        TestGame.run("join 2");
    }

    @Test
    void notLoggedInNoticeWaitsForTheJoin() {
        // Loading alone prints no chat line; the not-logged-in notice appears only in joinOutput,
        // the output of the first join.
        assertFalse(TestGame.loadOutput.contains("[CHAT]"), TestGame.loadOutput);
        assertTrue(TestGame.joinOutput.contains("[CHAT] [API] 로그인되어 있지 않습니다."), TestGame.joinOutput);
    }

    @Test
    void emptySavedLoginCountsAsNone() throws Exception {
        // A save cut short leaves an empty file; the next launch starts with no login.
        Files.writeString(Path.of("config", "soop.json"), "");
        assertFalse(new SoopService().hasAuth());
    }

    @Test
    void testDonationSendsOnlyAcceptedAmounts() throws Exception {
        TestGame.run("status 10 100");
        // The dump is in ChatPacket.toBytes order: the type first, then the nickname, then the
        // amount, here 10 as its last byte 0a.
        assertEquals("[CHAT] [API] 테스트를 전송했습니다.\n[SERVER] soop:chat 00067669657765720a\n", TestGame.run("/숲 테스트 0 viewer 10"));
        // A challenge mission 5% over an accepted amount is sent as that amount (0x64).
        assertTrue(TestGame.run("/숲 테스트 2 \"a title\" 105").contains("[SERVER] soop:chat 020761207469746c6564"));
        // 11 is neither 10 nor 100, so the command answers with an error and nothing goes to the
        // server.
        assertEquals("[CHAT] [ERROR] 지정된 별풍선 개수가 아닙니다.\n", TestGame.run("/숲 테스트 0 viewer 11"));
        // A new soop:status replaces the accepted amounts.
        TestGame.run("status 100");
        // With only 100 accepted now, the 10 that passed above is refused.
        assertEquals("[CHAT] [ERROR] 지정된 별풍선 개수가 아닙니다.\n", TestGame.run("/숲 테스트 0 viewer 10"));
    }

    @Test
    void testDonationNeedsPermissionLevelTwo() throws Exception {
        TestGame.run("join 0");
        TestGame.run("status 10");
        String shown = TestGame.run("/숲 테스트 0 viewer 10");
        // At level 0 the requirement hides the test command, so the dispatcher finds no matching
        // child and reports an unknown command instead of the mod's error.
        assertTrue(shown.startsWith("[CHAT] [ERROR] Unknown or incomplete command"), shown);
    }

    @Test
    void stopAnswersAndF3ShowsStopped() throws Exception {
        assertEquals("[CHAT] [API] 별풍선 연동을 중지합니다.\n", TestGame.run("/soop stop"));
        assertEquals("[CHAT] [API] 별풍선 연동을 중지합니다.\n", TestGame.run("/숲 중지"));
        // After either stop command the F3 line reports Stopped.
        assertTrue(TestGame.run("f3").endsWith("[API]§r Stopped\n"));
    }
}
