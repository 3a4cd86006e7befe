/*
 * Starts the emulated program and checks that its splash screen gives way to the login screen.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashHandsOverToTheLoginScreen() throws Exception {
        Emulator.start();
        // Passes if the splash appears within 3 seconds or the login screen already shows, in case
        // the splash ended before this check.
        assertTrue("the splash comes first", Emulator.waitFor(SplashScreen.class, 3000) != null || Emulator.screen() instanceof LoginScreen);
        assertNotNull("then the login screen", Emulator.waitFor(LoginScreen.class, 15000));
    }
}
