/*
 * Checks that a fresh install, with Settings wiped, sends the launcher to the welcome screen, and
 * that this screen shows its title and next-button texts.
 */
package ru.priveza;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.priveza.dao.Settings;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallRoutesToWelcome() {
		TestServer.start();
		// Settings outlives the application Robolectric makes for each test: a fresh install starts empty.
		Settings.getInstance().removeAllSettings();
		// The manifest's application class is in use, so App's start-up ran.
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		// Start finishes itself after routing.
		assertTrue(launcher.isFinishing());

		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		// The texts list goes into each failure message, so a failed check shows what the screen
		// did show.
		List<String> texts = Start.texts(welcome.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(welcome.getString(R.string.welcome_title)));
		assertTrue(texts.toString(), texts.contains(welcome.getString(R.string.welcome_next)));
	}
}
