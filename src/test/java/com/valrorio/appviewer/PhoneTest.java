package com.valrorio.appviewer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import device.Phone;

/**
 * Base of the tests that use the app as a person does, through the device stand-in's commands.
 */
public abstract class PhoneTest {

    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    /**
     * Autoflush is on, so each line printed reaches the buffer before does() reads it.
     */
    protected final Phone phone = Phone.writingTo(new PrintStream(shown, true, StandardCharsets.UTF_8));

    /** Carries out the commands and returns what the phone showed meanwhile. */
    protected String does(String... commands) throws Exception {
        // Earlier output, such as the launch, is dropped so the result holds only what these
        // commands showed.
        shown.reset();
        for (String command : commands) {
            phone.does(command);
        }
        return shown.toString(StandardCharsets.UTF_8);
    }

    /** Starts the app, declines the location and opens the named location. */
    protected void openLocation(String name) throws Exception {
        phone.launch("");
        does("deny", "tap " + name);
    }

    /**
     * Each text is checked on its own, and a failure prints the whole screen to show what was
     * there instead.
     */
    protected static void assertShows(String screen, String... texts) {
        for (String text : texts) {
            assertTrue("expected " + text + " in\n" + screen, screen.contains(text));
        }
    }
}
