/*
 * Drives the running emulator through its views: each test opens pages with the Emulator helpers,
 * sends key codes and command URIs built by Page.uriFor to a ServerConnection, and polls with
 * Emulator.await until the view shows an expected page, title, URL or state 5. All tests share one
 * emulator and the static Page fields, so a flag a test sets, such as autoRefresh, is cleared
 * again before it ends.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* Browsing, back and forward, forms, menus and view commands. */
public class BrowseTest {
	/**
	 * Emulator.start returns at once after its first call in the JVM, so every test class can call
	 * it here.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@Test
	public void anchorLinkBackAndForwardFromTheCache() throws Exception {
		ServerConnection main = Emulator.main();
		Page index = Emulator.open("http://test/index.html?browse");
		// Key 8 on the fresh index page follows the focused link; the checks below expect the same
		// Page object, a URL ending in #bottom and a scroll moved down.
		main.handleKey(8, 0);
		Emulator.await(() -> main.currentPage.url.endsWith("#bottom"));
		assertSame(index, main.currentPage);
		assertTrue(index.getScrollY() > 0);
		// Presses key 1 at most 40 times until the focused link ends in form.html; String.valueOf
		// turns a null focus into "null", so the check never throws.
		for (int i = 0; i < 40 && !String.valueOf(index.focusedUri()).endsWith("form.html"); ++i) {
			main.handleKey(1, 0);
		}
		main.handleKey(8, 0);
		Emulator.await(() -> "Stand-in Form".equals(main.currentPage.title) && main.currentPage.state == 5);
		Page form = main.currentPage;
		// Commands 81 and 82 must return the identical index and form objects, showing the earlier
		// pages are reused rather than loaded again.
		main.navigate(Page.uriFor(81), null, null);
		Emulator.await(() -> main.currentPage == index);
		main.navigate(Page.uriFor(82), null, null);
		Emulator.await(() -> main.currentPage == form);
	}

	@Test
	public void backWithoutHistoryOpensTheStartPageAndListsAreBounded() throws Exception {
		// Opening 33 distinct pages overfills the lists: history is expected to stop at 30 entries
		// and the main view's exchanges at 31.
		for (int i = 0; i < 33; ++i) {
			Emulator.open("http://test/p" + i + "/form.html");
		}
		assertEquals(30, Page.history.size());
		assertEquals(31, Emulator.main().exchanges.size());
		// A second view loads a page and then sends command 114; the main view is then expected to
		// show the page from uriFor(65).
		ServerConnection view = new ServerConnection(1, null);
		view.navigate("ext:http://test/long.html", null, null);
		Emulator.await(() -> view.currentPage != null && view.currentPage.state == 5);
		view.navigate(Page.uriFor(114), null, null);
		Emulator.await(() -> Page.uriFor(65).equals(Emulator.main().currentPage.url));
	}

	@Test
	public void formEditChooseAndSubmit() throws Exception {
		ServerConnection main = Emulator.main();
		Page form = Emulator.open("http://test/form.html?edit");
		// focus() moves down until a tag-4 element has focus; key 8 opens the text editor that
		// type() fills and confirms.
		Emulator.focus(main, 4);
		main.handleKey(8, 0);
		// The ampersand must survive form encoding: the reply page has to echo it unchanged as
		// name = Bo & Al.
		Emulator.type("Bo & Al");
		Emulator.focus(main, 5);
		main.handleKey(8, 0);
		Emulator.await(() -> Emulator.top() != main && Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		// Navigating the chooser to "2" picks an option, after which the form's params map must
		// hold colour = blue.
		Emulator.top().navigate("2", null, null);
		assertEquals("blue", form.params.get("colour"));
		Emulator.focus(main, 7);
		main.handleKey(8, 0);
		Emulator.await(() -> Emulator.top() != main && Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		ServerConnection chooser = Emulator.top();
		// In the second chooser, key 8, two key-6 moves and key 8 again mark two entries; command
		// 113 then closes it back to the main view.
		chooser.handleKey(8, 0);
		chooser.handleKey(6, 0);
		chooser.handleKey(6, 0);
		chooser.handleKey(8, 0);
		chooser.navigate(Page.uriFor(113), null, null);
		assertSame(main, Emulator.top());
		// Several choices are kept in one string joined by NUL characters, so two picks split into
		// two parts.
		assertEquals(2, ((String)form.params.get("fruit")).split("\0").length);
		// Command 92 submits the form; the reply lists each sent field as an element whose slot 1
		// holds its text.
		main.navigate(Page.uriFor(92), null, null);
		Emulator.await(() -> "Form sent".equals(main.currentPage.title));
		String sent = "";
		java.util.Vector els = (java.util.Vector)Emulator.field(main.currentPage, "elements");
		for (int i = 0; i < els.size(); ++i) {
			sent += ((Object[])els.elementAt(i))[1] + ";";
		}
		// The collected text is the failure message, so a failing run shows what was actually
		// sent.
		assertTrue(sent, sent.contains("name = Bo & Al;") && sent.contains("colour = blue;") && sent.contains("fruit = apple;") && sent.contains("fruit = plum;"));
	}

	@Test
	public void menusSubmenusContextMenuAndNint() throws Exception {
		ServerConnection main = Emulator.main();
		Page start = Emulator.open(Page.uriFor(65));
		// Key -6 opens a menu view on top, which must carry flag 2 and show the page from
		// uriFor(60).
		AppController.ui.keyPressed(-6);
		ServerConnection menu = Emulator.top();
		Emulator.await(() -> menu.currentPage != null && menu.currentPage.state == 5);
		assertTrue(menu.hasFlag(2) && Page.uriFor(60).equals(menu.currentPage.url));
		// Moves down at most 20 times until menu:cmd:63 has the focus.
		for (int i = 0; i < 20 && !"menu:cmd:63".equals(menu.currentPage.focusedUri()); ++i) {
			menu.handleKey(6, 0);
		}
		menu.handleKey(5, 0);
		Emulator.await(() -> Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		// The submenu opened by key 5 records the menu as parentScreen; key 2 closes it back to
		// the menu, and key -7 then closes the menu itself.
		assertSame(menu, Emulator.top().parentScreen);
		Emulator.top().handleKey(2, 0);
		assertSame(menu, Emulator.top());
		AppController.ui.keyPressed(-7);
		assertSame(main, Emulator.top());
		// The nint: prefix must run command 83 without starting a load: newPage stays null and the
		// start page stays current.
		main.navigate("nint:" + Page.uriFor(83), null, null);
		assertNull(main.newPage);
		assertSame(start, main.currentPage);
		// Holding the pointer opens a view whose body carries speeddial:0 URL-encoded, the colon
		// written as %3A.
		main.currentPage.pointerHeld();
		Emulator.await(() -> Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		assertEquals("b=speeddial%3A0", Emulator.top().currentPage.body);
		Emulator.top().handleKey(8, 0);
		Emulator.await(() -> Emulator.top().hasFlag(4) && Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		assertEquals(Page.uriFor(52), Emulator.top().currentPage.url);
		Emulator.top().navigate(Page.uriFor(114), null, null);
		assertSame(main, Emulator.top());
	}

	@Test
	public void viewCommands() throws Exception {
		ServerConnection main = Emulator.main();
		Page index = Emulator.open("http://test/index.html?view");
		// Command 39 must set Page.fullscreen and hide the top bar; it is sent once more before
		// the fit-width check.
		main.navigate(Page.uriFor(39), null, null);
		assertTrue(Page.fullscreen && !AppController.ui.hasTopBar());
		main.navigate(Page.uriFor(39), null, null);
		boolean fit = index.isFitWidth();
		// Key 53 must flip the index page's fit-width mode.
		main.handleKey(53, 0);
		assertEquals(!fit, index.isFitWidth());
		main.navigate(Page.uriFor(119), null, null);
		Emulator.await(() -> Emulator.top().isOverlay() && Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		Emulator.top().navigate(Page.uriFor(114), null, null);
		assertSame(main, Emulator.top());
		// Records the rendering flag and the height of the image in slot 3 of element 2, so after
		// the tssr:timg: navigation the flag must be flipped and the new image as wide as the old
		// one was high.
		boolean rendering = Page.serverRendering;
		int height = ((javax.microedition.lcdui.Image)((Object[])((java.util.Vector)Emulator.field(index, "elements")).elementAt(2))[3]).getHeight();
		main.navigate("tssr:timg:" + Page.uriFor(83), null, null);
		Emulator.await(() -> main.currentPage != index && main.currentPage.state == 5);
		assertEquals(!rendering, Page.serverRendering);
		assertEquals(height, ((javax.microedition.lcdui.Image)((Object[])((java.util.Vector)Emulator.field(main.currentPage, "elements")).elementAt(2))[3]).getWidth());
		// With autoRefresh on, the kind-12 Task reloads the main view, so a new Page with the same
		// URL replaces shown; the flag is cleared right after so later reloads stop.
		Page.autoRefresh = true;
		Page shown = Emulator.open("http://test/form.html?refresh");
		Emulator.await(() -> main.currentPage != shown && main.currentPage.url.equals(shown.url));
		Page.autoRefresh = false;
		// Keys 48 then 49 must open a view showing the page from uriFor(52).
		AppController.ui.keyPressed(48);
		AppController.ui.keyPressed(49);
		Emulator.await(() -> Emulator.top().currentPage != null && Page.uriFor(52).equals(Emulator.top().currentPage.url));
		Emulator.top().navigate(Page.uriFor(114), null, null);
		// The dialog: prefix opens uriFor(33) as a dialog; command 121 from it is expected to load
		// a page titled Reset.
		main.navigate("dialog:" + Page.uriFor(33), null, null);
		Emulator.await(() -> Emulator.top().currentPage != null && Emulator.top().currentPage.state == 5);
		Emulator.top().navigate(Page.uriFor(121), null, null);
		Emulator.await(() -> "Reset".equals(main.currentPage.title));
	}
}
