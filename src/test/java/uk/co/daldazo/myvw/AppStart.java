package uk.co.daldazo.myvw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The start command (see README): starts the API stand-in, runs SplashActivity as the launcher
 * would, then the steps given in -Dsteps="step; step; ...", printing the screen after each:
 * tap TEXT-OR-ID | type ID TEXT | select ID ITEM | check ID on|off | back | signin EMAIL
 * | control METHOD PATH [JSON].
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        AppHost host = new AppHost().launch();
        System.out.println("== start\n" + host.describe());
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            // Splitting into at most three words keeps spaces inside the last one, so "type ID
            // TEXT" passes all of TEXT, spaces included, as words[2].
            String[] words = step.split(" ", 3);
            switch (words[0]) {
                case "tap":
                    // Everything after "tap " is the target, so text with spaces is passed whole
                    // rather than cut at words[1].
                    host.tap(step.substring(4).trim());
                    break;
                case "type":
                    host.type(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "select":
                    host.select(words[1], words[2]);
                    break;
                case "check":
                    host.check(words[1], "on".equals(words[2]));
                    break;
                case "back":
                    host.back();
                    break;
                case "signin":
                    host.signIn(words[1]);
                    break;
                case "control":
                    // Split again into four so a JSON body may hold spaces; with no body the call
                    // gets null.
                    String[] parts = step.split(" ", 4);
                    System.out.println(ApiServer.control(parts[1], parts[2], parts.length > 3 ? parts[3] : null));
                    host.settle();
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println("== " + step + "\n" + host.describe());
        }
    }
}
