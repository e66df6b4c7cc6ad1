/* Runs the MIDlet in-process in a headless emulator, once per JVM, so MIDP classes work in tests. */
final class Emulator {
	/**
	 * Makes start() run once per JVM; synchronized keeps two test classes from starting it
	 * together.
	 */
	private static boolean started;

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		System.setProperty("java.awt.headless", "true");
		// Runs AppController in-process with record stores in memory and the system class loader,
		// so tests see the app's static fields directly.
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppController"});
		// Waits up to 100 times 100 ms for the UI and its first page before the proxy starts.
		for (int i = 0; i < 100 && (AppController.ui == null || AppController.ui.mainView().currentPage == null); ++i) {
			Thread.sleep(100);
		}
		startProxy();
	}

	static ProxyStandIn proxy;

	/* The stand-in proxy on test ports, and the client pointed at it. */
	static synchronized void startProxy() throws Exception {
		if (proxy == null) {
			proxy = new ProxyStandIn(9140, 9141, "stubs/pages");
			proxy.start();
			// The socket address comes first and the HTTP address second.
			Page.serverUrls = new String[] {"socket://127.0.0.1:9140", "http://127.0.0.1:9141/"};
			java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader("stubs/signing.key"));
			// The key file holds one hex line, converted with toInts over 160 bytes into the
			// public key checked against the proxy's signatures.
			ServerConnection.serverPublicKey = Page.toInts(Page.hexToBytes(r.readLine()), 0, 160);
			r.close();
		}
	}

	/* Forgets keys, session and server choice, as on a first start, with HTTP forced or not. */
	static void transport(boolean http) {
		Page.sharedConnection = null;
		ServerConnection.clearKeys();
		Page.sessionCookie = null;
		Page.pendingInflater = null;
		Page.forceHttp = http;
		Page.transportMode = 0;
		// probing on and serverIndex -1 leave the server to be chosen again on the next request.
		AppController.probing = true;
		AppController.serverIndex = -1;
	}

	static ServerConnection main() {
		return AppController.ui.mainView();
	}

	static ServerConnection top() {
		// The last view in ui.views is the one on top.
		return (ServerConnection)AppController.ui.views.lastElement();
	}

	static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms up to 300 times, about 15 s, then asserts once more so a timeout fails
		// with "timed out".
		for (int i = 0; i < 300 && !done.getAsBoolean(); ++i) {
			Thread.sleep(50);
		}
		org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
	}

	/* Opens an address in the main view and waits until a new page is shown there. */
	static Page open(String url) throws Exception {
		ServerConnection main = main();
		Page before = main.currentPage;
		AppController.ui.open("ext:" + url);
		// The identity check against the page shown before means reopening the same URL still
		// waits for a new Page object.
		await(() -> main.currentPage != before && main.currentPage.state >= 5 && main.newPage == null);
		return main.currentPage;
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/* The text (or name) of the first element of the given tag; tag 0 takes any element. */
	static String text(Page page, int tag) throws Exception {
		java.util.Vector els = (java.util.Vector)field(page, "elements");
		for (int i = 0; i < els.size(); ++i) {
			Object[] el = (Object[])els.elementAt(i);
			// Each element array keeps its tag in slot 0 and its text in slot 1.
			if (Page.intAt(el, 0) == tag || tag == 0) {
				return (String)el[1];
			}
		}
		return null;
	}

	/* Presses DOWN in the view until an element of the tag has the focus. */
	static Object[] focus(ServerConnection view, int tag) throws Exception {
		for (int i = 0; i < 40; ++i) {
			java.util.Vector els = (java.util.Vector)field(view.currentPage, "elements");
			int f = ((Integer)field(view.currentPage, "focus")).intValue();
			// A negative focus index means nothing is focused, so key 6 is pressed again; after 40
			// presses without the tag it fails.
			if (f >= 0 && Page.intAt((Object[])els.elementAt(f), 0) == tag) {
				return (Object[])els.elementAt(f);
			}
			view.handleKey(6, 0);
		}
		throw new AssertionError("no element " + tag);
	}

	/* Types the text into the open text box and presses OK. */
	static void type(String text) throws Exception {
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox)field(AppController.ui, "editor");
		box.setString(text);
		// Calls commandAction with the ok command and the editor as source, as if the command were
		// pressed.
		AppController.ui.commandAction((javax.microedition.lcdui.Command)field(AppController.ui, "ok"), box);
	}
}
