import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* Bookmarks shared through an account of the stand-in, from two clients in turn. */
public class SyncTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/* A client with no account and no bookmarks, on a new session. */
	private static void freshClient() {
		Emulator.transport(false);
		// Page fields are static and shared by every test, so each client starts with them
		// cleared.
		Page.bookmarks.removeAllElements();
		Page.userId = 0;
		Page.syncedUserId = 0;
		Page.syncToken = "";
		Page.syncUser = "ann";
		Page.syncPassword = "secret";
	}

	private static void bookmark(String url) {
		Object[] e = Page.newEntry();
		e[0] = url;
		e[1] = url.substring(12);
		Page.bookmarks.addElement(e);
	}

	@Test
	public void signInSharesBookmarksAndADeleteReachesTheAccount() throws Exception {
		freshClient();
		bookmark("http://test/index.html");
		bookmark("http://test/form.html");
		assertEquals("Signed in as ann", Emulator.text(Emulator.open("myopera:login"), 1));
		Emulator.await(() -> Page.userId != 0);
		assertEquals(2, Emulator.proxy.users.get("ann").marks.size());
		// With the local list cleared, the two bookmarks awaited next can only come from the
		// account.
		freshClient();
		Emulator.open("myopera:login");
		Emulator.await(() -> Page.bookmarks.size() == 2);
		assertEquals(83, Page.intAt(Page.entryAt(Page.bookmarks, 1), 5));
		Page.syncEnabled = true;
		ServerConnection main = Emulator.main();
		Emulator.open(Page.uriFor(61));
		main.handleKey(6, 0);
		main.navigate("dialog:" + Page.uriFor(99), null, null);
		Emulator.await(() -> Emulator.top() != main && Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		Emulator.top().navigate(Page.uriFor(121), null, null);
		Emulator.await(() -> Emulator.proxy.users.get("ann").marks.size() == 1 && Page.bookmarks.size() == 1);
		Page.syncEnabled = false;
		Emulator.open("myopera:logout");
		assertEquals(0, Page.userId);
		Emulator.open("myopera:login");
		Emulator.await(() -> Page.userId != 0);
	}
}
