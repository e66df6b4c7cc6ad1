/*
 * Exercises the transport against the local proxy that Emulator starts: most tests first call
 * Emulator.transport to forget keys, session and server choice, set a proxy flag where needed,
 * open a page, and then check static fields such as Page.transportMode, sessionCookie, serverKey
 * and sharedConnection. Tests that change the proxy flags or the public key set them back and
 * reset the transport again, so later tests start as on a first start.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* Pages through the stand-in proxy over both transports, the key exchange and sessions. */
public class ConnectionTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@Test
	public void socketPageIsCompressedAndResumesItsSession() throws Exception {
		Emulator.transport(false);
		Page page = Emulator.open("http://test/index.html");
		assertEquals("Stand-in Home", page.title);
		// transportMode reads 1 after a socket load, and the HTTP test below expects 2.
		assertEquals(1, Page.transportMode);
		assertNotNull(Page.pendingInflater);
		// The cookie is copied before the connection is finished and dropped, so the next load
		// must reconnect and present the same cookie.
		byte[] cookie = (byte[])Page.sessionCookie.clone();
		Page.sharedConnection.finishSession();
		Page.sharedConnection = null;
		assertEquals("Stand-in Form", Emulator.open("http://test/form.html").title);
		assertArrayEquals(cookie, Page.sessionCookie);
	}

	@Test
	public void handshakeWithKeyIndex256IsAcceptedWithTheSameKey() throws Exception {
		Emulator.transport(false);
		Emulator.open("http://test/index.html?k0");
		int[] key = Page.serverKey;
		Page.sharedConnection = null;
		// With keyCounter at 256 the handshake must keep the same server key object and advance
		// the counter by exactly one.
		Page.keyCounter = 256;
		assertEquals("Stand-in Form", Emulator.open("http://test/form.html?k256").title);
		assertSame(key, Page.serverKey);
		assertEquals(257, Page.keyCounter);
	}

	@Test
	public void httpPageWhenForced() throws Exception {
		Emulator.transport(true);
		assertEquals("Stand-in Long Page", Emulator.open("http://test/long.html?http").title);
		assertEquals(2, Page.transportMode);
		assertNull(Page.sharedConnection);
		Emulator.transport(false);
	}

	@Test
	public void plainFramesWithoutCompression() throws Exception {
		// With the proxy's plain flag set, frames arrive uncompressed and no pendingSession must
		// remain on the shared connection.
		Emulator.proxy.plain = true;
		Emulator.transport(false);
		assertEquals("Stand-in Form", Emulator.open("http://test/form.html?plain").title);
		assertNull(Page.sharedConnection.pendingSession);
		Emulator.proxy.plain = false;
		Emulator.transport(false);
	}

	@Test
	public void badSignatureClearsTheKeys() throws Exception {
		int[] key = ServerConnection.serverPublicKey;
		// Applying the key to itself gives a different public key, so the signature check must
		// fail: the title becomes message 89 and encryptedSecret is cleared.
		ServerConnection.serverPublicKey = Page.rsaApply(key, key);
		Emulator.transport(false);
		Page page = Emulator.open("http://test/index.html?bad");
		ServerConnection.serverPublicKey = key;
		assertEquals(AppController.getText(89), page.title);
		assertNull(Page.encryptedSecret);
		Emulator.transport(false);
	}

	@Test
	public void expiredKeyShowsMessage87() throws Exception {
		Emulator.proxy.expired = true;
		Emulator.transport(false);
		Page page = Emulator.open("http://test/index.html?expired");
		Emulator.proxy.expired = false;
		// The expired-key reply must put message 87 in the page's first element.
		assertEquals(AppController.getText(87), Emulator.text(page, 0));
		Emulator.transport(false);
	}

	@Test
	public void unknownPageKeepsTheCurrentOneAndTheWarmUpProbeAnswers() throws Exception {
		Page shown = Emulator.open("http://test/index.html?known");
		AppController.ui.open("ext:http://test/missing.html");
		// A missing page must keep the current page with no pending newPage; the short sleep lets
		// any late change happen before an Alert is expected on screen.
		Emulator.await(() -> shown.owner.newPage == null && shown.owner.currentPage == shown);
		Thread.sleep(300);
		assertSame(shown, Emulator.main().currentPage);
		assertTrue(javax.microedition.lcdui.Display.getDisplay(AppController.instance).getCurrent() instanceof javax.microedition.lcdui.Alert);
		// With warmUp set and HTTP forced, a load must still succeed and clear warmUp.
		Page.warmUp = true;
		Emulator.transport(true);
		assertEquals("Stand-in Form", Emulator.open("http://test/form.html?warm").title);
		assertFalse(Page.warmUp);
		Emulator.transport(false);
	}

	@Test
	public void savedKeyOfAnEarlierProxyRunIsReplacedByAFreshOne() throws Exception {
		Emulator.transport(false);
		Emulator.open("http://test/index.html?before");
		int[] key = Page.serverKey;
		// A new proxy on the same ports acts as a restart; with the connection and encryptedSecret
		// dropped, the client must fetch a different server key.
		Emulator.proxy.stop();
		Emulator.proxy = new ProxyStandIn(9140, 9141, "stubs/pages");
		Emulator.proxy.start();
		Page.sharedConnection = null;
		Page.encryptedSecret = null;
		assertEquals("Stand-in Home", Emulator.open("http://test/index.html?after").title);
		assertNotSame(key, Page.serverKey);
	}
}
