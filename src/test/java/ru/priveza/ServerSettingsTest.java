/*
 * Checks that the startup fetch of server settings reaches the stub server and fills Settings: the
 * test starts the server, then polls the need-update flag until it clears and checks the values
 * stored.
 */
package ru.priveza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.priveza.dao.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

	/** App.onCreate starts LoadServerSettingsTask: after 2 s it reads GET /app/android into Settings. */
	@Test
	public void startLoadsServerSettings() throws Exception {
		TestServer.start();
		Settings settings = Settings.getInstance();
		// Polls at most 150 times 100 ms, 15 s in all, which covers the 2 s delay plus the
		// request, and stops once the flag clears.
		for (int i = 0; i < 150 && settings.isNeedServerSettingsUpdate(); i++) {
			Thread.sleep(100);
		}
		assertFalse(settings.isNeedServerSettingsUpdate());
		assertEquals("http://127.0.0.1:" + Integer.getInteger("priveza.stub.port", 18089) + "/apk/PriveZa.apk", settings.getServerAppLink());
		assertEquals(1, settings.getServerVersionCode());
		// The offset stays under a minute, since the stub answers with the same machine's clock.
		assertTrue("offset " + settings.getServerTimeOffset(), Math.abs(settings.getServerTimeOffset()) < 60000);
	}
}
