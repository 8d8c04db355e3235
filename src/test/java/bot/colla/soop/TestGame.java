package bot.colla.soop;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Game;

/**
 * The mod loaded once for all tests by the game stand-in, as the game loads it, with no saved
 * login, and what the stand-ins print on standard output since.
 */
final class TestGame {
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    static String loadOutput;
    static String joinOutput;

    static synchronized void start() throws Exception {
        if (loadOutput != null)
            return;
        Files.deleteIfExists(Path.of("config", "soop.json"));
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                synchronized (OUTPUT) {
                    OUTPUT.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8));
        Game.load();
        loadOutput = since(0);
        joinOutput = run("join 2");
    }

    static int mark() {
        synchronized (OUTPUT) {
            return OUTPUT.size();
        }
    }

    static String since(int mark) {
        synchronized (OUTPUT) {
            byte[] all = OUTPUT.toByteArray();
            return new String(all, mark, all.length - mark, StandardCharsets.UTF_8);
        }
    }

    /** Types one line into the game stand-in and gives what it printed meanwhile. */
    static String run(String line) throws Exception {
        int mark = mark();
        Game.run(line);
        return since(mark);
    }

    /** Waits up to ten seconds for the text to be printed after the mark. */
    static void await(int mark, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (since(mark).contains(text))
                return;
        fail("Not printed: " + text + "\nPrinted:\n" + since(mark));
    }
}
