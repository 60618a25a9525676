package com.draronia.testing;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start harness, not a test: runs a program's main under Robolectric, Android's host on these
 * machines. Left out of the test run; started as
 * {@code mvn -B -ntp test -Dtest=RobolectricMain -Dmain=CLASS -Dargs="A B ..."}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the screenshots the starts save
@Config(qualifiers = "w360dp-h720dp") // a phone's screen
public class RobolectricMain {
    @Test
    public void run() throws Exception {
        String main = System.getProperty("main");
        String args = System.getProperty("args", "").trim();
        String[] argv = args.isEmpty() ? new String[0] : args.split("\\s+");
        System.out.println("> " + main + " " + Arrays.toString(argv));
        Class.forName(main).getMethod("main", String[].class).invoke(null, (Object) argv);
    }
}
