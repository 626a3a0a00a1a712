package org.cocos2dx.lua;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, not a test (surefire does not pick it up): Robolectric, the stand-in for a
 * device, boots the manifest's application and launches its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Runs this class through JUnit and exits 0 on success, 1 otherwise, so it starts as a plain
     * main.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Prints the application and launcher activity classes that the manifest names.
        System.out.println("started " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launched " + Launch.launcherActivity().getClass().getName());
    }
}
