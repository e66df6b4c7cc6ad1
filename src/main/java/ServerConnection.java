/*
 * Runs the page views of a small browsing client and its encrypted, framed link to a server, along
 * with the digest, MAC, random generator, stream cipher, inflater and bitmap font that the link
 * and the views need. Each of these is an instance of this one class, and the constructor used
 * decides what every field means. A view turns uris from navigate into Page loads, keeps a
 * back/forward list in exchanges and paints the current Page through a wrapping back buffer. A
 * request goes through the static request method, which picks a server and calls sendRequest.
 * sendRequest derives session keys, builds a handshake and delta-encoded header frames, seals them
 * and starts a thread whose run calls connect; readResponses then checks and decrypts each reply
 * frame and hands its data, raw or inflated, to the Exchange waiting on that channel. Keys, the
 * random generator, the header cache and request counts live in static fields of Page, so the
 * static methods synchronize on the class.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * One class plays several roles, picked by the constructor: a page view with history,
 * a server connection, a SHA-256 digest, an HMAC, an RC4 stream, an inflater and a bitmap font.
 */
public final class ServerConnection
implements Runnable {
	/**
	 * Key for ensureKeys' signature check on a server key: read from the "key" property when it is
	 * set, else from the built-in hex text, and packed from the first 160 bytes into ints by
	 * Page.toInts.
	 */
	public static int[] serverPublicKey = Page.toInts(Page.hexToBytes(Page.getProperty("key") != null ? Page.getProperty("key")
			: "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"),
			0, 160);
	public Screen currentCell;
	/**
	 * Chooses what run does: 2 closes the stale streams handed over by disconnect, 1 runs probe,
	 * any other value runs connect; page views use -1.
	 */
	public int type;
	/**
	 * Every role reuses the geometry fields for its own state: left is a view's x origin, a
	 * connection's send frame counter, a digest's byte count, an inflater's bit buffer and a
	 * font's letter spacing.
	 */
	public int left;
	private ServerConnection hmacEngine;
	public int[] hashWords;
	public Image buffer;
	public Object staleOutput;
	/**
	 * A connection's timeout in ms, checked by checkTimeout; elsewhere a digest register, the
	 * bytes still owed by a stored block or a match in the inflater, and a view's maximum content
	 * width.
	 */
	public int timeoutMs;
	public byte[] hmacOpad;
	public ServerConnection sendMac;
	public byte[] hmacIpad;
	/**
	 * Working bytes sized by role: 1024 for a connection, holding one frame with its computed MAC
	 * at 1020..1023; 32 for the MAC and the generator; the current frame payload for an inflater;
	 * the glyph width table for a font.
	 */
	public byte[] scratch;
	public Connection connection;
	public DataInputStream input;
	public DataOutputStream output;
	public ByteBuffer outBuffer;
	public long startTime;
	/**
	 * For a connection, true when Page.protocolVersion is at least 160; for a view, set before a
	 * reload so that switchPage replaces the page at once instead of sliding.
	 */
	public boolean newProtocol;
	/**
	 * Inflater for compressed (type 11) frames; it can pass from one connection to the next
	 * through Page.pendingInflater.
	 */
	public ServerConnection pendingSession;
	/**
	 * A connection sets it once its handshake has gone out, so later requests only add frames; a
	 * view uses it as the flag that the back buffer needs a full repaint.
	 */
	public boolean handshakeSent;
	/**
	 * A connection's open Exchange objects, matched by channel; in a view, the back/forward list
	 * of history entry arrays.
	 */
	public Vector exchanges;
	public String errorText;
	/**
	 * A connection's progress code for the error text, a digest register, the input bytes read
	 * during one inflate call, a font's last evicted color slot, and a view's content width
	 * without the vertical scroll bar.
	 */
	public int stage;
	public int viewHeight;
	public int viewWidth;
	public ServerConnection macCipher;
	/**
	 * A view's parent for menus and dialogs, the HMAC behind a generator, and the connection an
	 * inflater pulls frames from.
	 */
	public ServerConnection parentScreen;
	public ServerConnection sealCipher;
	public int top;
	public ServerConnection openCipher;
	/**
	 * A generator's key window, a digest's 4-byte word buffer, the RC4 permutation, an inflater's
	 * history window, or the per-pixel shade indexes of a font image.
	 */
	public byte[] windowBuffer;
	public Screen[] cells;
	/**
	 * The Page being shown; newPage is one still loading, swapped in by pageStateChanged when it
	 * reaches state 4.
	 */
	public Page currentPage;
	public Page newPage;
	/**
	 * A view's screen flags, tested by hasFlag; in the inflater, the count of unread bits left in
	 * the bit buffer.
	 */
	public int mode;
	public Page otherPage;
	/**
	 * Index of the shown entry in exchanges, -1 before the first page; targetIndex is the entry a
	 * load is heading for.
	 */
	public int historyIndex;
	public Object staleConnection;
	public Object staleInput;
	public int targetIndex;
	public int scrollX;
	public int scrollY;
	/**
	 * Horizontal offset of the slide between pages, eased toward 0 by stepAnimation; wrapWidth and
	 * wrapTick hold its starting offset and start time.
	 */
	public int dragOffsetX;
	/**
	 * Origin of the wrapping back buffer: the buffer column and row shown at the view's top left
	 * corner.
	 */
	public int imageX;
	public int imageY;
	public int wrapWidth;
	public int wrapTick;
	/**
	 * Where the pointer was pressed: 0 content, 1 to 3 the vertical bar, 4 to 6 the horizontal
	 * bar, -1 no page; pointerOffset is the grab point inside a dragged thumb.
	 */
	public int pointerZone;
	public int pointerOffset;
	/**
	 * Decoding trees for the current literal/length and distance codes, 2*288-2 = 574 and 2*32-2 =
	 * 62 entries long.
	 */
	public short[] literalTree;
	public short[] distanceTree;

	/**
	 * Routes a uri from a link, key or menu. Prefixes such as menu:, dialog: and overlay: open
	 * child screens, a number from Page.commandOf runs a built-in action, and anything else loads
	 * a page. Menus, overlays and choosers close first and forward the uri to parentScreen, so a
	 * choice made in a child acts on the page below it.
	 */
	public final synchronized void navigate(String uri, String method, String body) {
		if (uri.length() == 0) {
			return;
		}
		// Before leaving, slot 7 of the current page's entry, which openAnchor treats as a
		// position array, is copied into the stored history entry so a return restores it.
		if (this.currentPage != null && this.historyIndex >= 0) {
			((Object[])this.exchanges.elementAt(this.historyIndex))[7] = this.currentPage.getHistoryEntry()[7];
		}
		// Cleared by the tssr: and timg: prefixes; it becomes reloadPage's first flag for command
		// 83.
		boolean unfiltered = true;
		int firstOp = Page.commandOf(uri);
		int currentOp = -1;
		if (this.currentPage != null) {
			currentOp = Page.commandOf(this.currentPage.url);
		}
		if (Page.hasPrefix(uri, "menu:")) {
			AppController.ui.showScreen(Page.stripPrefix(uri), body, 2, this);
			return;
		}
		// In a menu (flag 2), command 115 cancels the current page; any other uri closes the menu
		// and goes on to the parent, except 114 when the parent is not itself a menu.
		if (this.currentPage != null && this.hasFlag(2)) {
			if (firstOp == 115) {
				this.currentPage.cancel();
				return;
			}
			AppController.ui.closeScreen(this);
			if (firstOp != 114 || this.parentScreen.hasFlag(2)) {
				this.parentScreen.navigate(uri, method, body);
			}
			return;
		}
		// An overlay that shows command 76 closes on any uri and forwards everything except 114 to
		// its parent.
		if (this.currentPage != null && this.hasFlag(8) && currentOp == 76) {
			AppController.ui.closeScreen(this);
			if (firstOp != 114) {
				this.parentScreen.navigate(uri, method, body);
			}
			return;
		}
		// nint: is dropped while an internal page is shown; otherwise the rest of the uri is
		// handled as usual.
		if (Page.hasPrefix(uri, "nint:")) {
			if (this.currentPage != null && this.currentPage.isInternal()) {
				return;
			}
			uri = Page.stripPrefix(uri);
			firstOp = Page.commandOf(uri);
		}
		if (Page.hasPrefix(uri, "dialog:")) {
			AppController.ui.showScreen(Page.stripPrefix(uri), body, 4, this);
			return;
		}
		if (Page.hasPrefix(uri, "overlay:")) {
			AppController.ui.showScreen(Page.stripPrefix(uri), body, 8, this);
			return;
		}
		boolean rotate = false;
		// The prefixes are tested in this order, so tssr:timg:x toggles server rendering and also
		// sets rotate; the command is recomputed after each strip.
		if (Page.hasPrefix(uri, "tssr:")) {
			Page.serverRendering = !Page.serverRendering;
			uri = Page.stripPrefix(uri);
			firstOp = Page.commandOf(uri);
			unfiltered = false;
		}
		if (Page.hasPrefix(uri, "timg:")) {
			rotate = true;
			uri = Page.stripPrefix(uri);
			firstOp = Page.commandOf(uri);
			unfiltered = false;
		}
		// In a chooser the uri is a choice for the parent page; every branch except 115 ends by
		// closing the chooser.
		if (this.currentPage != null && this.currentPage.isChooser) {
			if (firstOp == 115) {
				this.currentPage.closeChooser(false);
				return;
			}
			if (firstOp == 113) {
				Page target = this.parentScreen.currentPage;
				Hashtable values = this.currentPage.params;
				// Command 113 submits all values of the chooser's params joined by NUL characters,
				// in whatever order Hashtable's enumeration yields.
				StringBuffer text = new StringBuffer();
				Enumeration enumeration = values.elements();
				while (enumeration.hasMoreElements()) {
					if (text.length() != 0) {
						text.append("\0");
					}
					text.append((String)enumeration.nextElement());
				}
				target.submit(text.toString());
			} else if (firstOp != 114) {
				// When the chooser shows command 54 the uri is an index. In the bookmark or
				// history list its entry's first three fields go to Page.pendingEntry and the
				// parent reloads with method keep; in other lists slot idx-1 is selected.
				if (currentOp == 54) {
					int idx = Integer.parseInt(uri);
					if (Page.chooserList == Page.bookmarks || Page.chooserList == Page.history) {
						Object[] history = (Object[])Page.chooserList.elementAt(idx);
						for (int i = 0; i < 3; ++i) {
							Page.pendingEntry[i] = history[i];
						}
						this.parentScreen.currentPage.requestMethod = "keep";
						this.parentScreen.reload();
					} else {
						Page.selectedSlot = idx - 1;
					}
				} else {
					this.parentScreen.currentPage.submit(uri);
				}
			}
			AppController.ui.closeScreen(this);
			return;
		}
		// With Page.cancelMode, 115 cancels the page before the command switch.
		if (Page.cancelMode && firstOp == 115 && this.currentPage != null) {
			this.currentPage.cancel();
			return;
		}
		switch (firstOp) {
			case 39: {
				AppController.ui.setFullscreen(!Page.fullscreen);
				return;
			}
			case 41: {
				this.moveFocusedEntry(Page.searchEngines, -1);
				return;
			}
			case 42: {
				this.moveFocusedEntry(Page.searchEngines, 1);
				return;
			}
			case 49: {
				// Runs Task 31 only while sync is on; otherwise the case falls out of the switch.
				// Commands 116 and 121 reach it through Page.uriFor(49).
				if (Page.syncEnabled) {
					Task task = new Task(31);
					task.owner = this;
					AppController.runTask(task);
					return;
				}
				break;
			}
			case 53: {
				// Takes the url from parameter b of the body when present, else keeps
				// Page.pendingEntry[0], and asks the server for that page's title.
				if (Page.getParam(body, "b") != null) {
					Page.pendingEntry[0] = Page.getParam(body, "b");
				}
				this.navigate("server:gettitle?u=" + Page.urlEncode((String)Page.pendingEntry[0]), null, null);
				return;
			}
			case 79: {
				AppController.exitApp();
				return;
			}
			case 80: {
				this.currentPage.selectedLink = null;
				AppController.ui.openAddressBar("www.");
				return;
			}
			case 81: {
				this.moveTo(-1, 0);
				return;
			}
			case 82: {
				this.moveTo(1, 0);
				return;
			}
			case 83: {
				this.reloadPage(unfiltered, rotate);
				return;
			}
			case 92: 
			case 93: 
			case 96: {
				// Marks the page's params with s=1 and loads the same url again with the page
				// body.
				this.currentPage.params.put("s", "1");
				this.navigate(this.currentPage.url, this.currentPage.url, this.currentPage.getBody());
				return;
			}
			case 94: {
				// Appends /c/ to the page's base url unless that url is empty or starts with the
				// excluded prefix; otherwise nothing happens.
				String url = this.currentPage.getBaseUrl();
				if (url != null && url.length() > 0 && !url.startsWith("myopera:///b/f/")) {
					this.navigate(url + "/c/", this.currentPage.url, this.currentPage.getBody());
					return;
				}
				break;
			}
			case 97: {
				this.moveFocusedEntry(Page.bookmarks, -1);
				return;
			}
			case 98: {
				this.moveFocusedEntry(Page.bookmarks, 1);
				return;
			}
			case 110: {
				this.stopCurrent();
				return;
			}
			case 113: {
				AppController.ui.closeScreen(this);
				return;
			}
			case 114: {
				Page.dialogOpen = false;
				if (!this.hasFlag(1)) {
					AppController.ui.closeScreen(this);
					return;
				}
				// Back normally steps one entry. A temporary page is never stored in the list, so
				// stepping 0 reloads the entry under it; with no entry, moveTo opens the uri for
				// command 65.
				int d = this.currentPage != null && this.currentPage.temporary ? 0 : -1;
				this.moveTo(d, 65);
				return;
			}
			case 116: {
				if (currentOp == 73) {
					this.currentPage.apply();
					int d = this.currentPage != null && this.currentPage.temporary ? 0 : -1;
					this.moveTo(d, 0);
					return;
				}
				// For 101, 100, 45, 44, 52 and 89 the page is saved into a list and the dialog
				// closes; 47 adds a search engine and opens the uri for command 109; others do
				// nothing.
				if (currentOp != 101 && currentOp != 100 && currentOp != 45 && currentOp != 44 && currentOp != 52 && currentOp != 89) {
					if (currentOp == 47) {
						this.currentPage.saveTo(Page.searchEngines);
						Page.searchIndex = Page.searchEngines.size() - 1;
						AppController.ui.open(Page.uriFor(109));
						return;
					}
					break;
				}
				AppController.ui.closeScreen(this);
				// Picks the list: 52 speed dials, above 47 bookmarks, else search engines; 100 and
				// 89 follow Page.selectedSlot, speed dials when it is positive.
				Vector list = Page.searchEngines;
				if (currentOp == 52) {
					list = Page.speedDials;
				} else if (currentOp > 47) {
					list = Page.bookmarks;
				}
				if (currentOp == 100 || currentOp == 89) {
					list = Page.selectedSlot > 0 ? Page.speedDials : Page.bookmarks;
				}
				this.currentPage.saveTo(list);
				// The parent reloads without the slide, because newProtocol is a view's
				// skip-animation flag; 89 skips the reload.
				if (currentOp != 89) {
					this.parentScreen.newProtocol = true;
					this.parentScreen.reloadPage(true, false);
				}
				// Bookmark and speed dial edits start a sync through command 49 when the user id
				// differs from the account id.
				if (currentOp > 47) {
					Page.dialogOpen = false;
					if (Page.userId != Page.accountId) {
						this.navigate(Page.uriFor(49), null, null);
						return;
					}
				}
				break;
			}
			case 117: {
				this.currentPage.setFitWidth(true);
				return;
			}
			case 119: {
				this.currentPage.showDetails();
				return;
			}
			case 120: {
				AppController.ui.showOptions();
				return;
			}
			case 121: {
				switch (currentOp) {
					case 32: {
						Page.cache.removeAllElements();
						Page.history.removeAllElements();
						AppController.deleteStore("h1");
						Page.saveState();
						AppController.ui.closeScreen(this);
						AppController.ui.open(Page.uriFor(65));
						return;
					}
					case 33: {
						AppController.ui.closeScreen(this);
						AppController.ui.open("server:reset");
						return;
					}
					case 43: 
					case 50: 
					case 99: {
						Vector list = (currentOp == 99) ? Page.bookmarks : ((currentOp == 50) ? Page.speedDials : Page.searchEngines);
						int index = this.parentScreen.currentIndex();
						if (list != null) {
							Object[] e = Page.entryAt(list, index);
							e[1] = "";
							e[0] = (list == Page.speedDials) ? "www." : "";
							e[2] = null;
							if (Page.intAt(e, 5) == 97) {
								if (list != Page.speedDials) {
									list.removeElementAt(index);
								} else {
									e[5] = new Integer(83);
								}
							} else {
								e[5] = new Integer(82);
							}
							Page.saveList(list, true);
						}
						AppController.ui.closeScreen(this);
						this.parentScreen.newProtocol = true;
						this.parentScreen.reloadPage(true, false);
						if (currentOp != 99 && currentOp != 50) {
							return;
						}
						Page.dialogOpen = false;
						if (Page.userId != Page.accountId) {
							this.navigate(Page.uriFor(49), null, null);
							return;
						}
						return;
					}
					case 126: {
						AppController.ui.closeScreen(this);
						this.parentScreen.reload();
						return;
					}
					default: {
						return;
					}
				}
			}
			case 122: {
				Page.dialogOpen = false;
				AppController.ui.closeScreen(this);
				if (currentOp == 126) {
					Page.confirmPending = false;
					return;
				}
				break;
			}
			default: {
				// Uris that are not commands: bookmark:, search: and speeddial: look up an entry
				// by index, history: reuses the stored entry, and anything else, with ext:
				// stripped, becomes a new entry of url, two empty slots and the body.
				if (Page.hasPrefix(uri, "bookmark:")) {
					AppController.ui.open("ext:" + Page.entryAt(Page.bookmarks, Page.parseIndex(uri))[0]);
					return;
				}
				if (Page.hasPrefix(uri, "search:")) {
					Page.searchIndex = Page.parseIndex(uri);
					AppController.search((String)Page.entryAt(Page.searchEngines, Page.searchIndex)[1], "", 0, false);
					return;
				}
				if (Page.hasPrefix(uri, "speeddial:")) {
					if (Page.isEmptyEntry(Page.entryAt(Page.speedDials, Page.parseIndex(uri)))) {
						AppController.ui.open("dialog:" + Page.uriFor(52));
						return;
					}
					String url = (String)Page.entryAt(Page.speedDials, Page.parseIndex(uri))[0];
					if (!url.equals("www.")) {
						AppController.ui.open("ext:" + url);
						return;
					}
					break;
				}
				Object[] ref;
				if (Page.hasPrefix(uri, "history:")) {
					ref = (Object[])Page.history.elementAt(Page.parseIndex(uri));
				} else {
					if (Page.hasPrefix(uri, "ext:") && (uri = Page.stripPrefix(uri)).length() == 0) {
						return;
					}
					ref = new Object[]{uri, null, null, body};
				}
				this.loadPage(ref, method, false, rotate, false, false);
				break;
			}
		}
	}

	/**
	 * Aborts any load in progress, then shows the entry. A cached Page is reused at once unless
	 * nocache; otherwise a new Page loads and reports through pageStateChanged, which swaps it in
	 * at state 4.
	 */
	private void loadPage(Object[] historyEntry, String method, boolean nocache, boolean rotate, boolean reload, boolean back) {
		this.stopCurrent();
		Page cached = Page.findCached(historyEntry);
		if (!nocache && cached != null) {
			cached.setEntry(historyEntry);
			this.switchPage(cached, back);
			this.pageStateChanged(cached);
			return;
		}
		this.newPage = new Page(this);
		this.newPage.noCache = nocache;
		this.newPage.setEntry(historyEntry);
		this.newPage.rotate = rotate;
		this.newPage.load(method, reload);
	}

	/* Seeds a random generator (HMAC based) from the shared secret and the server token. */
	public static synchronized ServerConnection createSession(byte[] sessionId) {
		// Page.sessionCounter goes to seedHash, then Page.sessionHash is finished into sessionId
		// and fed its own output, so each call chains on the one before. sessionId is overwritten
		// and must hold at least 32 bytes; callers pass Page.secret, which is renewed this way.
		Page.seedHash(Page.sessionCounter++);
		Page.sessionHash.finishDigest(sessionId);
		Page.sessionHash.update(sessionId, 0, 32);
		// The generator's HMAC is keyed with that digest, Page.serverToken is mixed in by
		// prepareKey, and the first 32 output bytes replace sessionId.
		ServerConnection sc = new ServerConnection(0);
		sc.setKey(sessionId, 0);
		sc.prepareKey(Page.serverToken, Page.serverToken.length);
		sc.generate(sessionId, 0);
		return sc;
	}

	/**
	 * Takes this connection out of use: its streams go to AppController.start inside a type-2
	 * instance whose run closes them. All pending exchanges are then marked done; error 0 adds no
	 * code of its own.
	 */
	private void disconnect() {
		this.outBuffer = null;
		ServerConnection.releaseShared(this);
		AppController.start(new ServerConnection(this.output, this.input, this.connection));
		this.output = null;
		this.input = null;
		this.connection = null;
		this.abortAll(0);
	}

	/**
	 * Generator role: windowBuffer is the 64-byte key window and scratch the 32-byte chaining
	 * value; setKey must run before prepareKey or generate, because both use the HMAC it creates.
	 */
	public ServerConnection(int kind) {
		this.windowBuffer = new byte[64];
		this.scratch = new byte[32];
	}

	/**
	 * The current page while its state is at most 4, otherwise the page being loaded, which may be
	 * null.
	 */
	public final Page getActivePage() {
		if (this.currentPage != null && this.currentPage.state <= 4) {
			return this.currentPage;
		}
		return this.newPage;
	}

	/**
	 * Empties the digest: byte count, word buffer, word count and schedule are zeroed, and the
	 * eight registers in pointerOffset..viewHeight get the fixed starting state. finishDigest
	 * calls it, so one instance can hash message after message.
	 */
	private void resetHash() {
		this.left = 0;
		this.viewWidth = 0;
		for (int i = 0; i < this.windowBuffer.length; ++i) {
			this.windowBuffer[i] = 0;
		}
		this.top = 0;
		for (int i = 0; i < this.hashWords.length; ++i) {
			this.hashWords[i] = 0;
		}
		this.pointerOffset = 1779033703;
		this.pointerZone = -1150833019;
		this.wrapTick = 1013904242;
		this.wrapWidth = -1521486534;
		this.imageY = 1359893119;
		this.timeoutMs = -1694144372;
		this.stage = 528734635;
		this.viewHeight = 1541459225;
	}

	/**
	 * Zero-pads the key to 64 bytes in the window and runs the window through the HMAC to give a
	 * new scratch value; the window then stays as set and is mixed into every later generate.
	 */
	private void prepareKey(byte[] key, int length) {
		for (int j = length; j < 64; ++j) {
			this.windowBuffer[j] = 0;
		}
		System.arraycopy(key, 0, this.windowBuffer, 0, Math.min(64, length));
		// finishMac also primes the HMAC again, so each call starts a new MAC under the same key.
		this.parentScreen.updateMac(this.windowBuffer, 0, 64);
		this.parentScreen.finishMac(this.scratch, 0, 32);
	}

	private void computeMac(byte[] buffer, int offset) {
		this.generate(buffer, offset);
	}

	/* Writes 32 pseudo-random bytes at the offset and advances the generator state. */
	private void generate(byte[] buffer, int offset) {
		// Output is the HMAC of scratch followed by the window; the next scratch is the HMAC of
		// the old scratch, both under the key set by setKey.
		this.parentScreen.updateMac(this.scratch, 0, 32);
		this.parentScreen.updateMac(this.windowBuffer, 0, 64);
		this.parentScreen.finishMac(buffer, offset, 32);
		this.parentScreen.updateMac(this.scratch, 0, 32);
		this.parentScreen.finishMac(this.scratch, 0, 32);
	}

	private static synchronized void releaseShared(ServerConnection session) {
		if (Page.sharedConnection == session) {
			Page.sharedConnection = null;
		}
	}

	/**
	 * Offers this connection's inflater to the next connection; with the old protocol the link is
	 * closed and neither cookie nor inflater survives.
	 */
	public final void finishSession() {
		Page.pendingInflater = this.pendingSession;
		if (!this.newProtocol) {
			this.disconnect();
			Page.sessionCookie = null;
			Page.pendingInflater = null;
		}
	}

	private void setKey(byte[] key, int offset) {
		this.parentScreen = new ServerConnection(key, offset);
	}

	/**
	 * Entry point for every request. While AppController.probing, each call moves to the next
	 * server url of a kind that Page.transportMode allows and starts a fresh session there; when
	 * the list runs out it returns null and serverIndex is back at -1.
	 */
	public static synchronized Exchange request(Object[] headers, int[] counters) throws IOException {
		ServerConnection parent = Page.sharedConnection;
		if (AppController.probing) {
			if (parent != null) {
				parent.disconnect();
				parent = null;
			}
			if (Page.forceHttp) {
				Page.transportMode = 2;
			}
			int transport;
			do {
				++AppController.serverIndex;
				if (AppController.serverIndex >= Page.serverUrls.length) {
					AppController.serverIndex = -1;
					return null;
				}
				transport = Page.transportMode;
			} while (Page.serverUrls[AppController.serverIndex].startsWith("socket://") ? transport == 2 : transport == 1);
			Page.activeServer = AppController.serverIndex;
			Page.sessionCookie = null;
			Page.pendingInflater = null;
			// A new server means new keys and no session to resume.
			ServerConnection.clearKeys();
			Page.saveState();
		}
		// Socket connections are kept in Page.sharedConnection and reused; an HTTP connection is
		// made for each request.
		if (parent == null) {
			parent = new ServerConnection();
			if (Page.serverUrls[Page.activeServer].startsWith("socket://")) {
				Page.sharedConnection = parent;
			}
		}
		return parent.sendRequest(headers, counters);
	}

	/* Verifies the signed server key and, when needed, wraps a fresh secret with it. */
	private static synchronized void ensureKeys() {
		// Runs before every request. When Page.keysInvalid objects or no server key is known, all
		// keys are cleared and the next request asks the server for one.
		if (!Page.keysInvalid() && Page.serverKey != null) {
			if (Page.serverKeySignature != null) {
				ServerConnection digest = new ServerConnection(0, 0, 0, 0, 0);
				byte[] signed;
				// The opened signature must be 0x00, 0x01, a run of 0xFF bytes, a 0x00 separator
				// and a trailing 32-byte digest; any other shape drops the keys.
				if ((signed = Page.intsToBytes(Page.rsaApply(Page.serverKeySignature, serverPublicKey)))[0] != 0 || signed[1] != 1
						|| signed[signed.length - 32 - 1] != 0) {
					ServerConnection.clearKeys();
					return;
				}
				for (int i = 2; i < signed.length - 32 - 2; ++i) {
					if (signed[i] != -1) {
						ServerConnection.clearKeys();
						return;
					}
				}
				// The expected digest covers the 8-byte key timestamp, high word first, and the
				// key bytes. finishDigest writes it over the first 32 bytes of signed, whose
				// padding was already checked, so the loop below compares it with the last 32
				// bytes.
				digest.updateInt((int)(Page.keyTimestamp >> 32));
				digest.updateInt((int)Page.keyTimestamp);
				digest.update(Page.intsToBytes(Page.serverKey), 0, Page.serverKey.length << 2);
				digest.finishDigest(signed);
				for (int i = 0; i < 32; ++i) {
					if (signed[i] != signed[i + signed.length - 32]) {
						ServerConnection.clearKeys();
						return;
					}
				}
				// A verified key is not checked again until a new signature arrives.
				Page.serverKeySignature = null;
			}
			if (Page.encryptedSecret == null) {
				// Builds the block the server key encrypts, as long as the key: 0x00, 0x02,
				// nonzero random padding, a 0x00 separator and 32 fresh secret bytes. For a 32-int
				// key the block is 128 bytes: padding 2..94, separator 95, secret 96..127.
				ServerConnection generator = ServerConnection.createSession(Page.secret);
				byte[] block = new byte[Page.serverKey.length << 2];
				// generate writes 32 bytes from i on, and later positions keep them; only a byte
				// that came out zero is generated again. i stays below length-32, so each write
				// ends inside the block.
				for (int i = 2; i < block.length - 32; ++i) {
					while (block[i] == 0) {
						generator.generate(block, i);
					}
				}
				block[0] = 0;
				block[1] = 2;
				block[block.length - 32 - 1] = 0;
				generator.generate(block, block.length - 32);
				// Page.random is rekeyed with the new secret, so the session keys sendRequest
				// derives from it depend on that secret.
				Page.random.setKey(block, block.length - 32);
				generator.setKey(block, block.length - 32);
				Page.encryptedSecret = Page.intsToBytes(Page.rsaApply(Page.toInts(block, 0, block.length), Page.serverKey));
				// keyCounter numbers the sessions made with this secret; sendRequest sends it as
				// the key index.
				Page.keyCounter = 0;
			}
			return;
		}
		ServerConnection.clearKeys();
	}

	/**
	 * Builds every byte of one request in outBuffer and starts the thread that sends it. headers
	 * and counters are parallel arrays of 60 slots; a slot is sent only when it differs from
	 * Page.lastHeaders and Page.lastCounters, which the write loop updates, so a resumed session
	 * sends only what changed.
	 */
	private synchronized Exchange sendRequest(Object[] headers, int[] counters) throws IOException {
		Page.pendingSync = null;
		String uri = (String)headers[53];
		// The async uri resends the previous request's headers, which then equal the cache and
		// cost nothing, with only the uri (test or sync by transport mode) and slot 38 changed.
		if ("myopera:async".equals(uri)) {
			Page.syncDone = false;
			for (int i = 0; i < headers.length; ++i) {
				headers[i] = Page.lastHeaders[i];
				counters[i] = Page.lastCounters[i];
			}
			if (Page.transportMode == 1) {
				headers[53] = "server:test";
			} else {
				headers[53] = "myopera:sync";
			}
			headers[38] = null;
		}
		this.newProtocol = Page.protocolVersion >= 160;
		ServerConnection.ensureKeys();
		this.setTimeout(240000);
		int handshakeSize = 0;
		short keyIndex = 0;
		int channel;
		// Takes the lowest channel number from 1 up that no open exchange holds.
		for (channel = 1; this.findExchange(channel) != null; ++channel) {
		}
		Exchange exchange = new Exchange();
		this.exchanges.addElement(exchange);
		exchange.connection = this;
		exchange.channel = channel;
		// The first request on a connection carries the handshake; later ones on the same socket
		// only add frames.
		if (!this.handshakeSent) {
			short index;
			if (Page.encryptedSecret == null) {
				index = -1;
			} else {
				// Each session derives four keys from Page.random after mixing in keyCounter as
				// two big-endian bytes: send MAC, receive MAC, send RC4 and receive RC4, in that
				// order. Both MACs first absorb the 8-byte client id.
				byte[] seed = this.scratch;
				seed[0] = (byte)(Page.keyCounter >> 8);
				seed[1] = (byte)(Page.keyCounter & 0xFF);
				Page.random.prepareKey(seed, 2);
				Page.random.generate(seed, 0);
				this.sendMac = new ServerConnection(seed, 0);
				this.sendMac.updateMac(Page.clientId, 0, 8);
				Page.random.generate(seed, 0);
				this.macCipher = new ServerConnection(seed, 0);
				this.macCipher.updateMac(Page.clientId, 0, 8);
				Page.random.generate(seed, 0);
				this.sealCipher = new ServerConnection(seed, 0, 0);
				// Running the fresh cipher over the 1024-byte scratch throws away its first 1024
				// keystream bytes; scratch is only working space here.
				this.sealCipher.crypt(seed, 0, 1024);
				Page.random.generate(seed, 0);
				this.openCipher = new ServerConnection(seed, 0, 0);
				this.openCipher.crypt(seed, 0, 1024);
				index = (short)Page.keyCounter++;
			}
			keyIndex = index;
			if (index < 0) {
				// no keys yet: ask the server for its key
				this.allocBuffer(11);
				this.outBuffer.write(1);
				this.outBuffer.write(1);
				this.outBuffer.write(0);
				ServerConnection.createSession(Page.secret);
				System.arraycopy(Page.secret, 0, Page.clientId, 0, 8);
				this.outBuffer.write(Page.clientId);
				AppController.start(this);
				return exchange;
			}
			// Fixed handshake bytes: 3 lead bytes, 8 client id, 2 key index, 2 UTF length, 16 MAC
			// and the 8-byte header of the info frame make 39.
			handshakeSize = 39 + (Page.getInfo(0) + "\0" + Page.clientVersion + "\0").getBytes().length + Page.serverToken.length
					+ (this.newProtocol ? Page.getInfo(1).length() : 0) + Page.encryptedSecret.length;
			this.pendingSession = Page.pendingInflater;
			Page.pendingInflater = null;
			// With earlier requests still unanswered the old session is not resumed, so cookie and
			// inflater are dropped.
			if (Page.pendingRequests > 0) {
				Page.sessionCookie = null;
				this.pendingSession = null;
				Page.pendingRequests = 0;
			}
			// A cookie goes out in a type-15 frame of 8 header bytes plus the cookie; without one
			// the header cache is cleared, so every header is sent in full.
			if (Page.sessionCookie != null) {
				handshakeSize += 8 + Page.sessionCookie.length;
			} else {
				for (int i = 0; i < 60; ++i) {
					Page.lastHeaders[i] = null;
					Page.lastCounters[i] = 0;
				}
				this.pendingSession = null;
				Page.syncDone = false;
			}
			// An empty type-16 frame, 8 header bytes, is sent when no inflater carries over.
			if (this.pendingSession == null) {
				handshakeSize += 8;
			}
		}
		counters[0] = 6;
		headers[40] = Page.getInfo(0);
		headers[33] = Page.getInfo(2);
		if (Page.screenInfo == null) {
			Page.updateScreenInfo(false);
		}
		headers[6] = Page.screenInfo;
		counters[32] = (!Page.imagesEnabled ? 1 : 0) * 5;
		// Size pass, which must mirror the write loop below exactly since totalSize sizes the
		// buffer; 4 bytes are for the leading length int. A changed byte array costs tag, int
		// length and data; a changed String costs 2 plus its UTF length up to 254, else 5 plus it;
		// a changed or cleared counter costs 2, or 5 above 254.
		int headerSize = 4;
		for (int i = 0; i < 60; ++i) {
			if (headers[i] != null) {
				if (headers[i] instanceof byte[]
						&& (!(Page.lastHeaders[i] instanceof byte[]) || !Page.bytesEqual((byte[])headers[i], (byte[])Page.lastHeaders[i]))) {
					headerSize += 5 + ((byte[])headers[i]).length;
				} else if ((Page.lastHeaders[i] == null || !headers[i].equals(Page.lastHeaders[i])) && headers[i] instanceof String) {
					int length = Page.utfLength((String)headers[i]);
					headerSize += length + (length <= 254 ? 2 : 5);
				}
			} else if (Page.lastCounters[i] != counters[i] || Page.lastHeaders[i] != null) {
				if (counters[i] <= 254) {
					headerSize += 2;
				} else {
					headerSize += 5;
				}
			}
		}
		// 16 bytes for the channel-open header and the first header-frame header, plus 8 per extra
		// header fragment; headerSize 70000 needs one extra fragment, so 24 in all.
		int totalSize = handshakeSize + (16 + headerSize + 8 * (headerSize / 65529));
		ByteBuffer syncData = null;
		// Sync data goes out on logout, on login or signup when this user has not synced yet, or
		// when sync is on and is not done, is forced or the user differs from the account.
		if (uri.equals("myopera:logout") || (uri.startsWith("myopera:login") || uri.startsWith("myopera:signup"))
				&& (!Page.syncDone || Page.userId != Page.syncedUserId)
				|| Page.syncEnabled && (!Page.syncDone || Page.syncForced || Page.userId != Page.accountId)) {
			Page.prepareSync(Page.bookmarks);
			// Login always sends both lists; otherwise flag bits 1 and 2 choose speed dials and
			// bookmarks.
			boolean sendSpeedDials = uri.startsWith("myopera:login") || (Page.syncFlags & 1) != 0;
			boolean sendBookmarks = uri.startsWith("myopera:login") || (Page.syncFlags & 2) != 0;
			syncData = new ByteBuffer();
			DataOutputStream out = new DataOutputStream(syncData);
			out.write(6);
			out.writeUTF(Page.syncUser);
			out.writeInt(Page.userId);
			// Bit 3 of the flags byte marks a logout.
			out.write(Page.syncFlags | (uri.equals("myopera:logout") ? 1 : 0) << 3);
			out.writeUTF(Page.syncPassword);
			out.writeUTF(Page.syncToken);
			// Placeholder for the entry count, patched in by putShort once the loop has counted.
			int countOffset = syncData.size();
			out.writeShort(0);
			int count = 0;
			int bookmarkCount = sendBookmarks ? Page.bookmarks.size() : 0;
			int isSpeedDial = 0;
			int total = bookmarkCount + (sendSpeedDials ? Page.speedDials.size() : 0);
			boolean resetStates = false;
			// Bookmarks come first, then speed dials, so isSpeedDial stays 1 once set. Entries in
			// state 83 are skipped, and state 97 is sent as 65, after which both lists are saved
			// with the new state.
			for (int i = 0; i < total; ++i) {
				Object[] entry;
				if (i < bookmarkCount) {
					entry = (Object[])Page.bookmarks.elementAt(i);
				} else {
					entry = (Object[])Page.speedDials.elementAt(i - bookmarkCount);
					isSpeedDial = 1;
				}
				int state;
				if ((state = Page.intAt(entry, 5)) != 83) {
					++count;
					if (state == 97) {
						entry[5] = new Integer(65);
						state = 65;
						resetStates = true;
					}
					// A speed dial is sent with its 1-based position, a bookmark with 0.
					out.write(isSpeedDial == 0 ? 0 : i - bookmarkCount + 1);
					out.write(state);
					// Field mask 31 for a bookmark, 28 for a speed dial; only bookmarks carry the
					// two 16-byte fields from slots 7 and 8.
					int fields = isSpeedDial * -3 + 31;
					out.write(fields);
					if (isSpeedDial == 0) {
						out.write((byte[])entry[7], 0, 16);
					}
					if ((fields & 2) != 0) {
						out.write((byte[])entry[8], 0, 16);
					}
					out.writeUTF((String)entry[0]);
					out.writeUTF((String)entry[1]);
					byte[] icon;
					if ((icon = (byte[])entry[2]) != null && icon.length != 0) {
						out.writeShort(icon.length);
						out.write(icon, 0, icon.length);
					} else {
						out.writeShort(0);
					}
				}
			}
			Page.putShort(count, syncData.getBuffer(), countOffset);
			if (resetStates) {
				Page.saveList(Page.bookmarks, false);
				Page.saveList(Page.speedDials, false);
			}
			// 25 bytes of framing: the 8-byte open header and its 1 payload byte, the first data
			// header and the closing header; plus 8 for each extra data chunk.
			totalSize += 25 + syncData.size() + 8 * (syncData.size() / 65529);
		}
		this.allocBuffer(totalSize);
		DataOutputStream stream = new DataOutputStream(this.outBuffer);
		int sealedFrom = 0;
		// Handshake layout: three lead bytes, client id, server token, key index, encrypted
		// secret, then the UTF info string and a 16-byte MAC; the part from the info string on is
		// encrypted.
		if (!this.handshakeSent) {
			stream.write(1);
			stream.write(1);
			stream.write(1);
			stream.write(Page.clientId, 0, 8);
			stream.write(Page.serverToken);
			stream.writeShort(keyIndex);
			stream.write(Page.encryptedSecret);
			int encryptedFrom = this.outBuffer.size();
			stream.writeUTF(this.newProtocol ? Page.getInfo(1) : "");
			// Both MACs absorb everything after the first two bytes. The send MAC is finished into
			// the 16-byte tag, while the receive MAC keeps the data; connect later compares its
			// first 4 bytes with the server's reply.
			this.sendMac.updateMac(this.outBuffer.getBuffer(), 2, this.outBuffer.size() - 2);
			this.macCipher.updateMac(this.outBuffer.getBuffer(), 2, this.outBuffer.size() - 2);
			this.sendMac.finishMac(this.outBuffer.getBuffer(), this.outBuffer.size(), 16);
			this.outBuffer.setSize(this.outBuffer.size() + 16);
			this.sealCipher.crypt(this.outBuffer.getBuffer(), encryptedFrom, this.outBuffer.size() - encryptedFrom);
			// Frames from here on are sealed one by one by sealFrames.
			sealedFrom = this.outBuffer.size();
			byte[] info = (Page.getInfo(0) + "\0" + Page.clientVersion + "\0").getBytes();
			this.writeHeader(128, 2, info.length);
			stream.write(info);
			if (Page.sessionCookie != null) {
				this.writeHeader(15, 0, 8);
				stream.write(Page.sessionCookie);
			}
			if (this.pendingSession == null) {
				this.writeHeader(16, 0, 0);
			}
		}
		// Sync data travels on channel 0: a type-5 frame with payload 1, type-10 chunks of at most
		// 65529 bytes, then type 6.
		if (syncData != null) {
			this.writeHeader(5, 0, 1);
			stream.write(1);
			int size = syncData.size();
			for (int from = 0; from < size; from += 65529) {
				int chunk = Math.min(size - from, 65529);
				this.writeHeader(10, 0, chunk);
				System.arraycopy(syncData.getBuffer(), from, this.outBuffer.getBuffer(), this.outBuffer.size(), chunk);
				this.outBuffer.setSize(this.outBuffer.size() + chunk);
			}
			this.writeHeader(6, 0, 0);
			Page.syncDone = true;
			Page.syncedUserId = Page.userId;
		}
		if ("myopera:logout".equals(uri)) {
			Page.syncDone = false;
		}
		// Counted until the server's type-9 frame; a nonzero count stops the next handshake from
		// resuming the session.
		++Page.pendingRequests;
		// Opens the channel; the header frame then starts with the header length less its own 4
		// bytes.
		this.writeHeader(5, channel, 0);
		this.writeHeader(8, channel, Math.min(headerSize, 65529));
		stream.writeInt(headerSize - 4);
		for (int i = 0; i < 60; ++i) {
			if (headers[i] != null) {
				if (headers[i] instanceof byte[]
						&& (!(Page.lastHeaders[i] instanceof byte[]) || !Page.bytesEqual((byte[])headers[i], (byte[])Page.lastHeaders[i]))) {
					stream.write(0x40 | i);
					stream.writeInt(((byte[])headers[i]).length);
					stream.write((byte[])headers[i]);
				} else if ((Page.lastHeaders[i] == null || !headers[i].equals(Page.lastHeaders[i])) && headers[i] instanceof String) {
					// A short String needs no tag: i is at most 59, so it can take the high byte
					// of writeUTF's length, and the low byte holds the length. A longer one gets
					// tag 0x40|i and a zero short, which with writeUTF's length reads like the int
					// length of a byte-array header.
					if (Page.utfLength((String)headers[i]) <= 254) {
						// the high length byte of the UTF string carries the header index
						int size = this.outBuffer.size();
						stream.writeUTF((String)headers[i]);
						this.outBuffer.getBuffer()[size] = (byte)i;
					} else {
						stream.write(0x40 | i);
						stream.writeShort(0);
						stream.writeUTF((String)headers[i]);
					}
				}
			} else if (Page.lastCounters[i] != counters[i] || Page.lastHeaders[i] != null) {
				int value;
				if ((value = counters[i]) <= 254) {
					// Counters: tag 0x80|i with one value byte up to 254, else 0xC0|i with a
					// 4-byte int.
					stream.write(0x80 | i);
					stream.write(value);
				} else {
					stream.write(0xC0 | i);
					stream.writeInt(value);
				}
			}
			// The cache is updated for every slot, sent or not, so the next request is diffed
			// against this one.
			Page.lastHeaders[i] = headers[i];
			Page.lastCounters[i] = counters[i];
		}
		// split oversized header data into frames of at most 65529 bytes
		int chunkStart = this.outBuffer.size() - headerSize;
		// Each pass moves the bytes past the first 65529 forward by 8 and writes a new
		// header-frame header in the gap, which needs the array behind outBuffer to be at least
		// totalSize long. For headerSize 70000, 4471 bytes move and a second frame of 4471
		// follows.
		while (headerSize > 65529) {
			System.arraycopy(this.outBuffer.getBuffer(), chunkStart + 65529, this.outBuffer.getBuffer(), chunkStart + 65529 + 8, headerSize - 65529);
			chunkStart += 65537;
			headerSize -= 65529;
			this.outBuffer.setSize(chunkStart - 8);
			this.writeHeader(8, channel, Math.min(headerSize, 65529));
		}
		// Restores the full size that setSize shortened while headers were inserted.
		this.outBuffer.setSize(totalSize);
		this.sealFrames(sealedFrom);
		this.handshakeSent = true;
		AppController.start(this);
		return exchange;
	}

	private void updateMac(byte[] buffer, int offset, int len) {
		this.hmacEngine.update(buffer, offset, len);
	}

	/**
	 * Probe role: run calls probe.
	 */
	private ServerConnection(ServerConnection owner) {
		this.type = 1;
	}

	/**
	 * Inflater with a 32768-byte history window.
	 */
	private ServerConnection(int mode, int blockSize) {
		this(new byte[32768]);
	}

	/**
	 * Connection role: a 1024-byte frame buffer and the exchange list.
	 */
	public ServerConnection() {
		this.scratch = new byte[1024];
		this.exchanges = new Vector(1);
	}

	/* HMAC-SHA256 keyed with 32 bytes. */
	private ServerConnection(byte[] key, int offset) {
		this.hmacEngine = new ServerConnection(0, 0, 0, 0, 0);
		this.hmacOpad = new byte[64];
		this.hmacIpad = new byte[64];
		this.scratch = new byte[32];
		System.arraycopy(key, offset, this.hmacOpad, 0, 32);
		System.arraycopy(key, offset, this.hmacIpad, 0, 32);
		for (int i = 0; i < 64; ++i) {
			this.hmacIpad[i] ^= 0x36;
			this.hmacOpad[i] ^= 0x5C;
		}
		this.hmacEngine.update(this.hmacIpad, 0, 64);
	}

	/**
	 * Gives up to 32 bytes of HMAC over everything fed since the last finish: the inner digest
	 * into scratch, then the outer digest over the outer pad and that value. The engine is primed
	 * again with the inner pad, so one instance serves a whole stream of frames.
	 */
	private void finishMac(byte[] buffer, int offset, int len) {
		this.hmacEngine.finishDigest(this.scratch);
		this.hmacEngine.update(this.hmacOpad, 0, 64);
		this.hmacEngine.update(this.scratch, 0, 32);
		this.hmacEngine.finishDigest(this.scratch);
		System.arraycopy(this.scratch, 0, buffer, offset, len);
		this.hmacEngine.update(this.hmacIpad, 0, 64);
	}

	private void updateMacInt(int value) {
		this.hmacEngine.updateInt(value);
	}

	/**
	 * Restarts the timeout window from now; checkTimeout measures against it.
	 */
	private void setTimeout(int timeout) {
		this.startTime = System.currentTimeMillis();
		this.timeoutMs = timeout;
	}

	public final boolean contains(int x, int y) {
		if (x >= this.left && x <= this.left + this.viewWidth && y >= this.top && y <= this.top + this.viewHeight) {
			return true;
		}
		return false;
	}

	private void allocBuffer(int capacity) {
		this.outBuffer = new ByteBuffer(capacity);
	}

	/**
	 * Sends outBuffer and, on a new connection, reads the server's first reply and then frames
	 * until the link fails. Any error ends in disconnect and, unless already set, an errorText
	 * that encodes how far the code got.
	 */
	public void connect() {
		Throwable error;
		attempt: {
			// The first connect of a run starts probe twice, each time waiting up to 30 s for its
			// signal and then up to 5 s more. Starting the probe inside synchronized(probe) keeps
			// its notifyAll from firing before this thread waits.
			if (Page.warmUp) {
				Page.warmUp = false;
				try {
					ServerConnection probe = new ServerConnection(this);
					synchronized (probe) {
						AppController.start(probe);
						ServerConnection.waitOn(probe, 30000);
					}
					ServerConnection.waitOn(probe, 5000);
					synchronized (probe) {
						AppController.start(probe);
						ServerConnection.waitOn(probe, 30000);
					}
					ServerConnection.waitOn(probe, 5000);
				}
				catch (Throwable e) {
					error = e;
					break attempt;
				}
			}
			try {
				String url = Page.serverUrls[Page.activeServer];
				this.setTimeout(AppController.probing ? 30000 : 240000);
				// A socket that already has streams is reused: the frames are only written, under
				// a 10 s timeout, and the thread already reading it handles the replies.
				boolean reconnect = this.connection != null;
				if (url.startsWith("socket://")) {
					if (this.output == null) {
						this.stage = 1;
						SocketConnection sock = (SocketConnection)Connector.open(url, Connector.READ_WRITE, !Page.noTimeouts);
						this.connection = sock;
						this.stage = 2;
						sock.setSocketOption(SocketConnection.LINGER, 0);
						this.stage = 3;
						this.output = sock.openDataOutputStream();
						this.stage = 4;
						this.input = sock.openDataInputStream();
						this.stage = 5;
					} else {
						this.setTimeout(10000);
					}
					this.flushBuffer();
				} else {
					this.stage = 9;
					HttpConnection http = (HttpConnection)Connector.open(url, Connector.READ_WRITE, !Page.noTimeouts);
					this.connection = http;
					this.stage = 10;
					// Each HTTP request is a new POST; its output is closed before the response is
					// read.
					http.setRequestMethod(HttpConnection.POST);
					http.setRequestProperty("Content-Type", "application/xml");
					this.stage = 11;
					this.output = http.openDataOutputStream();
					this.flushBuffer();
					this.output.close();
					this.output = null;
					this.stage = 12;
					this.input = http.openDataInputStream();
					this.stage = 13;
				}
				if (reconnect) {
					return;
				}
				// The first reply starts with a type byte and four more bytes.
				this.readFully(0, 5);
				switch (this.scratch[0]) {
					case 2: {
						// the server sent its signed key
						ServerConnection.clearKeys();
						// Type 2 carries a new server key, 128 bytes plus 4 per unit in byte 1,
						// with byte 2 as the token length. After the first 5 bytes come the token
						// body, a 160-byte signature, the key and an 8-byte timestamp: 166 +
						// domainLen + keyLen bytes.
						int keyLen = ((this.scratch[1] & 0xFF) << 2) + 128;
						int domainLen = this.scratch[2] & 0xFF;
						this.readFully(5, 166 + domainLen + keyLen);
						// The stored token includes its length byte.
						Page.serverToken = new byte[domainLen + 1];
						System.arraycopy(this.scratch, 2, Page.serverToken, 0, domainLen + 1);
						int[] checkKey = Page.toInts(this.scratch, 3 + domainLen, 160);
						int[] authKey = Page.toInts(this.scratch, 163 + domainLen, keyLen);
						int keyIdx = 163 + domainLen + keyLen;
						// The low word is masked so its sign bit does not spread into the high
						// word.
						Page.keyTimestamp = (long)Page.readInt(this.scratch, keyIdx) << 32 | Page.readInt(this.scratch, keyIdx + 4) & 0xFFFFFFFFL;
						Page.serverKeySignature = checkKey;
						Page.serverKey = authKey;
						Page.keysReceived = true;
						// The transport that delivered the key becomes the mode for later
						// requests, and probing stops.
						Page.transportMode = Page.currentServerUrl().startsWith("socket://") ? 1 : 2;
						AppController.probing = false;
						Page.settingsChanged = true;
						Page.saveState();
						// The signature is checked later by ensureKeys; here exchanges waiting on
						// the key request end with error 8, or errorText gets text 87 when
						// Page.keysInvalid already objects.
						if (Page.keysInvalid()) {
							ServerConnection.clearKeys();
							this.errorText = AppController.getText(87);
						} else {
							this.abortAll(8);
						}
						this.disconnect();
						return;
					}
					case 3: {
						// Type 3 accepts the handshake: bytes 1..4, once decrypted, must equal the
						// first 4 bytes of the receive MAC over the handshake, computed into 5..8.
						this.openCipher.crypt(this.scratch, 1, 4);
						this.macCipher.finishMac(this.scratch, 5, 4);
						if (this.scratch[1] == this.scratch[5] && this.scratch[2] == this.scratch[6] && this.scratch[3] == this.scratch[7] && this.scratch[4] == this.scratch[8]) {
							this.readResponses(false);
							break;
						}
						this.disconnect();
						return;
					}
					default: {
						this.disconnect();
						return;
					}
				}
				return;
			}
			catch (Throwable e) {
				error = e;
			}
		}
		if (this.errorText == null) {
			// Error code in hex: stage in the high digits, read progress and write progress below;
			// stage 10 with viewHeight 0 and viewWidth 1 gives a01.
			this.errorText = Integer.toString((this.stage << 8) + (this.viewHeight << 4) + this.viewWidth, 16) + '\n' + error.getClass().getName() + ": " + error.getMessage();
		}
		this.disconnect();
	}

	/**
	 * Opens the second server url over HTTP and signals the waiting connect as soon as the open
	 * returns, then opens and closes the input.
	 */
	public void probe() {
		String[] uris = Page.serverUrls;
		HttpConnection http = null;
		try {
			http = (HttpConnection)Connector.open(uris[1], Connector.READ_WRITE, true);
			ServerConnection.notifyWaiters(this);
			http.openDataInputStream().close();
		}
		catch (Throwable e) {
			// the warm-up goes on; the request that follows reports the error
		}
		AppController.closeQuietly(http);
	}

	/* Reserves the 4 MAC bytes, then writes length, type and channel. */
	private void writeHeader(int type, int channel, int payload) throws IOException {
		this.outBuffer.setSize(this.outBuffer.size() + 4);
		// The length field also counts type and channel, payload + 2, so each frame takes 8 +
		// payload bytes.
		this.outBuffer.write(payload + 2 >> 8);
		this.outBuffer.write(payload + 2);
		this.outBuffer.write(type);
		this.outBuffer.write(channel);
	}

	/**
	 * Also counts the bytes into the traffic totals.
	 */
	private void readFully(int offset, int len) throws IOException {
		this.input.readFully(this.scratch, offset, len);
		Page.bytesTotal += len;
		Page.bytesSession += len;
	}

	/* Signs every frame from the offset on and encrypts them. */
	private void sealFrames(int from) throws IOException {
		int length;
		// pos steps by length + 6, the 4 MAC bytes and the length field itself. Each 4-byte MAC
		// covers the send counter and the frame from its length field on, so the receiver must
		// count frames in the same order.
		for (int pos = from; pos < this.outBuffer.size(); pos += length + 6) {
			length = Page.readShort(this.outBuffer.getBuffer(), pos + 4);
			this.sendMac.updateMacInt(this.left++);
			this.sendMac.updateMac(this.outBuffer.getBuffer(), pos + 4, length + 2);
			this.sendMac.finishMac(this.outBuffer.getBuffer(), pos, 4);
		}
		// One pass over all new frames, MAC bytes included; the keystream position carries over
		// between calls, so bytes must be encrypted in the order they are sent.
		this.sealCipher.crypt(this.outBuffer.getBuffer(), from, this.outBuffer.size() - from);
	}

	private void flushBuffer() throws IOException {
		byte[] data = this.outBuffer.getBuffer();
		this.outBuffer = null;
		// viewWidth marks write progress for connect's error code: 1 before the write, 2 after it,
		// 3 after the flush.
		this.viewWidth = 1;
		this.output.write(data);
		this.viewWidth = 2;
		Page.bytesTotal += data.length;
		Page.bytesSession += data.length;
		// Only sockets are flushed here; connect closes HTTP output itself.
		if (this.connection instanceof SocketConnection) {
			this.output.flush();
		}
		this.viewWidth = 3;
	}

	/**
	 * Reads frames until an error. With untilData it returns after the next compressed frame, so
	 * the inflater that asked for more input can go on; that nested call reads on the same thread.
	 */
	private void readResponses(boolean untilData) throws IOException {
		frames: while (true) {
			this.viewHeight = 1;
			this.readFully(0, 6);
			this.viewHeight = 2;
			this.setTimeout(240000);
			this.openCipher.crypt(this.scratch, 0, 6);
			int len;
			// len counts type, channel and payload and must leave room for the computed MAC at
			// 1020: 6 + 1014 = 1020.
			if ((len = Page.readShort(this.scratch, 4)) > 1014) {
				throw new IOException();
			}
			this.viewHeight = 3;
			this.readFully(6, len);
			this.viewHeight = 4;
			this.openCipher.crypt(this.scratch, 6, len);
			// The receive MAC covers the frame counter and the bytes from the length field on; its
			// first 4 bytes must match the frame's MAC.
			this.macCipher.updateMacInt(this.top++);
			this.macCipher.updateMac(this.scratch, 4, len + 2);
			this.macCipher.finishMac(this.scratch, 1020, 4);
			if (this.scratch[1020] != this.scratch[0] || this.scratch[1021] != this.scratch[1] || this.scratch[1022] != this.scratch[2] || this.scratch[1023] != this.scratch[3]) {
				throw new IOException();
			}
			byte frameType = this.scratch[6];
			byte channel = this.scratch[7];
			len -= 2;
			switch (frameType) {
				// Type 4 fails every exchange with error 1 and disconnects.
				case 4: {
					this.abortAll(1);
					this.disconnect();
					continue;
				}
				// Type 5 opens a channel from the server; payload byte 1 accepts it through Task
				// 30, anything else closes it.
				case 5: {
					byte accept = this.scratch[8];
					Exchange e = new Exchange();
					this.exchanges.addElement(e);
					e.connection = this;
					e.channel = channel;
					if (accept == 1) {
						Task task = new Task(30);
						task.exchange = e;
						AppController.runTask(task);
						continue;
					}
					e.close();
					continue;
				}
				// Type 6 closes the channel and answers with a type-7 frame; type 7 only removes
				// it here.
				case 6: {
					this.closeChannel(channel, 7);
					continue;
				}
				case 7: {
					this.removeExchange(channel);
					continue;
				}
				// Type 9 answers one request.
				case 9: {
					Page.pendingRequests = Math.max(Page.pendingRequests - 1, 0);
					Page.updateScreenInfo(false);
					continue;
				}
				case 10: {
					break;
				}
				case 11: {
					// Gives the inflater this frame's payload and the connection to pull the next
					// frame from.
					this.pendingSession.parentScreen = this;
					this.pendingSession.peekBytes(this.scratch, 8, len);
					if (untilData) {
						return;
					}
					break;
				}
				case 12: {
					String message = Page.readUtf(this.scratch, 8);
					AppController.ui.showMessage("Server says", message);
					continue;
				}
				// Type 15 sets the session cookie, new protocol only; a second cookie overwrites
				// the first and fails the current exchanges with error 4.
				case 15: {
					if (this.newProtocol) {
						if (Page.sessionCookie != null) {
							System.arraycopy(this.scratch, 8, Page.sessionCookie, 0, 8);
							this.abortAll(4);
							continue;
						}
						Page.sessionCookie = new byte[8];
						System.arraycopy(this.scratch, 8, Page.sessionCookie, 0, 8);
					}
					continue;
				}
				// Type 17 starts a fresh inflater.
				case 17: {
					this.pendingSession = new ServerConnection(0, 0);
					continue;
				}
				default: {
					continue;
				}
			}
			// data frame: plain (10) or compressed (11)
			Exchange e = this.findExchange(channel);
			int p = 8;
			int consumed = 0;
			// A reader posts e.data, e.offset and e.length; the bytes go in, e.length becomes the
			// count, e.data is cleared and the reader is notified. This repeats until the frame is
			// used up; for compressed data, until inflate yields nothing.
			while (true) {
				if (e == null) {
					// With no reader, compressed data is still inflated and dropped so the
					// inflater's window stays in step with the stream.
					if (frameType == 11) {
						while (this.pendingSession.inflate(null, 0, 1024) > 0) {
						}
					}
					break;
				}
				while (true) {
					if (e.data == null) {
						// Polls every second until the reader posts a buffer; a done exchange
						// takes no more data.
						if (!e.done) {
							ServerConnection.waitOn(e, 1000);
							continue;
						}
						e = null;
					} else {
						int count = Math.min(e.length, len);
						if (frameType == 10) {
							System.arraycopy(this.scratch, p, e.data, e.offset, count);
							consumed = count == len ? 1 : 0;
							e.received += count;
						} else {
							count = this.pendingSession.inflate(e.data, e.offset, e.length);
							consumed = count == 0 ? 1 : 0;
							// For compressed data, received counts the input bytes this inflate
							// call read, kept in the inflater's stage.
							e.received += this.pendingSession.stage;
						}
						e.length = count;
						e.data = null;
						ServerConnection.notifyWaiters(e);
						p += count;
						len -= count;
					}
					if (consumed != 0) {
						continue frames;
					}
					break;
				}
			}
		}
	}

	/**
	 * Inflater input: bytes offset..offset+len of data, with viewWidth as read position and top as
	 * end.
	 */
	public void peekBytes(byte[] data, int offset, int len) {
		this.scratch = data;
		this.viewWidth = offset;
		this.top = offset + len;
	}

	/**
	 * Past the deadline the exchange is marked timed out, with error 2 when the 10 s socket-reuse
	 * timeout ran out, the link is closed and an IOException is thrown.
	 */
	public final void checkTimeout(Exchange exchange) throws IOException {
		int timeout = this.timeoutMs;
		if (this.startTime + timeout - System.currentTimeMillis() < 0L) {
			exchange.error = timeout == 10000 ? 2 : 0;
			exchange.timedOut = true;
			this.disconnect();
			throw new IOException();
		}
	}

	/**
	 * Marks the exchange closed and done once; code 7 also forgets it here. Over a socket, a
	 * single sealed frame carries the code to the server; over HTTP nothing is sent.
	 */
	public final synchronized void closeChannel(int channel, int code) {
		Exchange exchange;
		if ((exchange = this.findExchange(channel)) != null && !exchange.closed) {
			if (code == 7) {
				this.removeExchange(channel);
			}
			exchange.done = true;
			exchange.closed = true;
			if (!(this.connection instanceof HttpConnection)) {
				try {
					this.allocBuffer(8);
					this.writeHeader(code, channel, 0);
					this.sealFrames(0);
					this.flushBuffer();
					return;
				}
				catch (Throwable e) {
					this.disconnect();
				}
			}
		}
	}

	/**
	 * View role: history starts empty with historyIndex -1, and layout sets the rectangle from the
	 * mode flags.
	 */
	public ServerConnection(int mode, ServerConnection parentScreen) {
		this.type = -1;
		this.exchanges = new Vector(30);
		this.historyIndex = -1;
		this.targetIndex = -1;
		this.mode = mode;
		this.parentScreen = parentScreen;
		this.layout();
	}

	private ServerConnection(Object out, Object in, Object conn) {
		this.type = 2;
		this.staleOutput = out;
		this.staleInput = in;
		this.staleConnection = conn;
	}

	/**
	 * ORs the code into each exchange's error, marks it done and forgets it, so waiting readers
	 * see done.
	 */
	private synchronized void abortAll(int error) {
		for (int i = 0; i < this.exchanges.size(); ++i) {
			Exchange e = (Exchange)this.exchanges.elementAt(i);
			e.error |= error;
			e.done = true;
		}
		this.exchanges.removeAllElements();
	}

	private synchronized void removeExchange(int channel) {
		Exchange e;
		if ((e = this.findExchange(channel)) != null) {
			this.exchanges.removeElement(e);
		}
	}

	/**
	 * Font role, needed before drawChar: makes currentCell a slot holding glyph images in the
	 * given color. A hit returns at once; a miss evicts the next slot round robin, clears its
	 * images and builds an 8-entry palette of each shade's alpha over the color's RGB.
	 */
	public final void selectCell(int color) {
		if (this.currentCell != null && this.currentCell.images != null && this.currentCell.color == color) {
			return;
		}
		for (int i = 0; i < this.viewHeight; ++i) {
			if (color == this.cells[i].color && this.cells[i].images != null) {
				this.currentCell = this.cells[i];
				return;
			}
		}
		this.stage = (this.stage + 1) % this.viewHeight;
		this.currentCell = this.cells[this.stage];
		this.currentCell.images = new Image[10];
		// One glyph row is converted at a time, so the RGB buffer needs image width * 11 ints.
		if (Page.rgbBuffer == null || Page.rgbBuffer.length < this.top * 11) {
			Page.rgbBuffer = new int[this.top * 11];
		}
		this.currentCell.color = color;
		this.currentCell.palette = new int[8];
		for (int i = 0; i < 8; ++i) {
			this.currentCell.palette[i] = this.hashWords[i] << 24 | color & 0xFFFFFF;
		}
	}

	private synchronized Exchange findExchange(int channel) {
		for (int i = 0; i < this.exchanges.size(); ++i) {
			Exchange e;
			if ((e = (Exchange)this.exchanges.elementAt(i)).channel == channel) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Draws one character and returns its advance, width plus spacing; glyph 0 draws nothing but
	 * still advances. A row image is built from the shade indexes the first time a color needs it;
	 * with a 200-pixel-wide image, row 2 starts at pixel 2 * 2200 = 4400.
	 */
	public final int drawChar(Graphics g, int ch, int x, int y) {
		int i;
		if ((i = Page.glyphIndex(ch)) != 0) {
			byte row = this.hmacOpad[i];
			if (this.currentCell.images[row] == null) {
				int pos = 11 * this.top;
				int from = row * pos;
				for (int n = 0; n < pos; ++n) {
					Page.rgbBuffer[n] = this.currentCell.palette[this.windowBuffer[n + from]];
				}
				this.currentCell.images[row] = Image.createRGBImage(Page.rgbBuffer, this.top, 11, true);
			}
			g.drawRegion(this.currentCell.images[row], this.hmacIpad[i], 0, this.scratch[i], 11, Sprite.TRANS_NONE, x, y, 0);
		}
		return this.scratch[i] + this.left;
	}

	/**
	 * True if any bit of flag is set, so hasFlag(5) tests flags 1 and 4 together.
	 */
	public final boolean hasFlag(int flag) {
		if ((flag & this.mode) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the slide offset one step toward 0 while keeping scrollX relative to the page: the old
	 * offset is taken out and the new one added.
	 */
	public final void stepAnimation(boolean running) {
		if (this.currentPage != null) {
			this.currentPage.animate(running);
		}
		this.scrollX -= this.dragOffsetX;
		this.dragOffsetX = Page.ease(this.dragOffsetX, 0, this.wrapWidth, this.wrapTick);
		this.scrollX += this.dragOffsetX;
	}

	/**
	 * Replaces the store: deletes it, recreates it and adds either the one blob or every array in
	 * all; returns false when any step or the close failed.
	 */
	public static synchronized boolean saveRecords(String name, byte[] blob, Vector all) {
		RecordStore rs = null;
		boolean ok = true;
		try {
			AppController.deleteStore(name);
			rs = RecordStore.openRecordStore(name, true);
			if (blob != null) {
				AppController.addRecord(rs, blob);
			} else if (all != null) {
				for (int i = 0; i < all.size(); ++i) {
					AppController.addRecord(rs, (byte[]) all.elementAt(i));
				}
			}
		}
		catch (Throwable e) {
			ok = false;
		}
		try {
			rs.closeRecordStore();
		}
		catch (Throwable e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Replaces the store with a single record and returns its id, or -1 on failure.
	 */
	public static synchronized int saveRecord(int recordId, byte[] blob, String name) {
		AppController.deleteStore(name);
		RecordStore rs = null;
		int id = -1;
		try {
			rs = RecordStore.openRecordStore(name, true);
			id = AppController.addRecord(rs, blob);
		}
		catch (Throwable e) {
			id = -1;
		}
		AppController.closeStore(rs);
		return id;
	}

	/**
	 * Reads ids 1 to the record count in order; a missing store gives an empty Vector.
	 */
	public static synchronized Vector loadRecords(String name) {
		Vector all = new Vector();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			int maxId = rs.getNumRecords();
			for (int id = 1; id <= maxId; ++id) {
				try {
					all.addElement(rs.getRecord(id));
				}
				catch (RecordStoreException e) {
					// deleted records are skipped
				}
			}
		}
		catch (Throwable ex) {
			// no such store: the list stays empty
		}
		AppController.closeStore(rs);
		return all;
	}

	/**
	 * Forgets server key, signature and encrypted secret and resets the client id from the first 8
	 * bytes of Page.secret, so the next request starts with a key request.
	 */
	public static synchronized void clearKeys() {
		Page.serverKey = null;
		Page.serverKeySignature = null;
		Page.encryptedSecret = null;
		System.arraycopy(Page.secret, 0, Page.clientId, 0, 8);
	}

	/* Bitmap font: glyph widths come from a resource, glyph pixels from an image. */
	public ServerConnection(boolean alternate) throws IOException {
		this.left = 1;
		// The width tables are read once and shared: each of the 225 widths is the running sum of
		// the resource bytes, cut to a byte, and the alternate widths add a second run of deltas
		// to them.
		if (Page.fontWidths == null) {
			byte[] widths = new byte[225];
			byte[] altWidths = new byte[225];
			DataInputStream dis = null;
			try {
				dis = Page.openResource(0);
				short x = 0;
				for (int i = 0; i < 225; ++i) {
					widths[i] = (byte)(x += dis.readByte());
				}
				for (int i = 0; i < 225; ++i) {
					altWidths[i] = (byte)(widths[i] + dis.readByte());
				}
			}
			finally {
				AppController.closeQuietly(dis);
			}
			Page.fontWidths = widths;
			Page.altFontWidths = altWidths;
		}
		Image img;
		// The alternate font has no spacing and 4 color slots; the normal one puts 1 pixel between
		// glyphs and has 7.
		if (alternate) {
			img = Page.loadImageResource(4);
			this.scratch = Page.altFontWidths;
			this.left = 0;
			this.viewHeight = 4;
		} else {
			img = Page.loadImageResource(5);
			this.scratch = Page.fontWidths;
			this.left = 1;
			this.viewHeight = 7;
		}
		// Without the image the font has no cells and cannot draw.
		if (img == null) {
			return;
		}
		this.top = img.getWidth();
		this.viewWidth = img.getHeight();
		this.cells = new Screen[this.viewHeight];
		for (int i = 0; i < this.viewHeight; ++i) {
			this.cells[i] = new Screen(null);
		}
		this.stage = 0;
		int[] src = new int[this.top * this.viewWidth];
		img.getRGB(src, 0, this.top, 0, 0, this.top, this.viewWidth);
		this.windowBuffer = new byte[this.top * this.viewWidth];
		this.hashWords = new int[8];
		for (int i = 0; i < src.length; ++i) {
			// Shade 0..7 comes from the low 8 bits of each pixel, darkest as 7: 0 gives 7, 255
			// gives 0. A shade's alpha is 255 minus that value, from the last pixel seen with that
			// shade.
			this.windowBuffer[i] = (byte)(7 - ((src[i] & 0xFF) >> 5));
			this.hashWords[this.windowBuffer[i]] = 255 - (src[i] & 0xFF);
		}
		// Without a color display, shades 0 to 2 become fully transparent and the rest opaque.
		if (!Page.colorDisplay) {
			for (int j = 0; j < this.hashWords.length; ++j) {
				this.hashWords[j] = j < 3 ? 0 : 255;
			}
		}
		this.hmacIpad = new byte[225];
		this.hmacOpad = new byte[225];
		byte x = 0;
		byte y = 0;
		// Glyphs sit left to right in 11-pixel rows, wrapping when the next one would reach the
		// image width; hmacIpad holds each glyph's x and hmacOpad its row.
		for (int i = 0; i < 225; ++i) {
			if (x + this.scratch[i] >= this.top) {
				x = 0;
				++y;
			}
			this.hmacIpad[i] = x;
			this.hmacOpad[i] = y;
			x += this.scratch[i];
		}
		// drawChar and measureText add the spacing to every advance, glyph 0 included, so it is
		// taken off glyph 0's width.
		this.scratch[0] -= this.left;
	}

	/**
	 * Width of text in pixels, each glyph's width plus the spacing.
	 */
	public int measureText(String text) {
		int count = 0;
		for (int j = 0; j < text.length(); ++j) {
			count += this.scratch[Page.glyphIndex(text.charAt(j))] + this.left;
		}
		return count;
	}

	/**
	 * Computes the view rectangle: the screen minus top and soft key bars, with stage as the width
	 * left of the vertical scroll bar. Menus (flag 2) size to their content by the parent's focus,
	 * overlays (flag 8) are centered, and the main view (flag 1) gets a back buffer of stage by
	 * viewHeight.
	 */
	public final void layout() {
		this.left = 0;
		this.top = AppController.ui.hasTopBar() ? Page.topBarHeight : 0;
		this.viewWidth = Page.screenWidth;
		this.viewHeight = Page.screenHeight - (AppController.ui.hasSoftKeyBar() ? Page.softKeyBarHeight : 0) - this.top;
		this.timeoutMs = this.stage = this.viewWidth - Page.scrollBarSize;
		int width = 0;
		int height = 0;
		if (this.currentPage != null) {
			width = this.currentPage.contentWidth;
			height = this.currentPage.contentHeight;
		}
		if (this.hasFlag(2)) {
			int softKeyBar = Page.softKeysOverlay ? 0 : Page.softKeyBarHeight;
			this.timeoutMs = this.viewWidth;
			this.stage = width;
			this.viewWidth = width;
			this.viewHeight = Math.min(height, Page.screenHeight);
			int x = this.parentScreen.left + this.parentScreen.focusX();
			int y = this.parentScreen.top + this.parentScreen.focusY();
			// A submenu opens at the parent's right edge, overlapping it by 6 pixels, and moves to
			// the left side when it would leave the screen and fits there. Its top is 14 pixels
			// above the focus, moved up by height - 28 when it would cover the soft key bar.
			if (this.parentScreen.hasFlag(2)) {
				if ((x = this.parentScreen.left + this.parentScreen.viewWidth - 6) + this.viewWidth > Page.screenWidth && this.parentScreen.left - this.viewWidth + 6 >= 0) {
					x = this.parentScreen.left - this.viewWidth + 6;
				}
				y -= 14;
				if (y + this.viewHeight > Page.screenHeight - softKeyBar) {
					y += 28 - this.viewHeight;
				}
			} else if (this.currentPage == null || Page.commandOf(this.currentPage.url) != 123) {
				x = Page.menuOnRight ? Page.screenWidth - this.viewWidth : 0;
				if (Page.menuOnRight) {
					y = Page.topBarHeight;
				} else {
					y = Page.screenHeight;
				}
			}
			this.left = Page.clamp(x, 0, Page.screenWidth - this.viewWidth);
			this.top = Page.clamp(Math.max(y, this.top), 0, Page.screenHeight - softKeyBar - this.viewHeight);
		}
		// Overlays get at most 90% of the width and 80% of the height, centered; a 240x320 screen
		// gives 216 by 256, plus the scroll bar width when the content is taller.
		if (this.hasFlag(8)) {
			this.timeoutMs = Page.screenWidth * 9 / 10;
			this.viewWidth = this.stage = Math.min(width, this.timeoutMs);
			this.viewHeight = Math.min(height, (Page.screenHeight << 3) / 10);
			if (height > this.viewHeight) {
				this.viewWidth += Page.scrollBarSize;
			}
			this.left = Page.screenWidth - this.viewWidth >> 1;
			this.top = Page.screenHeight - this.viewHeight >> 1;
		}
		// A new back buffer is made whenever the size changes; handshakeSent asks paintBody for a
		// full repaint into it.
		if (this.hasFlag(1) && (this.buffer == null || this.stage != this.buffer.getWidth() || this.viewHeight != this.buffer.getHeight())) {
			this.buffer = null;
			try {
				this.buffer = Image.createImage(this.stage, this.viewHeight);
				this.handshakeSent = true;
			}
			catch (Throwable e) {
				// without a back buffer pages are painted directly
			}
		}
		if (this.currentPage != null) {
			this.currentPage.scrollBy(0, 0, false, false);
		}
	}

	/**
	 * Index named by the focused link when it is a bookmark:, speeddial: or search: uri, else -1.
	 */
	public final int currentIndex() {
		String uri = this.currentPage.focusedUri();
		if (Page.hasPrefix(uri, "bookmark:") || Page.hasPrefix(uri, "speeddial:") || Page.hasPrefix(uri, "search:")) {
			return Page.parseIndex(uri);
		}
		return -1;
	}

	/**
	 * On a temporary page, back means the entry under it, so dir -1 becomes 0.
	 */
	public final boolean hasEntry(int dir) {
		if (dir == -1 && this.currentPage != null && this.currentPage.temporary) {
			dir = 0;
		}
		if (this.historyIndex + dir >= 0 && this.historyIndex + dir < this.exchanges.size()) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics g) {
		Page.setClip(g, this.left, this.top, this.stage, this.visibleRows());
		this.currentPage.paintOverlay(g, this.left, this.top);
	}

	/**
	 * True when a horizontal scroll bar takes rows from the view.
	 */
	public final boolean needsScroll() {
		return this.visibleRows() != this.viewHeight;
	}

	/**
	 * Aborts the active page unless it has finished (state 5) or is internal.
	 */
	private void stopCurrent() {
		Page page = this.getActivePage();
		if (page != null && page.state != 5 && !page.isInternal()) {
			page.abort();
		}
	}

	public final void run() {
		if (this.type == 2) {
			AppController.closeQuietly(this.staleOutput);
			AppController.closeQuietly(this.staleInput);
			AppController.closeQuietly(this.staleConnection);
			return;
		}
		if (this.type == 1) {
			this.probe();
			return;
		}
		this.connect();
	}

	/**
	 * True when both corners of this rectangle lie inside other.
	 */
	public final boolean overlaps(ServerConnection other) {
		if (other.contains(this.left, this.top) && other.contains(this.left + this.viewWidth, this.top + this.viewHeight)) {
			return true;
		}
		return false;
	}

	public final boolean isOverlay() {
		return this.hasFlag(8);
	}

	/**
	 * Rows left for content: the horizontal bar takes rows only when the vertical bar area exists
	 * and the page is wider than stage.
	 */
	public final int visibleRows() {
		if (this.viewWidth != this.stage && this.currentPage != null && this.currentPage.getContentWidth() > this.stage) {
			if (this.hasFlag(5) && this.left + this.viewHeight < Page.screenHeight) {
				return this.viewHeight - Page.scrollBarSize + 1;
			}
			return this.viewHeight - Page.scrollBarSize;
		}
		return this.viewHeight;
	}

	public final void reload() {
		this.reloadPage(false, false);
	}

	/**
	 * Always bypasses the cache; the nocache argument reaches Page.load as its reload flag.
	 */
	private void reloadPage(boolean nocache, boolean rotate) {
		if (this.currentPage == null) {
			return;
		}
		this.loadPage(this.currentPage.getHistoryEntry(), this.currentPage.requestMethod, true, rotate, nocache, false);
	}

	/**
	 * Moves within the page: the old fragment is replaced and the current position array is saved
	 * into the stored entry. Slots 2 and 3 then shift by how far the point in slots 0 and 1 moves
	 * to (x, y); from (10, 50) to (10, 400) adds 350 to slot 3.
	 */
	public final void openAnchor(int x, int y, String anchor) {
		int i;
		Object[] historyEntry = this.currentPage.getHistoryEntry();
		if ((i = ((String)historyEntry[0]).indexOf('#')) >= 0) {
			historyEntry[0] = ((String)historyEntry[0]).substring(0, i);
		}
		historyEntry[0] = historyEntry[0] + "#" + anchor;
		int[] pos = (int[])historyEntry[7];
		System.arraycopy(pos, 0, ((Object[])this.exchanges.elementAt(this.historyIndex))[7], 0, 6);
		pos[2] = pos[2] + (x - pos[0]);
		pos[3] = pos[3] + (y - pos[1]);
		pos[0] = x;
		pos[1] = y;
		this.loadPage(historyEntry, null, false, false, false, false);
	}

	/**
	 * Checks that the resource exists before createImage, so a missing image gives null; any error
	 * also gives null.
	 */
	public static Image loadImage(String path) {
		try {
			InputStream in;
			if ((in = path.getClass().getResourceAsStream(path)) == null) {
				return null;
			}
			AppController.closeQuietly(in);
			return Image.createImage(path);
		}
		catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Only the shown or the loading page counts. State 4 swaps the new page in; states 5 to 7 end
	 * the load, and with auto refresh Task 12 is scheduled 4 s later.
	 */
	public final synchronized void pageStateChanged(Page page) {
		if (page != this.currentPage && page != this.newPage) {
			return;
		}
		switch (page.state) {
			case 1: {
				AppController.ui.onLoadStarted();
				return;
			}
			case 2: {
				AppController.ui.onLoadProgress();
				return;
			}
			case 3: {
				return;
			}
			case 4: {
				this.switchPage(this.newPage, false);
				this.newPage = null;
				return;
			}
			case 5: 
			case 6: 
			case 7: {
				this.newPage = null;
				if (!page.isInternal()) {
					AppController.ui.onLoadFinished();
				}
				Page.onPageLoaded();
				if (Page.autoRefresh) {
					Task t = new Task(12);
					AppController.ui.timer.schedule(t, 4000);
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	public final void setScroll(int proportion) {
		if (this.currentPage != null) {
			this.currentPage.setScrollMode(proportion);
		}
	}

	/**
	 * Steps dir entries through history; with nothing there and def above 0, it opens the uri for
	 * command def instead. Going back passes back on, which switchPage uses for fit width.
	 */
	private void moveTo(int dir, int def) {
		if (dir == -1 && this.currentPage != null && this.currentPage.temporary) {
			dir = 0;
		}
		if (!this.hasEntry(dir)) {
			if (def > 0) {
				AppController.ui.open(Page.uriFor(def));
			}
			return;
		}
		this.targetIndex = this.historyIndex + dir;
		this.loadPage((Object[])this.exchanges.elementAt(this.targetIndex), null, false, false, false, dir < 0);
	}

	/**
	 * Moves the focused entry one place in its list, moves focus with it and reloads without a
	 * slide.
	 */
	public final void moveFocusedEntry(Vector list, int dir) {
		int index = this.currentIndex();
		if (list == Page.bookmarks) {
			Object[] e = (Object[])Page.bookmarks.elementAt(index);
			// Bookmarks not in state 97 are marked 77 with flag bit 2 set; a sync is scheduled, or
			// one already pending is put off to 10 s from now.
			if (Page.intAt(e, 5) != 97) {
				e[5] = new Integer(77);
				int flags = Page.intAt(e, 6);
				e[6] = new Integer(flags | 2);
			}
			Page.moveEntry(list, index, index + dir);
			if (Page.pendingSync == null) {
				if (Page.userId != Page.accountId) {
					AppController.scheduleSync();
				}
			} else {
				Page.pendingSync.dueTime = System.currentTimeMillis() + 10000;
			}
		} else {
			Page.moveEntry(list, index, index + dir);
		}
		this.handleKey(dir > 0 ? 6 : 1, 0);
		this.newProtocol = true;
		this.reloadPage(true, false);
	}

	/**
	 * Makes page current, takes a picture of the old one for the slide, and records the entry in
	 * the global and the view history.
	 */
	private void switchPage(Page page, boolean back) {
		if (this.currentPage != page) {
			if (this.currentPage != null) {
				if (this.buffer != null) {
					// keep a picture of the old page for the slide animation
					Graphics g = this.buffer.getGraphics();
					this.imageX = 0;
					this.imageY = 0;
					Page.fillRect(g, 0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 16777215);
					if (!Page.fastSwitch) {
						this.currentPage.paintContent(g, -this.currentPage.getScrollX(), -this.currentPage.getScrollY());
					}
					// After a reload the new page simply replaces the old. Otherwise the slide
					// comes from the right when going forward or to a new entry, and from the left
					// when going back or leaving a temporary page.
					if (this.newProtocol) {
						this.handshakeSent = true;
						this.newProtocol = false;
					} else {
						Page.animating = true;
						this.dragOffsetX = this.targetIndex >= this.historyIndex && (this.historyIndex < 0 || !this.currentPage.temporary) ? this.buffer.getWidth() : -this.buffer.getWidth();
						this.wrapWidth = this.dragOffsetX;
						this.wrapTick = (int)System.currentTimeMillis();
					}
				}
				this.setScroll(0);
				// Fit width is switched off when it is not the default; otherwise a page that
				// allows it gets it on a forward, cached load.
				if (!Page.fitWidthDefault) {
					page.setFitWidth(false);
				} else if (page.fitWidthAllowed && !back && Page.fitWidthDefault && !page.noCache) {
					page.setFitWidth(true);
				}
				page.relayout();
				this.scrollX = page.getScrollX();
				this.scrollY = page.getScrollY();
			} else if (!back) {
				page.setFitWidth(true);
			}
			page.relayout();
			this.currentPage = page;
			Page.updateTitle();
		}
		Object[] e = this.currentPage.getHistoryEntry();
		Page f = (Page)e[8];
		// Global history keeps at most 30 entries, newest last and one per url; only entries whose
		// slot 8 holds a Page that is not hidden are added.
		if (f != null && !f.hidden) {
			for (int i = 0; i < Page.history.size(); ++i) {
				if (e[0].equals(((Object[])Page.history.elementAt(i))[0])) {
					Page.history.removeElementAt(i);
					break;
				}
			}
			if (Page.history.size() >= 30) {
				Page.history.removeElementAt(0);
			}
			Page.history.addElement(e);
		}
		// Temporary pages never enter the view history and do not update lastVisited.
		if (!this.currentPage.temporary) {
			if (!this.currentPage.isInternal()) {
				Page.lastVisited = Page.newEntry();
				Page.lastVisited[1] = this.currentPage.title;
				Page.lastVisited[0] = this.currentPage.url;
				Page.lastVisited[2] = this.currentPage.pageInfo;
			}
			// A new load (target equals current index) advances the index and drops forward
			// entries, except for a no-cache page or a reload of the same internal page. The list
			// keeps 31 entries: at index 31 the oldest goes and the index falls back to 30.
			if (this.targetIndex == this.historyIndex) {
				boolean samePage = false;
				if (this.historyIndex > -1) {
					Object[] current = (Object[])this.exchanges.elementAt(this.historyIndex);
					if (this.currentPage.isInternal() && current != null && e != null && current.length > 0 && e.length > 0 && e[0] != null && e[0].equals(current[0])) {
						samePage = true;
					}
				}
				if (!this.currentPage.noCache && !samePage) {
					++this.historyIndex;
					this.exchanges.setSize(this.historyIndex + 1);
				}
				if (this.historyIndex > 30) {
					this.exchanges.removeElementAt(0);
					--this.historyIndex;
				}
				this.targetIndex = this.historyIndex;
			}
			this.historyIndex = this.targetIndex;
			this.exchanges.setElementAt(e, this.historyIndex);
		}
	}

	/**
	 * Maps a key code to page movement; in a menu, codes 2 and 5 close it or select instead of
	 * moving focus.
	 */
	public final void handleKey(int keyCode, int repeat) {
		int h = this.currentPage.pageStepX();
		int v = this.currentPage.pageStepY();
		switch (keyCode) {
			case 1: {
				this.currentPage.moveFocus(0, -1, repeat);
				break;
			}
			case 2: {
				if (this.hasFlag(2)) {
					AppController.ui.closeScreen(this);
					break;
				}
				this.currentPage.moveFocus(-1, 0, repeat);
				break;
			}
			case 5: {
				if (this.hasFlag(2)) {
					this.currentPage.select();
					break;
				}
				this.currentPage.moveFocus(1, 0, repeat);
				break;
			}
			case 6: {
				this.currentPage.moveFocus(0, 1, repeat);
				break;
			}
			case 8: {
				this.currentPage.cancel();
				break;
			}
			case 48: {
				AppController.ui.hotkeyPressed = true;
				break;
			}
			case 49: {
				this.currentPage.toggleView(false);
				break;
			}
			case 50: {
				this.currentPage.scrollBy(0, -v, true, true);
				break;
			}
			case 52: {
				this.currentPage.scrollBy(-h, 0, true, true);
				break;
			}
			case 53: {
				this.currentPage.setFitWidth(!this.currentPage.isFitWidth());
				break;
			}
			case 54: {
				this.currentPage.scrollBy(h, 0, true, true);
				break;
			}
			case 56: {
				this.currentPage.scrollBy(0, v, true, true);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Coordinates become view-relative. A press at or right of stage hits the vertical bar: above
	 * the thumb pages up, on it starts a drag, below it pages down. A press below the visible rows
	 * hits the horizontal bar the same way; anything else goes to the page.
	 */
	public final void pointerPress(int px, int py) {
		if (this.currentPage == null) {
			this.pointerZone = -1;
			return;
		}
		px -= this.left;
		py -= this.top;
		if (px >= this.stage) {
			if (py < this.thumbOffset()) {
				this.pointerZone = 1;
				this.currentPage.scrollBy(0, -this.currentPage.pageStepY(), false, true);
			} else if (py < this.thumbOffset() + this.thumbSize()) {
				this.pointerZone = 2;
				this.pointerOffset = py - this.thumbOffset();
			} else {
				this.pointerZone = 3;
				this.currentPage.scrollBy(0, this.currentPage.pageStepY(), false, true);
			}
		} else if (py >= this.visibleRows()) {
			if (px < this.scrollThumbPos()) {
				this.pointerZone = 4;
				this.currentPage.scrollBy(-this.currentPage.pageStepX(), 0, true, true);
			} else if (px < this.scrollThumbPos() + this.thumbLength()) {
				this.pointerZone = 5;
				this.pointerOffset = px - this.scrollThumbPos();
			} else {
				this.pointerZone = 6;
				this.currentPage.scrollBy(this.currentPage.pageStepX(), 0, true, true);
			}
		} else {
			this.pointerZone = 0;
			this.currentPage.pointerPressed(px, py);
		}
	}

	public final int focusX() {
		return Page.clamp(this.currentPage.cursorX(), 0, this.stage - 1);
	}

	public final void pointerRelease() {
		if (this.pointerZone == 0) {
			this.currentPage.pointerReleased();
		}
	}

	public final void pointerHold(int px, int py) {
		if (this.pointerZone == 0) {
			this.currentPage.pointerHeld();
		}
	}

	/**
	 * A thumb drag passes the thumb's new start and the track length it can move in.
	 */
	public final void pointerDrag(int px, int py) {
		px -= this.left;
		py -= this.top;
		if (this.pointerZone == 2) {
			this.currentPage.dragVertical(py - this.pointerOffset, this.visibleRows() - this.thumbSize());
		} else if (this.pointerZone == 5) {
			this.currentPage.dragHorizontal(px - this.pointerOffset, this.stage - this.thumbLength());
		} else if (this.pointerZone == 0) {
			this.currentPage.pointerDragged(px, py);
		}
	}

	public final int focusY() {
		return Page.clamp(this.currentPage.cursorY(), 0, this.visibleRows() - 1);
	}

	/**
	 * The right key is 4 when back is possible, else 23; a popup opened from the previous history
	 * entry also gets 4, and the page's own keys, when not negative, override both.
	 */
	public final void updateSoftKeys() {
		Page.leftSoftKey = 0;
		Page.rightSoftKey = this.hasEntry(-1) ? 4 : 23;
		if (this.currentPage != null) {
			if (this.currentPage.isPopup()) {
				if (Page.fitWidthDefault) {
					Page.rightSoftKey = 12;
				}
				if (this.historyIndex > 0 && ((Object[])this.exchanges.elementAt(this.historyIndex - 1))[8] == this.currentPage) {
					Page.rightSoftKey = 4;
				}
			}
			if (this.currentPage.leftKey >= 0) {
				Page.leftSoftKey = this.currentPage.leftKey;
			}
			if (this.currentPage.rightKey >= 0) {
				Page.rightSoftKey = this.currentPage.rightKey;
			}
		}
	}

	private int scrollThumbPos() {
		return this.scrollX * (this.stage - this.thumbLength()) / Math.max(Math.max(this.currentPage.getContentWidth(), this.stage) - this.stage, 1);
	}

	/**
	 * Scales the scroll across the track: visible 200, content 800, thumb 50 and scrollY 300 give
	 * 300 * 150 / 600 = 75. The max with 1 keeps the divisor above 0 when the content fits.
	 */
	private int thumbOffset() {
		return this.scrollY * (this.visibleRows() - this.thumbSize() - (!this.needsScroll() ? 1 : 0)) / Math.max(Math.max(this.currentPage.getContentHeight(), this.visibleRows()) - this.visibleRows(), 1);
	}

	/**
	 * Visible rows squared over content height, at least 5 or, with large thumbs, an eighth of the
	 * rows.
	 */
	private int thumbSize() {
		return Math.max((this.visibleRows() * this.visibleRows() - (!this.needsScroll() ? 1 : 0)) / Math.max(this.currentPage.getContentHeight(), this.visibleRows()), Page.largeThumbs ? Math.max(this.visibleRows() >> 3, 5) : 5);
	}

	/**
	 * Same rule across: stage squared over content width, at least 5.
	 */
	private int thumbLength() {
		return Math.max(this.stage * this.stage / Math.max(this.currentPage.getContentWidth(), this.stage), 5);
	}

	/**
	 * Paints the view: frame and shadow when mode is exactly 2, then scroll bars and the page,
	 * through the back buffer when there is one, else straight to the screen. Before the page
	 * reaches state 4 the area is only filled white.
	 */
	public final void paintBody(Graphics g) {
		if (this.mode == 2) {
			g.setColor(Page.frameColors[3]);
			g.drawRect(this.left, this.top, this.viewWidth - 1, this.viewHeight - 1);
			Page.fillGradient(g, this.left + 3, this.top + 2, this.viewWidth - 6, this.viewHeight - 3, Page.themeColors[6], Page.themeColors[4]);
			g.setColor(Page.themeColors[4]);
			g.drawRect(this.left + 1, this.top + 1, this.viewWidth - 3, this.viewHeight - 3);
			g.setColor(Page.themeColors[5]);
			g.drawLine(this.left + 2, this.top + 2, this.left + 2, this.top + this.viewHeight - 2);
			g.drawLine(this.left + this.viewWidth - 3, this.top + 2, this.left + this.viewWidth - 3, this.top + this.viewHeight - 2);
			if (Page.colorDisplay && !Page.noShadows) {
				int x2 = this.left + this.viewWidth;
				g.drawImage(Page.shadowCorner, x2, this.top, 0);
				int y2 = this.top + this.viewHeight;
				int y = this.top + 4;
				while (y < y2) {
					g.drawImage(Page.shadowRight, x2, y, 0);
					++y;
				}
				g.drawImage(Page.shadowBottomRight, x2, y2, 0);
				int x = this.left + 4;
				while (x < x2) {
					g.drawImage(Page.shadowBottom, x, y2, 0);
					++x;
				}
				g.drawImage(Page.shadowBottomLeft, this.left, y2, 0);
			}
		}
		if (this.currentPage != null && this.currentPage.state >= 4) {
			synchronized (this.currentPage) {
				// dx and dy are how far the page scrolled since the last paint; scrollX and
				// scrollY catch up to it.
				int dx = this.currentPage.getScrollX() - this.scrollX;
				int dy = this.currentPage.getScrollY() - this.scrollY;
				this.scrollX += dx;
				this.scrollY += dy;
				Page.setClip(g, this.left, this.top, this.viewWidth, this.viewHeight);
				int w = this.stage;
				int h = this.visibleRows();
				if (w != this.viewWidth) {
					g.setColor(Page.themeColors[16]);
					g.drawLine(this.left + w, this.top, this.left + w, this.top + h - 1);
					g.drawLine(this.left + this.viewWidth - 1, this.top, this.left + this.viewWidth - 1, this.top + this.viewHeight - 1);
					g.setColor(Page.themeColors[21]);
					g.drawLine(this.left + w + 1, this.top, this.left + w + 1, this.top + h);
					g.setColor(Page.themeColors[22]);
					g.drawLine(this.left + w + 2, this.top, this.left + w + 2, this.top + h + 1);
					g.setColor(Page.themeColors[23]);
					g.drawLine(this.left + w + 3, this.top, this.left + w + 3, this.top + h + 2);
					Page.fillRect(g, this.left + w + 4, this.top, Page.scrollBarSize - 5, h + 4, Page.themeColors[24]);
					Page.drawThumb(g, this.left + w, this.top + this.thumbOffset(), Page.scrollBarSize - 1, this.thumbSize());
				}
				if (h != this.viewHeight) {
					g.setColor(Page.themeColors[16]);
					g.drawLine(this.left, this.top + h, this.left + w, this.top + h);
					g.drawLine(this.left, this.top + this.viewHeight - 1, this.left + this.viewWidth, this.top + this.viewHeight - 1);
					g.setColor(Page.themeColors[21]);
					g.drawLine(this.left, this.top + h + 1, this.left + w + 1, this.top + h + 1);
					g.setColor(Page.themeColors[22]);
					g.drawLine(this.left, this.top + h + 2, this.left + w + 2, this.top + h + 2);
					g.setColor(Page.themeColors[23]);
					g.drawLine(this.left, this.top + h + 3, this.left + w + 3, this.top + h + 3);
					Page.fillRect(g, this.left, this.top + h + 4, this.viewWidth - 1, Page.scrollBarSize - 5, Page.themeColors[24]);
					Page.drawThumb(g, this.left + this.scrollThumbPos(), this.top + h, this.thumbLength(), Page.scrollBarSize - 1);
				}
				Page.restoreClip(g);
				Page.setClip(g, this.left, this.top, this.stage, this.visibleRows());
				if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
					if (this.buffer != null) {
						// the back buffer wraps around; only the newly exposed strip is repainted
						Graphics bg = this.buffer.getGraphics();
						// The origin moves with the scroll and stays in range: width 200, imageX
						// 150 and dx 80 give 30; imageX 30 and dx -180 give -150, then 50.
						this.imageX = (this.imageX + dx) % this.buffer.getWidth();
						if (this.imageX < 0) {
							this.imageX += this.buffer.getWidth();
						}
						this.imageY = (this.imageY + dy) % this.buffer.getHeight();
						if (this.imageY < 0) {
							this.imageY += this.buffer.getHeight();
						}
						// An incremental repaint needs scrolling on one axis only, the other
						// origin at 0 and no full repaint pending; anything else repaints
						// everything.
						if (!this.handshakeSent && (dx == 0 || dy == 0) && (dy == 0 || this.imageX == 0) && (dx == 0 || this.imageY == 0)) {
							this.currentPage.prepareScroll(this.dragOffsetX - this.scrollX, -this.scrollY);
							// The strip to repaint is the newly exposed edge, dx columns or dy
							// rows; with no scroll it is the page's dirty rectangle, and otherwise
							// the dirty rectangle is merged into the strip when it touches the
							// buffer.
							int clearX = dx > 0 ? this.buffer.getWidth() - dx : 0;
							int clearY = dy > 0 ? this.buffer.getHeight() - dy : 0;
							int clearW = dy == 0 ? Math.abs(dx) : this.buffer.getWidth();
							int clearH = dx == 0 ? Math.abs(dy) : this.buffer.getHeight();
							if (clearW == 0) {
								clearX = this.currentPage.dirtyX;
								clearY = this.currentPage.dirtyY;
								clearW = this.currentPage.dirtyW;
								clearH = this.currentPage.dirtyH;
							} else if (this.currentPage.dirtyW > 0 && this.currentPage.dirtyH > 0 && Page.intersects(this.currentPage.dirtyX, this.currentPage.dirtyY, this.currentPage.dirtyW, this.currentPage.dirtyH, 0, 0, this.buffer.getWidth(), this.buffer.getHeight())) {
								if (this.currentPage.dirtyX < clearX) {
									clearW += clearX - this.currentPage.dirtyX;
									clearX = this.currentPage.dirtyX;
								}
								clearW = Math.max(clearX + clearW, this.currentPage.dirtyX + this.currentPage.dirtyW) - clearX;
								if (this.currentPage.dirtyY < clearY) {
									clearH += clearY - this.currentPage.dirtyY;
									clearY = this.currentPage.dirtyY;
								}
								clearH = Math.max(clearY + clearH, this.currentPage.dirtyY + this.currentPage.dirtyH) - clearY;
							}
							// A strip crossing the buffer's wrap seam is not one rectangle, so it
							// forces a full repaint.
							if (clearX < this.buffer.getWidth() - this.imageX && clearX + clearW > this.buffer.getWidth() - this.imageX || clearY < this.buffer.getHeight() - this.imageY && clearY + clearH > this.buffer.getHeight() - this.imageY) {
								this.handshakeSent = true;
							} else {
								if (clearX < 0) {
									clearW += clearX;
									clearX = 0;
								}
								if (clearY < 0) {
									clearH += clearY;
									clearY = 0;
								}
								int bufferX = clearX + this.imageX;
								int bufferY = clearY + this.imageY;
								int pageX = this.imageX;
								int pageY = this.imageY;
								// A strip past the seam is drawn at the start of the buffer, with
								// the page offset moved back by one buffer size.
								if (bufferX >= this.buffer.getWidth()) {
									bufferX -= this.buffer.getWidth();
									pageX -= this.buffer.getWidth();
									clearW = Math.min(bufferX + clearW, this.imageX) - bufferX;
								}
								if (bufferY >= this.buffer.getHeight()) {
									bufferY -= this.buffer.getHeight();
									pageY -= this.buffer.getHeight();
									clearH = Math.min(bufferY + clearH, this.imageY) - bufferY;
								}
								bg.setClip(Math.max(bufferX, -this.dragOffsetX), bufferY, clearW, clearH);
								if (bg.getClipWidth() > 0 && bg.getClipHeight() > 0) {
									Page.fillRect(bg, 0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 16777215);
									this.currentPage.paintContent(bg, this.dragOffsetX + pageX - this.scrollX, pageY - this.scrollY);
								}
							}
						} else {
							this.handshakeSent = true;
						}
						// Full repaint: the origin is reset to line up with the slide offset, and
						// only the part of the buffer the new page covers is cleared and painted.
						if (this.handshakeSent) {
							this.handshakeSent = false;
							if (this.dragOffsetX > 0) {
								this.imageX = this.buffer.getWidth() - this.dragOffsetX;
							} else {
								this.imageX = -this.dragOffsetX;
							}
							this.imageY = 0;
							bg.setClip(Math.max(0, -this.dragOffsetX), 0, Math.min(this.buffer.getWidth(), this.buffer.getWidth() - this.dragOffsetX), this.buffer.getHeight());
							Page.fillRect(bg, 0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 16777215);
							this.currentPage.paintContent(bg, -this.scrollX, -this.scrollY);
						}
						// The buffer is shown in two parts around the seam: from the origin on at
						// the view's edge, then the part before the origin after it, clipped.
						if (this.imageX != 0) {
							g.drawImage(this.buffer, this.left - this.imageX, this.top, Graphics.TOP | Graphics.LEFT);
							Page.setClip(g, this.left + this.buffer.getWidth() - this.imageX, this.top, this.imageX, this.visibleRows());
							g.drawImage(this.buffer, this.left + this.buffer.getWidth() - this.imageX, this.top, Graphics.TOP | Graphics.LEFT);
							Page.restoreClip(g);
						} else {
							g.drawImage(this.buffer, this.left, this.top - this.imageY, Graphics.TOP | Graphics.LEFT);
							Page.setClip(g, this.left, this.top + this.buffer.getHeight() - this.imageY, this.stage, this.imageY);
							g.drawImage(this.buffer, this.left, this.top + this.buffer.getHeight() - this.imageY, Graphics.TOP | Graphics.LEFT);
							Page.restoreClip(g);
						}
					} else {
						// Without a back buffer there is no slide.
						this.dragOffsetX = 0;
						if (this.hasFlag(1) || this.hasFlag(4)) {
							Page.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 16777215);
						}
						if (this.hasFlag(8)) {
							if (Page.colorDisplay) {
								Page.fillTranslucent(g, this.left, this.top, this.stage, this.viewHeight, -654311424, true);
							} else {
								Page.setClip(g, this.left, this.top, this.stage, this.viewHeight);
								Page.fillRect(g, this.left, this.top + 5, this.stage, this.viewHeight - 10, 3092271);
								// Monochrome overlay: a gray box whose top and bottom 5 rows are
								// inset by 5, 3, 2, 1 and 1 pixels to round the corners.
								int d = 20;
								for (int i = 0; i < 5; ++i) {
									d = (d >> 1) + 1;
									g.drawLine(this.left + (d >> 1), this.top + i, this.left + this.stage - (d >> 1) - 1, this.top + i);
									g.drawLine(this.left + (d >> 1), this.top + this.viewHeight - i - 1, this.left + this.stage - (d >> 1) - 1, this.top + this.viewHeight - i - 1);
								}
								Page.restoreClip(g);
							}
						}
						this.currentPage.paintContent(g, this.left - this.scrollX, this.top - this.scrollY);
					}
					this.currentPage.paintFocus(g, this.left + this.dragOffsetX - this.scrollX, this.top - this.scrollY);
				}
				Page.restoreClip(g);
			}
			return;
		}
		Page.fillRect(g, this.left, this.top, this.viewWidth, this.viewHeight, 16777215);
	}

	/* SHA-256 compression of one 64-byte block. */
	private void processBlock() {
		// Expands the 16 block words to 64 and runs 64 rounds, eight per pass, rotating the
		// working registers by renaming locals instead of moving values. The result is added into
		// the state and the block words are zeroed, which finishDigest's padding relies on.
		for (int i = 16; i <= 63; ++i) {
			int x;
			int y;
			this.hashWords[i] = (((x = this.hashWords[i - 2]) >>> 17 | x << 15) ^ (x >>> 19 | x << 13) ^ x >>> 10) + this.hashWords[i - 7]
					+ (((y = this.hashWords[i - 15]) >>> 7 | y << 25) ^ (y >>> 18 | y << 14) ^ y >>> 3) + this.hashWords[i - 16];
		}
		int a = this.pointerOffset;
		int b = this.pointerZone;
		int c = this.wrapTick;
		int d = this.wrapWidth;
		int e = this.imageY;
		int f = this.timeoutMs;
		int g = this.stage;
		int h = this.viewHeight;
		int w = 0;
		// Each pass takes eight schedule words and round constants through w, so w reaches 64
		// after eight passes.
		for (int round = 0; round < 8; ++round) {
			int t1 = h + (Page.sigma1Ch(e, f, g) + Page.roundConstants[w] + this.hashWords[w++]);
			int e1 = d + t1;
			int a1 = t1 + Page.sigma0Maj(a, b, c);
			int t2 = g + (Page.sigma1Ch(e1, e, f) + Page.roundConstants[w] + this.hashWords[w++]);
			int e2 = c + t2;
			int a2 = t2 + Page.sigma0Maj(a1, a, b);
			int t3 = f + (Page.sigma1Ch(e2, e1, e) + Page.roundConstants[w] + this.hashWords[w++]);
			int e3 = b + t3;
			int a3 = t3 + Page.sigma0Maj(a2, a1, a);
			int t4 = e + (Page.sigma1Ch(e3, e2, e1) + Page.roundConstants[w] + this.hashWords[w++]);
			int e4 = a + t4;
			int a4 = t4 + Page.sigma0Maj(a3, a2, a1);
			int t5 = e1 + (Page.sigma1Ch(e4, e3, e2) + Page.roundConstants[w] + this.hashWords[w++]);
			h = a1 + t5;
			d = t5 + Page.sigma0Maj(a4, a3, a2);
			int t6 = e2 + (Page.sigma1Ch(h, e4, e3) + Page.roundConstants[w] + this.hashWords[w++]);
			g = a2 + t6;
			c = t6 + Page.sigma0Maj(d, a4, a3);
			int t7 = e3 + (Page.sigma1Ch(g, h, e4) + Page.roundConstants[w] + this.hashWords[w++]);
			f = a3 + t7;
			b = t7 + Page.sigma0Maj(c, d, a4);
			int t8 = e4 + (Page.sigma1Ch(f, g, h) + Page.roundConstants[w] + this.hashWords[w++]);
			e = a4 + t8;
			a = t8 + Page.sigma0Maj(b, c, d);
		}
		this.pointerOffset += a;
		this.pointerZone += b;
		this.wrapTick += c;
		this.wrapWidth += d;
		this.imageY += e;
		this.timeoutMs += f;
		this.stage += g;
		this.viewHeight += h;
		this.top = 0;
		for (int i = 0; i < 16; ++i) {
			this.hashWords[i] = 0;
		}
	}

	/* Inflates up to len bytes into out; returns the number of bytes produced. */
	public int inflate(byte[] out, int outOff, int len) throws IOException {
		// stage counts input bytes read during this call; readResponses adds it to the exchange's
		// received count.
		this.stage = 0;
		// Output is always one contiguous stretch of the window: at the end the write position
		// restarts at 0, and the stop imageY never passes the end. Window 32768, wrapTick 32000
		// and len 1024 stop after 768 bytes, and the next call starts at 0.
		if (this.wrapTick == this.pointerZone) {
			this.wrapTick = 0;
		}
		int space = this.pointerZone - this.wrapTick;
		int limit = len < space ? len : space;
		this.imageY = this.wrapTick + limit;
		int start = this.wrapTick;
		// pointerOffset is the block state: 0 and 3 stored, 1 and 4 fixed codes, 2 and 5 dynamic
		// codes, 6 reading a header, 7 finished. States 0, 1 and 2 equal the header's type bits,
		// set up the block and fall through to decoding; a state stopped at imageY resumes there
		// on the next call.
		inflating : while (this.imageY != this.wrapTick && this.viewWidth < this.top) {
			switch (this.pointerOffset) {
				case 0: {
					// stored block
					this.mode = 0;
					// A stored block starts on a byte boundary, so leftover bits are dropped; the
					// second 16-bit field is skipped.
					this.timeoutMs = this.readBits(16);
					this.readBits(16);
					this.pointerOffset = 3;
				}
				case 3: {
					while (this.timeoutMs > 0) {
						--this.timeoutMs;
						this.windowBuffer[this.wrapTick++] = (byte)this.readByte();
						if (this.imageY == this.wrapTick) {
							break inflating;
						}
					}
					break;
				}
				case 1: {
					// fixed Huffman codes
					int n;
					for (n = 0; n < 144; ++n) {
						this.hmacIpad[n] = 8;
					}
					for (; n < 256; ++n) {
						this.hmacIpad[n] = 9;
					}
					for (; n < 280; ++n) {
						this.hmacIpad[n] = 7;
					}
					for (; n < 288; ++n) {
						this.hmacIpad[n] = 8;
					}
					// hmacIpad is scratch for code lengths: literals 0-143 use 8 bits, 144-255 9,
					// 256-279 7, 280-287 8, and all 32 distance codes 5.
					Page.buildTree(this.hmacIpad, 288, this.literalTree);
					for (int i = 0; i < 32; ++i) {
						this.hmacIpad[i] = 5;
					}
					Page.buildTree(this.hmacIpad, 32, this.distanceTree);
					this.pointerOffset = 4;
				}
				case 4: {
					if (this.decodeBlock()) {
						break inflating;
					}
					break;
				}
				case 2: {
					// dynamic Huffman codes
					int literalCount = this.readBits(5) + 257;
					int distanceCount = this.readBits(5) + 1;
					int codeLenLen = this.readBits(4) + 4;
					// Stores the code-length code lengths in the fixed order 16, 17, 18, 0, 8, 7,
					// 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15; i 4 gives 8, i 5 gives 7, and
					// unread ones are 0.
					for (int i = 0; i < 19; ++i) {
						int index;
						if (i < 3) {
							index = i + 16;
						} else if (i == 3) {
							index = 0;
						} else if ((i & 1) == 1) {
							index = 7 - (i - 5 >>> 1);
						} else {
							index = 8 + (i - 4 >>> 1);
						}
						this.hmacIpad[index] = i < codeLenLen ? (byte)this.readBits(3) : (byte)0;
					}
					short[] tree = new short[36];
					Page.buildTree(this.hmacIpad, 19, tree);
					Page.buildTree(this.readCodeLengths(tree, literalCount), literalCount, this.literalTree);
					Page.buildTree(this.readCodeLengths(tree, distanceCount), distanceCount, this.distanceTree);
					this.pointerOffset = 5;
				}
				case 5: {
					if (!this.decodeBlock()) {
						break;
					}
					break inflating;
				}
				case 7: {
					return 0;
				}
				default: {
					break;
				}
			}
			// After a block ends, decoding stops for good when it was marked final (viewHeight
			// holds that bit); otherwise the next header's final bit and type are read.
			if (this.viewHeight == 1) {
				this.pointerOffset = 7;
				break;
			}
			this.viewHeight = this.readBits(1);
			this.pointerOffset = this.readBits(2);
		}
		// A null out discards the output, as readResponses does for data nobody reads.
		if (out != null) {
			System.arraycopy(this.windowBuffer, start, out, outOff, this.wrapTick - start);
		}
		return this.wrapTick - start;
	}

	/**
	 * Decodes count code lengths: symbols below 16 are lengths, 16 repeats the previous one 3 to 6
	 * times, 17 gives 3 to 10 zeros and 18 gives 11 to 138 zeros.
	 */
	private byte[] readCodeLengths(short[] codeLenTree, int count) throws IOException {
		byte[] codeLengths = new byte[count];
		int idx = 0;
		while (idx < count) {
			int sym;
			if ((sym = this.decodeSymbol(codeLenTree)) < 16) {
				codeLengths[idx++] = (byte)sym;
				continue;
			}
			int repeat = this.readBits(sym == 18 ? 7 : sym - 14) + 3;
			if (sym == 18) {
				repeat += 8;
			}
			byte fill;
			if (sym > 16) {
				fill = 0;
			} else {
				fill = codeLengths[idx - 1];
			}
			while (repeat-- > 0) {
				codeLengths[idx++] = fill;
			}
		}
		return codeLengths;
	}

	/**
	 * Starts in state 6 so the first call reads a block header. The shared length and distance
	 * base tables are built once, while distanceBase[0] is still 0.
	 */
	public ServerConnection(byte[] window) {
		this.pointerOffset = 6;
		this.literalTree = new short[574];
		this.distanceTree = new short[62];
		this.hmacIpad = new byte[288];
		this.windowBuffer = window;
		this.pointerZone = window.length;
		if (Page.distanceBase[0] == 0) {
			Page.distanceBase[0] = 1;
			Page.distanceBase[1] = 2;
			for (int i = 1; i < 29; ++i) {
				// Distance bases grow by powers of two per pair: i = 1 gives 1+1+1 = 3, i = 4
				// gives 4+2+1 = 7. Length bases step by 1 for the first eight codes, then by 2, 4,
				// 8 and 16 per group of four, with 258 last.
				Page.distanceBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
			}
			int n = 3;
			for (int i2 = 0; i2 < 28; ++i2) {
				Page.lengthBase[i2] = n;
				n += i2 < 8 ? 1 : 1 << (i2 - 4 >> 2);
			}
			Page.lengthBase[28] = 258;
		}
	}

	public static void notifyWaiters(Object o) {
		synchronized (o) {
			o.notifyAll();
		}
	}

	/**
	 * Waits up to time ms on o's monitor; the wait can end by timeout or any notify, so callers
	 * recheck their state.
	 */
	public static void waitOn(Object o, int time) {
		synchronized (o) {
			try {
				o.wait(time);
			}
			catch (InterruptedException e) {
				// woken early; callers check their own state
			}
		}
	}

	/**
	 * When the current frame is used up, reads frames on this thread until the next compressed one
	 * arrives.
	 */
	private int readByte() throws IOException {
		while (this.viewWidth >= this.top) {
			this.parentScreen.readResponses(true);
		}
		++this.stage;
		return this.scratch[this.viewWidth++] & 0xFF;
	}

	/**
	 * Walks the tree one bit at a time, low bit first: a nonnegative entry is the index of the
	 * next pair, a negative one ends the walk with the symbol in its low 12 bits.
	 */
	private int decodeSymbol(short[] tree) throws IOException {
		short current = 0;
		while (current >= 0) {
			if (this.mode == 0) {
				this.left = this.readByte();
				this.mode = 8;
			}
			current = tree[current + (this.left & 1)];
			this.left >>>= 1;
			--this.mode;
		}
		return current & 0xFFF;
	}

	/**
	 * Reads length bits with the first one in bit 0, sharing the bit buffer with decodeSymbol.
	 */
	private int readBits(int length) throws IOException {
		int bits = 0;
		for (int i = 0; i < length; ++i) {
			if (this.mode == 0) {
				this.left = this.readByte();
				this.mode = 8;
			}
			bits |= (this.left & 1) << i;
			this.left >>>= 1;
			--this.mode;
		}
		return bits;
	}

	/* RC4 keyed with 32 bytes. */
	private ServerConnection(byte[] key, int offset, int flags) {
		this.windowBuffer = new byte[256];
		for (int i = 0; i < 256; ++i) {
			this.windowBuffer[i] = (byte)i;
		}
		int keyIndex = 0;
		int j = 0;
		for (int i = 0; i < 256; ++i) {
			// The 32 key bytes repeat over the 256 steps; adding signed bytes gives the right
			// index because only the low 8 bits of the sum are kept.
			j = key[keyIndex] + this.windowBuffer[i] + j & 0xFF;
			byte swap = this.windowBuffer[i];
			this.windowBuffer[i] = this.windowBuffer[j];
			this.windowBuffer[j] = swap;
			keyIndex = (keyIndex + 1) % 32;
		}
	}

	/**
	 * Encrypts and decrypts alike by XOR with the keystream; pointerOffset and pointerZone are the
	 * two indexes and carry over between calls.
	 */
	private void crypt(byte[] data, int offset, int len) {
		for (int n = 0; n < len; ++n) {
			this.pointerOffset = this.pointerOffset + 1 & 0xFF;
			this.pointerZone = this.windowBuffer[this.pointerOffset] + this.pointerZone & 0xFF;
			byte swap = this.windowBuffer[this.pointerOffset];
			this.windowBuffer[this.pointerOffset] = this.windowBuffer[this.pointerZone];
			this.windowBuffer[this.pointerZone] = swap;
			data[offset + n] = (byte)(data[offset + n] ^ this.windowBuffer[this.windowBuffer[this.pointerOffset] + this.windowBuffer[this.pointerZone] & 0xFF]);
		}
	}

	/**
	 * Returns true when output reached imageY mid-block, false at end-of-block symbol 256. A match
	 * cut short by the stop is finished first on the next call.
	 */
	private boolean decodeBlock() throws IOException {
		if (this.timeoutMs > 0 && this.copyMatch()) {
			return true;
		}
		int symbol;
		while ((symbol = this.decodeSymbol(this.literalTree)) != 256) {
			if (symbol > 256) {
				int code = symbol - 257;
				this.timeoutMs = Page.lengthBase[code];
				// Length codes 8 to 27 add (code >> 2) - 1 extra bits: symbol 265, code 8, gives
				// 11 plus 1 bit, so 11 or 12.
				if (code > 7 && code != 28) {
					this.timeoutMs += this.readBits((code >> 2) - 1);
				}
				int distCode = this.decodeSymbol(this.distanceTree);
				int dist = Page.distanceBase[distCode];
				// Distance codes above 3 add (distCode >> 1) - 1 extra bits: code 4 gives 5 or 6.
				if (distCode > 3) {
					dist += this.readBits((distCode >> 1) - 1);
				}
				// The source position wraps back over the circular window.
				this.wrapWidth = this.wrapTick - dist;
				if (this.wrapWidth < 0) {
					this.wrapWidth = this.pointerZone + this.wrapWidth;
				}
				if (this.copyMatch()) {
					return true;
				}
			} else {
				this.windowBuffer[this.wrapTick++] = (byte)symbol;
			}
			if (this.imageY == this.wrapTick) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies one byte at a time, so a distance shorter than the length repeats recent output;
	 * distance 1 repeats the last byte. timeoutMs keeps what is left when the stop is reached.
	 */
	private boolean copyMatch() {
		while (this.timeoutMs-- > 0) {
			this.windowBuffer[this.wrapTick++] = this.windowBuffer[this.wrapWidth++];
			if (this.wrapWidth == this.pointerZone) {
				this.wrapWidth = 0;
			}
			if (this.imageY == this.wrapTick) {
				return true;
			}
		}
		return false;
	}

	/* SHA-256 digest. */
	public ServerConnection(int window, int length, int x1, int x2, int x3) {
		this.windowBuffer = new byte[4];
		this.hashWords = new int[64];
		this.resetHash();
	}

	/**
	 * Buffers one byte; every fourth completes a big-endian word of the block.
	 */
	private void pushByte(int value) {
		this.windowBuffer[this.viewWidth++] = (byte)value;
		if (this.viewWidth == this.windowBuffer.length) {
			this.processWord(this.windowBuffer, 0);
			this.viewWidth = 0;
		}
		++this.left;
	}

	public void updateInt(int value) {
		this.pushByte((byte)(value >>> 24));
		this.pushByte((byte)(value >>> 16));
		this.pushByte((byte)(value >>> 8));
		this.pushByte((byte)value);
	}

	/**
	 * Feeds bytes until word aligned, then passes whole words straight from the input, then
	 * buffers the rest.
	 */
	public void update(byte[] in, int off, int len) {
		for (; this.viewWidth != 0 && len > 0; --len) {
			this.pushByte(in[off]);
			++off;
		}
		while (len > this.windowBuffer.length) {
			this.processWord(in, off);
			off += this.windowBuffer.length;
			len -= this.windowBuffer.length;
			this.left += this.windowBuffer.length;
		}
		for (; len > 0; --len) {
			this.pushByte(in[off]);
			++off;
		}
	}

	private void processWord(byte[] in, int off) {
		this.hashWords[this.top++] = (in[off] & 0xFF) << 24 | (in[off + 1] & 0xFF) << 16 | (in[off + 2] & 0xFF) << 8 | in[off + 3] & 0xFF;
		if (this.top == 16) {
			this.processBlock();
		}
	}

	/**
	 * Pads and writes the 32-byte digest into out. The bit length is taken before the 0x80 marker,
	 * and only its low 32 bits go in word 15, with word 14 zero; if 15 words are in use, one more
	 * block is processed first. For 3 input bytes, the marker completes word 0 and word 15 holds
	 * 24.
	 */
	public void finishDigest(byte[] out) {
		int bitLen = this.left << 3;
		this.pushByte(-128);
		while (this.viewWidth != 0) {
			this.pushByte(0);
		}
		if (this.top > 14) {
			this.processBlock();
		}
		this.hashWords[15] = bitLen;
		this.processBlock();
		Page.putInt(this.pointerOffset, out, 0);
		Page.putInt(this.pointerZone, out, 4);
		Page.putInt(this.wrapTick, out, 8);
		Page.putInt(this.wrapWidth, out, 12);
		Page.putInt(this.imageY, out, 16);
		Page.putInt(this.timeoutMs, out, 20);
		Page.putInt(this.stage, out, 24);
		Page.putInt(this.viewHeight, out, 28);
		// Resets, so the next update starts a new message.
		this.resetHash();
	}
}
