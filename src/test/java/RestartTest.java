import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RestartTest {

    /**
     * The language and the progress stored by one run come back in the next, started in a new JVM on
     * the same record stores, which continues at level 2 and ends when Exit is chosen.
     */
    @Test(timeout = 120000)
    public void languageAndProgressAreLoadedOnTheNextStart() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "rms").toFile().getAbsoluteFile();
        System.setProperty("user.home", home.getPath());
        GameRun.startToMainMenu("file", 1, false);
        GameRun.finishLevelOne();

        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "GameRun")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line, menu = null;
        while ((line = out.readLine()) != null) {
            menu = line.startsWith("menu ") ? line : menu;
        }
        assertTrue(next.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, next.exitValue());
        assertEquals("menu Continue game|New game|Options|Help|About|Exit language 1 level 1", menu);
    }
}
