/*
 * Covers lists that Page keeps as Vectors of entry arrays (bookmarks, speed dials, search engines
 * and history) and the settings, driving them through dialog views and list pages and then
 * checking the vectors and record stores directly. show() waits for a new top view, after() for a
 * reloaded page in the main view, and fill() types two strings into a dialog's editable fields.
 * Tests that add bookmarks or change settings clear the list, or set the setting back, and save it
 * before they end.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* Bookmarks, speed dials, search engines, history and settings, kept in record stores. */
public class ListsTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/* Navigates the top view and waits until the view on top shows a loaded page. */
	private static ServerConnection show(String uri) throws Exception {
		// The top view is taken before navigating, so the wait can tell a newly opened view from
		// the old one.
		ServerConnection from = Emulator.top();
		from.navigate(uri, null, null);
		Emulator.await(() -> Emulator.top() != from && Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		return Emulator.top();
	}

	/* Waits until the main view shows a page other than the given one, loaded. */
	private static ServerConnection after(Page before) throws Exception {
		ServerConnection main = Emulator.main();
		// Waiting for a page other than before ends only when a reloaded copy is shown.
		Emulator.await(() -> main.currentPage != before && main.currentPage.state == 5);
		return main;
	}

	private static void fill(ServerConnection dialog, String title, String url) throws Exception {
		// Edits the tag-4 field, moves down twice, and edits the field reached there; both edits
		// go through type().
		Emulator.focus(dialog, 4);
		dialog.handleKey(8, 0);
		Emulator.type(title);
		dialog.handleKey(6, 0);
		dialog.handleKey(6, 0);
		dialog.handleKey(8, 0);
		Emulator.type(url);
	}

	@Test
	public void bookmarkWithTitleFromTheProxyThenMoveAndDelete() throws Exception {
		Page.bookmarks.removeAllElements();
		Emulator.open("http://test/long.html?mark");
		// Command 53 over a loaded page opens the dialog at uriFor(89), with the page title placed
		// in param "1".
		ServerConnection dialog = show(Page.uriFor(53));
		assertEquals(Page.uriFor(89), dialog.currentPage.url);
		assertEquals("Stand-in Long Page", dialog.currentPage.params.get("1"));
		dialog.navigate(Page.uriFor(116), null, null);
		Page list = Emulator.open(Page.uriFor(61));
		dialog = show("dialog:" + Page.uriFor(100));
		fill(dialog, "Second", "http://test/form.html");
		dialog.navigate(Page.uriFor(116), null, null);
		// The new bookmark is saved at index 1, after the existing one.
		assertEquals("Second", Page.entryAt(Page.bookmarks, 1)[1]);
		ServerConnection main = after(list);
		list = main.currentPage;
		main.handleKey(6, 0);
		main.handleKey(6, 0);
		// Slot 5 of entry 1 is set to 83 before command 97; afterwards that entry is first and
		// slot 5 reads 77.
		Page.entryAt(Page.bookmarks, 1)[5] = new Integer(83);
		main.navigate(Page.uriFor(97), null, null);
		assertEquals("Second", Page.entryAt(Page.bookmarks, 0)[1]);
		assertEquals(77, Page.intAt(Page.entryAt(Page.bookmarks, 0), 5));
		// Moving index 0 by -1 must leave the order unchanged, so the top entry cannot move
		// further up.
		Page.moveEntry(Page.bookmarks, 0, -1);
		assertEquals("Second", Page.entryAt(Page.bookmarks, 0)[1]);
		after(list);
		// The reloaded list keeps focus on the moved entry, bookmark:0.
		assertEquals("bookmark:0", main.currentPage.focusedUri());
		list = main.currentPage;
		// The first confirmation of dialog 99 is expected to set slot 5 of entry 0 to 82; after
		// entry 1's slot 5 is set to 97 a second confirmation leaves one bookmark.
		show("dialog:" + Page.uriFor(99)).navigate(Page.uriFor(121), null, null);
		assertEquals(82, Page.intAt(Page.entryAt(Page.bookmarks, 0), 5));
		Page.entryAt(Page.bookmarks, 1)[5] = new Integer(97);
		after(list).handleKey(6, 0);
		show("dialog:" + Page.uriFor(99)).navigate(Page.uriFor(121), null, null);
		assertEquals(1, Page.bookmarks.size());
		// Empties the list in memory and saves it, so the store holds no bookmarks afterwards.
		Page.bookmarks.removeAllElements();
		Page.saveList(Page.bookmarks, false);
	}

	@Test
	public void speedDialSaveOpenDeleteAndBookmarkIntoASlot() throws Exception {
		ServerConnection main = Emulator.main();
		Object[] slot = Page.newEntry();
		slot[0] = "www.";
		Page.speedDials.setElementAt(slot, 2);
		Emulator.open(Page.uriFor(65));
		main.handleKey(6, 0);
		main.handleKey(6, 0);
		// speeddial:2 opens the slot's edit dialog; saving must store the typed URL in entry[0] of
		// slot 2.
		ServerConnection dialog = show("speeddial:2");
		fill(dialog, "Form", "http://test/form.html?dial");
		dialog.navigate(Page.uriFor(116), null, null);
		assertEquals("http://test/form.html?dial", Page.entryAt(Page.speedDials, 2)[0]);
		main.navigate("speeddial:2", null, null);
		Emulator.await(() -> "http://test/form.html?dial".equals(main.currentPage.url) && main.currentPage.state == 5);
		Emulator.open(Page.uriFor(65));
		main.handleKey(6, 0);
		main.handleKey(6, 0);
		// Dialog 50 confirmed with 121 must empty slot 2 and leave 83 in its slot 5.
		show("dialog:" + Page.uriFor(50)).navigate(Page.uriFor(121), null, null);
		assertTrue(Page.isEmptyEntry(Page.entryAt(Page.speedDials, 2)));
		assertEquals(83, Page.intAt(Page.entryAt(Page.speedDials, 2), 5));
		dialog = show("dialog:" + Page.uriFor(100));
		// A chooser from uriFor(54) with ?l=d picks "5", and saving the bookmark dialog must fill
		// speed dial 3.
		show("dialog:" + Page.uriFor(54) + "?l=d").navigate("5", null, null);
		dialog.navigate(Page.uriFor(116), null, null);
		assertFalse(Page.isEmptyEntry(Page.entryAt(Page.speedDials, 3)));
	}

	@Test
	public void searchAddMoveAndDeleteEngines() throws Exception {
		ServerConnection main = Emulator.main();
		// The new engine is appended at index engines, the count taken before the test.
		int engines = Page.searchEngines.size();
		Page list = Emulator.open(Page.uriFor(109));
		ServerConnection dialog = show("dialog:" + Page.uriFor(44));
		fill(dialog, "http://test/index.html?q=%s", "Index");
		dialog.navigate(Page.uriFor(116), null, null);
		assertEquals(engines + 1, Page.searchEngines.size());
		list = after(list).currentPage;
		for (int i = 0; i < 20 && !("search:" + engines).equals(main.currentPage.focusedUri()); ++i) {
			main.handleKey(6, 0);
		}
		// Command 41 moves the focused new engine up one, so "Index" sits at engines - 1 and the
		// focus follows it.
		main.navigate(Page.uriFor(41), null, null);
		assertEquals("Index", Page.entryAt(Page.searchEngines, engines - 1)[0]);
		after(list);
		assertEquals("search:" + (engines - 1), main.currentPage.focusedUri());
		// Key 8 asks for a query that replaces %s; the space is encoded, so "red cats" yields
		// q=red%20cats.
		main.handleKey(8, 0);
		Emulator.type("red cats");
		Emulator.await(() -> "http://test/index.html?q=red%20cats".equals(main.currentPage.url));
		Emulator.open(Page.uriFor(109));
		main.handleKey(6, 0);
		for (int i = 1; i < engines; ++i) {
			main.handleKey(6, 0);
		}
		// The deletion must bring the count back to engines.
		show("dialog:" + Page.uriFor(43)).navigate(Page.uriFor(121), null, null);
		assertEquals(engines, Page.searchEngines.size());
	}

	@Test
	public void historyOpenAndClear() throws Exception {
		ServerConnection main = Emulator.main();
		Emulator.open("http://test/index.html?history");
		Emulator.open("http://test/form.html");
		Emulator.open("http://test/index.html?history");
		// The latest visit is appended at the end of history with the page title in slot 1.
		assertEquals("Stand-in Home", Page.entryAt(Page.history, Page.history.size() - 1)[1]);
		Emulator.open(Page.uriFor(62));
		Emulator.focus(main, 2);
		main.handleKey(6, 0);
		// One press after the tag-2 element must focus the newest entry, history:(size - 1), so
		// the list shows newest first.
		assertEquals("history:" + (Page.history.size() - 1), main.currentPage.focusedUri());
		main.handleKey(8, 0);
		Emulator.await(() -> "http://test/index.html?history".equals(main.currentPage.url));
		Emulator.open(Page.uriFor(62));
		// Clearing through dialog 32 must empty both the vector and the h1 record store.
		show("dialog:" + Page.uriFor(32)).navigate(Page.uriFor(121), null, null);
		assertEquals(0, Page.history.size());
		assertEquals(0, ServerConnection.loadRecords("h1").size());
	}

	@Test
	public void settingsApplyAndComeBackAfterARestart() throws Exception {
		ServerConnection main = Emulator.main();
		main.navigate(Page.uriFor(120), null, null);
		Emulator.await(() -> Page.uriFor(73).equals(main.currentPage.url) && main.currentPage.state == 5);
		Emulator.focus(main, 5);
		main.handleKey(6, 0);
		main.handleKey(8, 0);
		Emulator.await(() -> Emulator.top() != main && Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		// The chooser picks "1" and param s5 is also set to "1" before command 116 saves; images
		// must then be off.
		Emulator.top().navigate("1", null, null);
		main.currentPage.params.put("s5", "1");
		main.navigate(Page.uriFor(116), null, null);
		assertFalse(Page.imagesEnabled);
		// loadState reads the saved state back as on a restart and must set probing again.
		Page.loadState();
		assertTrue(AppController.probing);
		Page page = Emulator.open("http://test/index.html?noimages");
		// With images off the page must contain no tag-6 element.
		assertNull(Emulator.text(page, 6));
		Page.bookmarks.removeAllElements();
		// One empty bookmark is saved and reloaded to check the list comes back through loadState.
		Page.bookmarks.addElement(Page.newEntry());
		Page.saveList(Page.bookmarks, false);
		Page.bookmarks.removeAllElements();
		Page.loadState();
		assertFalse(Page.imagesEnabled);
		assertEquals(1, Page.bookmarks.size());
		// Turns images back on, saves an empty bookmark list and resets the transport.
		Page.imagesEnabled = true;
		Page.bookmarks.removeAllElements();
		Page.saveList(Page.bookmarks, true);
		Emulator.transport(false);
	}
}
