import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * One loaded document, and the program's shared state, settings, lists and helpers.
 */
public final class Page
implements Runnable {
	// settings
	public static boolean fullscreen;
	public static boolean imagesEnabled = true;
	public static boolean fitWidthDefault = true;
	public static boolean autoRefresh;
	public static boolean syncEnabled;
	public static boolean forceHttp;
	public static boolean noTimeouts;
	public static boolean menuOnRight;
	public static boolean softKeysOverlay;
	public static boolean largeThumbs;
	public static boolean noShadows;
	public static boolean fastSwitch;
	public static boolean cancelMode;
	public static boolean serverRendering = true;
	private static final String[] SETTING_NAMES = {"Full screen", "Images", "Fit to width", "Auto refresh", "Sync", "Use HTTP", "No timeouts",
			"Menu on the right", "Soft keys over the page", "Large scroll thumbs", "No shadows", "Fast page switch", "Select activates", "Server rendering"};

	// lists: entries are Object[9], see newEntry
	public static Vector bookmarks = new Vector();
	public static Vector speedDials = new Vector();
	public static Vector searchEngines = new Vector();
	public static Vector history = new Vector();
	public static Vector cache = new Vector();
	public static Vector chooserList;
	public static Object[] pendingEntry = Page.newEntry();
	public static Object[] lastVisited;
	public static int selectedSlot;
	public static int searchIndex;
	public static int editIndex = -1;
	public static boolean dialogOpen;
	public static boolean confirmPending;

	// protocol and keys
	public static String[] serverUrls = Page.split(Page.getProperty("servers"));
	public static int activeServer;
	public static int transportMode;
	public static byte[] secret = new byte[32];
	public static byte[] clientId = new byte[8];
	public static byte[] serverToken = new byte[0];
	public static int[] serverKey;
	public static int[] serverKeySignature;
	public static long keyTimestamp;
	public static byte[] encryptedSecret;
	public static int keyCounter;
	public static boolean keysReceived;
	public static byte[] sessionCookie;
	public static ServerConnection pendingInflater;
	public static ServerConnection sharedConnection;
	public static Object[] lastHeaders = new Object[60];
	public static int[] lastCounters = new int[60];
	public static ServerConnection sessionHash = new ServerConnection(0, 0, 0, 0, 0);
	public static ServerConnection random = new ServerConnection(0);
	public static int sessionCounter;
	public static int pendingRequests;
	public static int protocolVersion = 160;
	public static String clientVersion = "1.0";
	public static String screenInfo;
	public static long bytesTotal;
	public static long bytesSession;
	public static boolean settingsChanged;
	public static boolean warmUp;

	// sync
	public static Task pendingSync;
	public static boolean syncDone;
	public static boolean syncForced;
	public static int syncFlags = 3;
	public static String syncUser = "";
	public static String syncPassword = "";
	public static String syncToken = "";
	public static int userId;
	public static int syncedUserId;
	public static int accountId;
	private static Random rnd = new Random();

	// codecs
	public static final int[] roundConstants = {0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
			0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174, 0xe49b69c1, 0xefbe4786, 0x0fc19dc6,
			0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da, 0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147,
			0x06ca6351, 0x14292967, 0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85, 0xa2bfe8a1,
			0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070, 0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5,
			0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3, 0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7,
			0xc67178f2};
	public static int[] lengthBase = new int[29];
	public static int[] distanceBase = new int[30];

	// drawing
	public static int[] themeColors = {0x000000, 0x0000c0, 0xffffff, 0xdde4f0, 0x9aa8c8, 0x5a6a90, 0xf4f6fb, 0x6070a0, 0, 0, 0, 0, 0, 0, 0, 0,
			0x8090b0, 0, 0, 0, 0, 0xe8ecf4, 0xd8dce8, 0xc8d0e0, 0xf0f0f0};
	public static int[] frameColors = {0, 0, 0, 0x404a60};
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int topBarHeight = 15;
	public static int softKeyBarHeight = 18;
	public static int scrollBarSize = 9;
	public static boolean colorDisplay = true;
	public static boolean animating;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static int[] rgbBuffer;
	public static byte[] fontWidths;
	public static byte[] altFontWidths;
	public static Image shadowCorner;
	public static Image shadowRight;
	public static Image shadowBottomRight;
	public static Image shadowBottom;
	public static Image shadowBottomLeft;
	private static Vector clips = new Vector();

	// the document
	public ServerConnection owner;
	public Object[] entry;
	public String url;
	public String title;
	public String body;
	public byte[] pageInfo;
	public Hashtable params = new Hashtable();
	public int state;
	public String requestMethod;
	public Object[] selectedLink;
	public boolean temporary;
	public boolean isChooser;
	public boolean noCache;
	public boolean rotate;
	public boolean fitWidthAllowed;
	public boolean hidden;
	public int leftKey = -1;
	public int rightKey = -1;
	public int contentWidth;
	public int contentHeight;
	public int dirtyX;
	public int dirtyY;
	public int dirtyW;
	public int dirtyH;
	private Vector elements = new Vector();
	private Vector lines = new Vector();
	private Exchange exchange;
	private boolean aborted;
	private boolean fitWidth;
	private int focus = -1;
	private int scrollX;
	private int scrollY;
	private int fling;
	private int pressX;
	private int pressY;
	private boolean dragged;
	private int[] dirty;

	public Page(ServerConnection owner) {
		this.owner = owner;
	}

	// ---- settings and storage

	private static boolean[] settings() {
		return new boolean[] {fullscreen, imagesEnabled, fitWidthDefault, autoRefresh, syncEnabled, forceHttp, noTimeouts, menuOnRight,
				softKeysOverlay, largeThumbs, noShadows, fastSwitch, cancelMode, serverRendering};
	}

	private static void setSettings(boolean[] v) {
		fullscreen = v[0];
		imagesEnabled = v[1];
		fitWidthDefault = v[2];
		autoRefresh = v[3];
		syncEnabled = v[4];
		forceHttp = v[5];
		noTimeouts = v[6];
		menuOnRight = v[7];
		softKeysOverlay = v[8];
		largeThumbs = v[9];
		noShadows = v[10];
		fastSwitch = v[11];
		cancelMode = v[12];
		serverRendering = v[13];
	}

	public static void saveState() {
		try {
			ByteBuffer buf = new ByteBuffer();
			DataOutputStream out = new DataOutputStream(buf);
			boolean[] v = Page.settings();
			for (int i = 0; i < v.length; ++i) {
				out.writeBoolean(v[i]);
			}
			out.writeInt(activeServer);
			out.writeInt(transportMode);
			out.writeLong(bytesTotal);
			out.write(secret);
			out.write(clientId);
			Page.writeBytes(out, serverToken);
			Page.writeBytes(out, serverKey == null ? null : Page.intsToBytes(serverKey));
			Page.writeBytes(out, serverKeySignature == null ? null : Page.intsToBytes(serverKeySignature));
			out.writeLong(keyTimestamp);
			out.writeUTF(syncUser);
			out.writeUTF(syncPassword);
			out.writeUTF(syncToken);
			out.writeInt(userId);
			out.writeInt(searchIndex);
			ServerConnection.saveRecords("s1", buf.toByteArray(), null);
		}
		catch (IOException e) {
			// not saved
		}
	}

	public static void loadState() {
		Page.loadList(bookmarks, "b1");
		Page.loadList(speedDials, "d1");
		Page.loadList(searchEngines, "e1");
		Page.loadList(history, "h1");
		while (speedDials.size() < 9) {
			Object[] e = Page.newEntry();
			e[0] = "www.";
			speedDials.addElement(e);
		}
		if (searchEngines.size() == 0) {
			Page.addEngine("Stand-in long page", "http://stand.in/long.html?q=%s");
			Page.addEngine("Stand-in form", "http://stand.in/form.html?q=%s");
		}
		AppController.probing = true;
		Vector all = ServerConnection.loadRecords("s1");
		if (all.size() == 0) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])all.elementAt(0)));
			boolean[] v = Page.settings();
			for (int i = 0; i < v.length; ++i) {
				v[i] = in.readBoolean();
			}
			Page.setSettings(v);
			activeServer = in.readInt();
			transportMode = in.readInt();
			bytesTotal = in.readLong();
			in.readFully(secret);
			in.readFully(clientId);
			byte[] token = Page.readBytes(in);
			serverToken = token == null ? serverToken : token;
			byte[] key = Page.readBytes(in);
			serverKey = key == null ? null : Page.toInts(key, 0, key.length);
			key = Page.readBytes(in);
			serverKeySignature = key == null ? null : Page.toInts(key, 0, key.length);
			keyTimestamp = in.readLong();
			syncUser = in.readUTF();
			syncPassword = in.readUTF();
			syncToken = in.readUTF();
			userId = in.readInt();
			searchIndex = in.readInt();
			AppController.probing = serverKey == null || activeServer >= serverUrls.length || transportMode == 0;
			warmUp = transportMode == 2;
		}
		catch (IOException e) {
			// a damaged state starts afresh
		}
	}

	private static void addEngine(String name, String template) {
		Object[] e = Page.newEntry();
		e[0] = name;
		e[1] = template;
		searchEngines.addElement(e);
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeShort(b == null ? -1 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readShort();
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private static String storeName(Vector list) {
		return list == bookmarks ? "b1" : list == speedDials ? "d1" : list == searchEngines ? "e1" : "h1";
	}

	/* Saves a list in its own record store, one record an entry. */
	public static void saveList(Vector list, boolean changed) {
		Vector records = new Vector();
		try {
			for (int i = 0; i < list.size(); ++i) {
				Object[] e = (Object[])list.elementAt(i);
				ByteBuffer buf = new ByteBuffer();
				DataOutputStream out = new DataOutputStream(buf);
				out.writeUTF(String.valueOf(e[0]));
				out.writeUTF(e[1] == null ? "" : (String)e[1]);
				Page.writeBytes(out, e[2] instanceof byte[] ? (byte[])e[2] : null);
				out.writeUTF(e[3] == null ? "" : (String)e[3]);
				out.writeInt(Page.intAt(e, 5));
				out.writeInt(Page.intAt(e, 6));
				Page.writeBytes(out, e[7] instanceof byte[] ? (byte[])e[7] : null);
				Page.writeBytes(out, e[8] instanceof byte[] ? (byte[])e[8] : null);
				records.addElement(buf.toByteArray());
			}
		}
		catch (IOException e) {
			return;
		}
		ServerConnection.saveRecords(Page.storeName(list), null, records);
		if (changed) {
			Page.saveState();
		}
	}

	private static void loadList(Vector list, String name) {
		Vector all = ServerConnection.loadRecords(name);
		list.removeAllElements();
		try {
			for (int i = 0; i < all.size(); ++i) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])all.elementAt(i)));
				Object[] e = Page.newEntry();
				e[0] = in.readUTF();
				e[1] = in.readUTF();
				e[2] = Page.readBytes(in);
				e[3] = in.readUTF();
				if (((String)e[3]).length() == 0) {
					e[3] = null;
				}
				e[5] = new Integer(in.readInt());
				e[6] = new Integer(in.readInt());
				e[7] = Page.readBytes(in);
				e[8] = Page.readBytes(in);
				list.addElement(e);
			}
		}
		catch (IOException e) {
			// the rest of the list is lost
		}
	}

	// ---- lists

	public static Object[] newEntry() {
		Object[] e = new Object[9];
		e[0] = "";
		e[1] = "";
		e[5] = new Integer(97);
		e[6] = new Integer(0);
		return e;
	}

	public static Object[] entryAt(Vector list, int index) {
		return (Object[])list.elementAt(index);
	}

	public static int intAt(Object[] e, int index) {
		return e[index] instanceof Integer ? ((Integer)e[index]).intValue() : 0;
	}

	public static boolean isEmptyEntry(Object[] e) {
		return ((String)e[1]).length() == 0 && (((String)e[0]).length() == 0 || "www.".equals(e[0]));
	}

	public static void moveEntry(Vector list, int from, int to) {
		if (from < 0 || to < 0 || from >= list.size() || to >= list.size()) {
			return;
		}
		Object e = list.elementAt(from);
		list.setElementAt(list.elementAt(to), from);
		list.setElementAt(e, to);
		Page.saveList(list, false);
	}

	/* Gives every bookmark the ids that the sync data carries. */
	public static void prepareSync(Vector list) {
		for (int i = 0; i < list.size(); ++i) {
			Object[] e = (Object[])list.elementAt(i);
			if (!(e[7] instanceof byte[])) {
				byte[] id = new byte[16];
				for (int j = 0; j < 16; ++j) {
					id[j] = (byte)rnd.nextInt();
				}
				e[7] = id;
			}
			if (!(e[8] instanceof byte[])) {
				e[8] = new byte[16];
			}
		}
	}

	/* Reads the account and its entries that the server pushes on a channel of its own. */
	public static void readSync(DataInputStream in) throws IOException {
		int user = in.readInt();
		String token = in.readUTF();
		Vector marks = new Vector();
		for (int n = in.readUnsignedShort(); n > 0; --n) {
			Object[] e = Page.newEntry();
			int slot = in.read();
			e[5] = new Integer(in.read());
			int fields = in.read();
			if (slot == 0) {
				in.readFully((byte[])(e[7] = new byte[16]));
			}
			if ((fields & 2) != 0) {
				in.readFully((byte[])(e[8] = new byte[16]));
			}
			e[0] = in.readUTF();
			e[1] = in.readUTF();
			byte[] icon = new byte[in.readUnsignedShort()];
			in.readFully(icon);
			e[2] = icon;
			if (slot == 0) {
				marks.addElement(e);
			} else if (slot <= speedDials.size()) {
				speedDials.setElementAt(e, slot - 1);
			}
		}
		userId = user;
		syncedUserId = user;
		syncToken = token;
		bookmarks.removeAllElements();
		for (int i = 0; i < marks.size(); ++i) {
			bookmarks.addElement(marks.elementAt(i));
		}
		Page.saveList(bookmarks, false);
		Page.saveList(speedDials, true);
		AppController.ui.repaint();
	}

	public static Page findCached(Object[] entry) {
		if (entry.length > 8 && entry[8] instanceof Page && cache.contains(entry[8])) {
			return (Page)entry[8];
		}
		String url = Page.stripFragment((String)entry[0]);
		for (int i = 0; i < cache.size(); ++i) {
			Page p = (Page)cache.elementAt(i);
			if (url.equals(Page.stripFragment(p.url)) && (entry[3] == null ? p.body == null : entry[3].equals(p.body))) {
				return p;
			}
		}
		return null;
	}

	private static String stripFragment(String url) {
		int i = url.indexOf('#');
		return i < 0 ? url : url.substring(0, i);
	}

	public static void onPageLoaded() {
		if (!dialogOpen && lastVisited != null) {
			System.arraycopy(lastVisited, 0, pendingEntry, 0, 3);
		}
		Page.saveList(history, false);
	}

	public static void updateTitle() {
		AppController.ui.repaint();
	}

	public static void updateScreenInfo(boolean force) {
		if (force || screenInfo == null) {
			screenInfo = screenWidth + "x" + screenHeight;
		}
	}

	// ---- protocol

	public static String getProperty(String name) {
		return AppController.instance == null ? null : AppController.instance.getAppProperty(name);
	}

	public static String currentServerUrl() {
		return serverUrls[activeServer];
	}

	public static String getInfo(int kind) {
		if (kind == 0) {
			return String.valueOf(System.getProperty("microedition.platform"));
		}
		if (kind == 1) {
			return String.valueOf(System.getProperty("microedition.locale"));
		}
		return clientVersion + "/" + protocolVersion;
	}

	public static boolean keysInvalid() {
		return serverKey == null || keyTimestamp < System.currentTimeMillis();
	}

	/* Feeds the time and the counters into the hash behind the session generators. */
	public static void seedHash(int counter) {
		sessionHash.updateInt(counter);
		sessionHash.updateInt((int)System.currentTimeMillis());
		sessionHash.updateInt((int)Runtime.getRuntime().freeMemory());
		sessionHash.updateInt((int)bytesTotal);
	}

	/* x^65537 mod n, big-endian int arrays of n's length. */
	public static int[] rsaApply(int[] x, int[] n) {
		int[] r = x;
		for (int i = 0; i < 16; ++i) {
			r = Page.mulMod(r, r, n);
		}
		return Page.mulMod(r, x, n);
	}

	private static int[] mulMod(int[] a, int[] b, int[] n) {
		int[] r = new int[n.length + 1];
		for (int i = 0; i < n.length << 5; ++i) {
			Page.addMod(r, r, 1, n);
			if (a[i >> 5] << (i & 31) < 0) {
				Page.addMod(r, b, 0, n);
			}
		}
		int[] out = new int[n.length];
		System.arraycopy(r, 1, out, 0, n.length);
		return out;
	}

	/* r += b (b read from offset off), then r -= n when r >= n; r has one more, leading, word. */
	private static void addMod(int[] r, int[] b, int off, int[] n) {
		long c = 0;
		for (int j = n.length - 1; j >= 0; --j) {
			c += (r[j + 1] & 0xFFFFFFFFL) + (b[j + off] & 0xFFFFFFFFL);
			r[j + 1] = (int)c;
			c >>>= 32;
		}
		r[0] += (int)c;
		if (r[0] == 0) {
			for (int j = 0; j < n.length; ++j) {
				if (r[j + 1] != n[j]) {
					if ((r[j + 1] ^ 0x80000000) < (n[j] ^ 0x80000000)) {
						return;
					}
					break;
				}
			}
		}
		c = 0;
		for (int j = n.length - 1; j >= 0; --j) {
			c += (r[j + 1] & 0xFFFFFFFFL) - (n[j] & 0xFFFFFFFFL);
			r[j + 1] = (int)c;
			c >>= 32;
		}
		r[0] += (int)c;
	}

	public static int sigma1Ch(int e, int f, int g) {
		return ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + (e & f ^ ~e & g);
	}

	public static int sigma0Maj(int a, int b, int c) {
		return ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + (a & b ^ a & c ^ b & c);
	}

	/* Builds the canonical Huffman tree for the code lengths: pairs of children, leaves negative. */
	public static void buildTree(byte[] lengths, int count, short[] tree) {
		int[] start = new int[17];
		int code = 0;
		for (int len = 1; len < 17; ++len) {
			code = code + (len > 1 ? Page.countOf(lengths, count, len - 1) : 0) << 1;
			start[len] = code;
		}
		for (int i = 0; i < tree.length; ++i) {
			tree[i] = 0;
		}
		int free = 2;
		for (int sym = 0; sym < count; ++sym) {
			int len = lengths[sym];
			if (len == 0) {
				continue;
			}
			int c = start[len]++;
			int p = 0;
			for (int bit = len - 1; bit > 0; --bit) {
				int k = p + (c >> bit & 1);
				if (tree[k] == 0) {
					tree[k] = (short)free;
					free += 2;
				}
				p = tree[k];
			}
			tree[p + (c & 1)] = (short)(-32768 | sym);
		}
	}

	private static int countOf(byte[] lengths, int count, int len) {
		int n = 0;
		for (int i = 0; i < count; ++i) {
			if (lengths[i] == len) {
				++n;
			}
		}
		return n;
	}

	// ---- bytes and text

	public static byte[] hexToBytes(String hex) {
		byte[] b = new byte[hex.length() >> 1];
		for (int i = 0; i < b.length; ++i) {
			b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static int[] toInts(byte[] b, int off, int len) {
		int[] r = new int[len >> 2];
		for (int i = 0; i < r.length; ++i) {
			r[i] = Page.readInt(b, off + 4 * i);
		}
		return r;
	}

	public static byte[] intsToBytes(int[] v) {
		byte[] b = new byte[v.length << 2];
		for (int i = 0; i < v.length; ++i) {
			Page.putInt(v[i], b, 4 * i);
		}
		return b;
	}

	public static void putInt(int v, byte[] b, int off) {
		b[off] = (byte)(v >> 24);
		b[off + 1] = (byte)(v >> 16);
		b[off + 2] = (byte)(v >> 8);
		b[off + 3] = (byte)v;
	}

	public static void putShort(int v, byte[] b, int off) {
		b[off] = (byte)(v >> 8);
		b[off + 1] = (byte)v;
	}

	public static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	public static int readShort(byte[] b, int off) {
		return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
	}

	public static String readUtf(byte[] b, int off) {
		try {
			return new DataInputStream(new ByteArrayInputStream(b, off, b.length - off)).readUTF();
		}
		catch (IOException e) {
			return "";
		}
	}

	public static int utfLength(String s) {
		int n = 0;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			n += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
		}
		return n;
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; ++i) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	public static String urlEncode(String s) {
		StringBuffer out = new StringBuffer();
		try {
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; ++i) {
				int c = b[i] & 0xFF;
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
					out.append((char)c);
				} else {
					out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		}
		catch (IOException e) {
			// UTF-8 is always there
		}
		return out.toString();
	}

	private static String urlDecode(String s) {
		ByteBuffer out = new ByteBuffer();
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c == '+' ? ' ' : c);
			}
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (IOException e) {
			return s;
		}
	}

	/* The decoded value of a parameter of an url-encoded body or query, or null. */
	public static String getParam(String body, String name) {
		if (body == null) {
			return null;
		}
		body = "&" + body.substring(body.indexOf('?') + 1) + "&";
		int i = body.indexOf("&" + name + "=");
		if (i < 0) {
			return null;
		}
		i += name.length() + 2;
		return Page.urlDecode(body.substring(i, body.indexOf('&', i)));
	}

	public static boolean hasPrefix(String uri, String prefix) {
		return uri != null && uri.startsWith(prefix);
	}

	public static String stripPrefix(String uri) {
		return uri.substring(uri.indexOf(':') + 1);
	}

	public static int parseIndex(String uri) {
		return Integer.parseInt(Page.stripPrefix(uri));
	}

	public static String uriFor(int command) {
		return "cmd:" + command;
	}

	public static int commandOf(String uri) {
		if (!Page.hasPrefix(uri, "cmd:")) {
			return -1;
		}
		int n = 0;
		for (int i = 4; i < uri.length() && uri.charAt(i) >= '0' && uri.charAt(i) <= '9'; ++i) {
			n = n * 10 + uri.charAt(i) - '0';
		}
		return n;
	}

	private static String[] split(String s) {
		Vector parts = new Vector();
		s = (s == null ? "" : s) + " ";
		for (int from = 0, to; (to = s.indexOf(' ', from)) >= 0; from = to + 1) {
			if (to > from) {
				parts.addElement(s.substring(from, to));
			}
		}
		String[] r = new String[parts.size()];
		parts.copyInto(r);
		return r;
	}

	public static int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
	}

	/* Moves value from start towards target in 250 ms from the given time, slowing down. */
	public static int ease(int value, int target, int start, int startTime) {
		int t = (int)System.currentTimeMillis() - startTime;
		if (t >= 250 || value == target) {
			return target;
		}
		int left = 250 - t;
		return target + (int)((long)(start - target) * left * left / 62500);
	}

	// ---- resources and drawing

	public static DataInputStream openResource(int n) throws IOException {
		InputStream in = "".getClass().getResourceAsStream("/" + n);
		if (in == null) {
			throw new IOException("/" + n);
		}
		return new DataInputStream(in);
	}

	public static Image loadImageResource(int n) {
		return ServerConnection.loadImage("/" + n + ".png");
	}

	/* 0 for space and characters without a glyph, else the glyph's number. */
	public static int glyphIndex(int ch) {
		return ch > 32 && ch <= 256 ? ch - 32 : 0;
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		clips.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
		g.clipRect(x, y, w, h);
	}

	public static void restoreClip(Graphics g) {
		int[] c = (int[])clips.lastElement();
		clips.removeElementAt(clips.size() - 1);
		g.setClip(c[0], c[1], c[2], c[3]);
	}

	public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
		for (int i = 0; i < h; ++i) {
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = top >> shift & 0xFF;
				color |= a + ((bottom >> shift & 0xFF) - a) * i / Math.max(h - 1, 1) << shift;
			}
			g.setColor(color);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb, boolean rounded) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; ++i) {
			row[i] = argb;
		}
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int i = rounded ? 1 : 0; i < h - (rounded ? 1 : 0); ++i) {
			g.drawImage(line, x, y + i, Graphics.TOP | Graphics.LEFT);
		}
		if (rounded) {
			g.drawRegion(line, 0, 0, w - 2, 1, Sprite.TRANS_NONE, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(line, 0, 0, w - 2, 1, Sprite.TRANS_NONE, x + 1, y + h - 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawThumb(Graphics g, int x, int y, int w, int h) {
		Page.fillRect(g, x + 1, y + 1, w - 1, h - 1, themeColors[4]);
		g.setColor(themeColors[5]);
		g.drawRect(x, y, w, h);
	}

	public static void makeShadows() {
		shadowCorner = Page.shadow(4, 4);
		shadowRight = Page.shadow(4, 1);
		shadowBottomRight = Page.shadow(4, 4);
		shadowBottom = Page.shadow(1, 4);
		shadowBottomLeft = Page.shadow(4, 4);
	}

	private static Image shadow(int w, int h) {
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; ++i) {
			argb[i] = 0x40000000;
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	// ---- the document: entry, loading and parsing

	public final void setEntry(Object[] entry) {
		this.entry = entry;
		this.url = (String)entry[0];
		this.title = entry[1] != null ? (String)entry[1] : this.title;
		this.body = (String)entry[3];
		this.hidden = this.isInternal() || Page.hasPrefix(this.url, "server:") || Page.hasPrefix(this.url, "myopera:");
		if (entry.length > 7 && entry[7] instanceof int[]) {
			int[] pos = (int[])entry[7];
			this.scrollX = pos[2];
			this.scrollY = pos[3];
			this.focus = pos[4];
		}
	}

	/* A fresh history entry for this page: url, title, info, body, the position int[6] and the page. */
	public final Object[] getHistoryEntry() {
		int[] r = this.rect(this.focus);
		return new Object[] {this.url, this.title, this.pageInfo, this.body, null, null, null,
				new int[] {r[0], r[1], this.scrollX, this.scrollY, this.focus, this.fitWidth ? 1 : 0}, this};
	}

	public final boolean isInternal() {
		return Page.commandOf(this.url) >= 0;
	}

	public final boolean isPopup() {
		return this.temporary;
	}

	public final void load(String method, boolean reload) {
		this.requestMethod = method;
		if (reload && this.body != null && !this.isInternal()) {
			confirmPending = true;
			this.owner.navigate("dialog:" + Page.uriFor(126), null, null);
			return;
		}
		AppController.start(this);
	}

	public final void abort() {
		this.aborted = true;
		if (this.exchange != null) {
			this.exchange.close();
		}
	}

	private void setState(int state) {
		this.state = state;
		this.owner.pageStateChanged(this);
	}

	public final void run() {
		this.title = null;
		this.setState(1);
		String error = null;
		try {
			if (this.isInternal()) {
				this.parse(new DataInputStream(new ByteArrayInputStream(this.build())));
			} else {
				Object[] headers = new Object[60];
				int[] counters = new int[60];
				for (int attempt = 0; ; ++attempt) {
					headers[53] = Page.stripFragment(this.url);
					headers[38] = this.body;
					headers[20] = this.requestMethod;
					counters[21] = (serverRendering ? 1 : 0) | (this.rotate ? 2 : 0);
					Exchange ex = this.exchange = ServerConnection.request(headers, counters);
					if (ex == null) {
						error = AppController.getText(88);
						break;
					}
					this.setState(2);
					try {
						this.parse(new DataInputStream(ex));
					}
					catch (IOException e) {
						this.title = null;
					}
					error = ex.closed ? null : ex.connection.errorText != null ? ex.connection.errorText : AppController.getText(88);
					if (this.aborted || ex.closed || attempt > 3 || (ex.error & 14) == 0 && !AppController.probing) {
						ex.close();
						ex.connection.finishSession();
						break;
					}
				}
				if ("myopera:logout".equals(this.url)) {
					userId = 0;
					syncToken = "";
				}
			}
		}
		catch (Throwable e) {
			error = e.toString();
			this.title = null;
		}
		if (this.aborted) {
			this.setState(7);
			return;
		}
		if (this.title == null) {
			if (error == null) {
				this.setState(6);
				return;
			}
			this.title = AppController.getText(89);
			this.elements.removeAllElements();
			this.elements.addElement(new Object[] {new Integer(1), error, null, null, null, null});
			this.temporary = true;
		}
		if (Page.hasPrefix(this.url, "server:gettitle")) {
			pendingEntry[1] = this.title;
			this.setState(5);
			dialogOpen = true;
			AppController.ui.open("dialog:" + Page.uriFor(89));
			return;
		}
		this.fitWidthAllowed = !this.isInternal();
		this.setState(4);
		this.owner.layout();
		if (!this.hidden && !this.temporary) {
			Page cached = Page.findCached(new Object[] {this.url, null, null, this.body, null, null, null, null, null});
			cache.removeElement(cached);
			cache.addElement(this);
			if (cache.size() > 5) {
				cache.removeElementAt(0);
			}
		}
		this.setState(this.temporary && !this.isInternal() ? 6 : 5);
	}

	/* Reads the page format: the title, then tagged elements to the end of the stream. */
	private void parse(DataInputStream in) throws IOException {
		String title = in.readUTF();
		Vector els = new Vector();
		try {
			for (int tag; (tag = in.read()) >= 0; ) {
				Object[] el = new Object[6];
				el[0] = new Integer(tag);
				el[1] = tag == 6 ? null : in.readUTF();
				if (tag == 2 || tag == 4) {
					el[2] = in.readUTF();
				} else if (tag == 5) {
					boolean multiple = in.read() == 1;
					String[] labels = new String[in.readUnsignedShort()];
					String[] values = new String[labels.length];
					for (int i = 0; i < labels.length; ++i) {
						labels[i] = in.readUTF();
						values[i] = in.readUTF();
					}
					el[2] = multiple ? "" : values.length > 0 ? values[0] : "";
					el[3] = labels;
					el[4] = values;
					el[0] = new Integer(multiple ? 7 : 5);
				} else if (tag == 6) {
					byte[] png = new byte[in.readInt()];
					in.readFully(png);
					Image img = Image.createImage(png, 0, png.length);
					el[3] = this.rotate ? Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT90) : img;
				}
				if (tag == 4 || tag == 5) {
					this.params.put(el[1], el[2]);
				}
				els.addElement(el);
			}
		}
		catch (EOFException e) {
			// the end of the data
		}
		synchronized (this) {
			this.elements = els;
			this.title = title;
		}
	}

	// ---- internal pages

	private static final String[] MAIN_MENU = {"Address", "cmd:80", "Back", "cmd:81", "Forward", "cmd:82", "Reload", "nint:cmd:83",
			"Start page", "cmd:65", "Bookmarks", "cmd:61", "Add bookmark", "nint:cmd:53", "History", "cmd:62", "Search", "cmd:109", "View", "menu:cmd:63",
			"Tools", "menu:cmd:64", "Settings", "cmd:120", "Exit", "cmd:79"};
	private static final String[] VIEW_MENU = {"Stop", "cmd:110", "Full screen", "cmd:39", "Fit to width", "cmd:117", "Details", "nint:cmd:119",
			"Server rendering", "nint:tssr:cmd:83", "Rotated images", "nint:timg:cmd:83", "Send form", "nint:cmd:93", "Site index", "nint:cmd:94"};
	private static final String[] TOOLS_MENU = {"Sign in", "myopera:login", "Sign out", "myopera:logout", "Sync now", "cmd:49",
			"Add search engine", "dialog:cmd:47", "Reset", "dialog:cmd:33"};

	private static void put(DataOutputStream o, int tag, Object a, Object b) throws IOException {
		o.write(tag);
		o.writeUTF(a == null ? "" : (String)a);
		if (b != null) {
			o.writeUTF((String)b);
		}
	}

	private static void putAll(DataOutputStream o, String[] items) throws IOException {
		for (int i = 0; i < items.length; i += 2) {
			Page.put(o, 2, items[i], items[i + 1]);
		}
	}

	private static void putList(DataOutputStream o, Vector list, String prefix, boolean skipDeleted) throws IOException {
		for (int k = 0; k < list.size(); ++k) {
			int i = list == history ? list.size() - 1 - k : k;
			Object[] e = (Object[])list.elementAt(i);
			if (!skipDeleted || Page.intAt(e, 5) != 82) {
				Page.put(o, 2, ((String)e[1]).length() > 0 && list != searchEngines ? e[1] : e[0], prefix + i);
			}
		}
	}

	/* Writes the internal page of this url in the page format. */
	private byte[] build() throws IOException {
		int n = Page.commandOf(this.url);
		ByteBuffer buf = new ByteBuffer();
		DataOutputStream o = new DataOutputStream(buf);
		ServerConnection parent = this.owner.parentScreen;
		Page under = parent == null ? null : parent.currentPage;
		String t = "";
		this.leftKey = this.owner.hasFlag(2) ? 6 : this.owner.hasFlag(4) ? 1 : -1;
		this.rightKey = this.owner.hasFlag(1) ? -1 : 7;
		switch (n) {
			case 65: {
				t = "Speed dial";
				for (int i = 0; i < speedDials.size(); ++i) {
					Object[] e = Page.entryAt(speedDials, i);
					Page.put(o, 2, (i + 1) + ". " + (Page.isEmptyEntry(e) ? "" : ((String)e[1]).length() > 0 ? e[1] : e[0]), "speeddial:" + i);
				}
				break;
			}
			case 60: {
				Page.putAll(o, MAIN_MENU);
				break;
			}
			case 63: {
				Page.putAll(o, VIEW_MENU);
				break;
			}
			case 64: {
				Page.putAll(o, TOOLS_MENU);
				break;
			}
			case 61: {
				t = "Bookmarks";
				Page.put(o, 2, "Add bookmark", "dialog:cmd:100");
				Page.putList(o, bookmarks, "bookmark:", true);
				break;
			}
			case 62: {
				t = "History";
				Page.put(o, 2, "Clear history", "dialog:cmd:32");
				Page.putList(o, history, "history:", false);
				break;
			}
			case 109: {
				t = "Search engines";
				Page.put(o, 2, "Add search engine", "dialog:cmd:44");
				Page.putList(o, searchEngines, "search:", false);
				this.focus = this.focus < 0 ? searchIndex + 1 : this.focus;
				break;
			}
			case 123: {
				String u = under.focusedUri();
				if (Page.hasPrefix(u, "bookmark:")) {
					Page.putAll(o, new String[] {"Open", u, "Edit", "dialog:cmd:101", "Move up", "cmd:97", "Move down", "cmd:98", "Delete", "dialog:cmd:99"});
				} else if (Page.hasPrefix(u, "speeddial:")) {
					Page.putAll(o, new String[] {"Open", u, "Edit", "dialog:cmd:52", "Delete", "dialog:cmd:50"});
				} else if (Page.hasPrefix(u, "search:")) {
					Page.putAll(o, new String[] {"Search", u, "Edit", "dialog:cmd:45", "Move up", "cmd:41", "Move down", "cmd:42", "Delete", "dialog:cmd:43"});
				} else if (u != null) {
					Page.putAll(o, new String[] {"Open", u, "Bookmark link", "cmd:53"});
				}
				Page.putAll(o, new String[] {"Back", "cmd:81", "Reload", "nint:cmd:83"});
				break;
			}
			case 73: {
				t = "Settings";
				this.temporary = true;
				boolean[] v = Page.settings();
				for (int i = 0; i < v.length; ++i) {
					o.write(5);
					o.writeUTF("s" + i);
					o.write(0);
					o.writeShort(2);
					for (int k = 0; k < 2; ++k) {
						o.writeUTF(SETTING_NAMES[i] + (v[i] ^ k == 1 ? ": on" : ": off"));
						o.writeUTF(v[i] ^ k == 1 ? "1" : "0");
					}
				}
				Page.put(o, 1, "User", null);
				Page.put(o, 4, "user", syncUser);
				Page.put(o, 1, "Password", null);
				Page.put(o, 4, "password", syncPassword);
				this.leftKey = 1;
				this.rightKey = 4;
				break;
			}
			case 76: {
				t = "Details";
				Page.put(o, 1, under.title, null);
				Page.put(o, 1, under.url, null);
				Page.put(o, 1, under.contentWidth + " x " + under.contentHeight, null);
				Page.put(o, 1, "Received " + bytesTotal + " bytes", null);
				this.leftKey = 4;
				this.rightKey = 4;
				break;
			}
			case 54: {
				t = "Choose";
				this.isChooser = true;
				String l = Page.getParam(this.url, "l");
				chooserList = "h".equals(l) ? history : "b".equals(l) ? bookmarks : speedDials;
				if (chooserList == speedDials) {
					Page.put(o, 2, "Bookmarks", "1");
					for (int i = 0; i < speedDials.size(); ++i) {
						Page.put(o, 2, "Speed dial " + (i + 1), "" + (i + 2));
					}
				} else {
					Page.putList(o, chooserList, "", chooserList == bookmarks);
				}
				this.leftKey = 6;
				break;
			}
			case 66: {
				t = "Choose";
				this.isChooser = true;
				Object[] el = under.selectedLink;
				boolean multiple = Page.intAt(el, 0) == 7;
				String[] labels = (String[])el[3];
				String[] values = (String[])el[4];
				for (int i = 0; i < labels.length; ++i) {
					boolean on = ("\0" + el[2] + "\0").indexOf("\0" + values[i] + "\0") >= 0;
					if (on && multiple) {
						this.params.put("" + i, values[i]);
					}
					Page.put(o, 2, (multiple ? on ? "[x] " : "[ ] " : "") + labels[i], "" + i);
				}
				this.leftKey = multiple ? 5 : 6;
				break;
			}
			case 100:
			case 101:
			case 89: {
				if (!"keep".equals(this.requestMethod)) {
					selectedSlot = 0;
					editIndex = n == 101 ? parent.currentIndex() : -1;
					if (editIndex >= 0) {
						System.arraycopy(Page.entryAt(bookmarks, editIndex), 0, pendingEntry, 0, 3);
					}
				}
				dialogOpen = true;
				t = n == 101 ? "Edit bookmark" : "Add bookmark";
				this.fields(o, "Title", "Address", pendingEntry);
				Page.put(o, 2, "Address from history", "dialog:cmd:54?l=h");
				Page.put(o, 2, "Address from bookmarks", "dialog:cmd:54?l=b");
				if (n != 101) {
					Page.put(o, 2, "Speed dial slot", "dialog:cmd:54?l=d");
				}
				break;
			}
			case 52: {
				t = "Speed dial";
				selectedSlot = parent.currentIndex() + 1;
				this.fields(o, "Title", "Address", Page.entryAt(speedDials, Math.max(selectedSlot - 1, 0)));
				break;
			}
			case 44:
			case 45:
			case 47: {
				t = "Search engine";
				editIndex = n == 45 ? parent.currentIndex() : -1;
				this.fields(o, "Address with %s", "Name", editIndex >= 0 ? Page.entryAt(searchEngines, editIndex) : new Object[] {"", "http://"});
				break;
			}
			default: {
				t = "Confirm";
				Page.put(o, 1, n == 32 ? "Clear the history?" : n == 33 ? "Reset the connection?" : n == 126 ? "Send the form again?" : "Delete it?", null);
				this.leftKey = 2;
				this.rightKey = 3;
				break;
			}
		}
		ByteBuffer all = new ByteBuffer();
		DataOutputStream a = new DataOutputStream(all);
		a.writeUTF(t);
		a.write(buf.toByteArray());
		return all.toByteArray();
	}

	/* A labelled text field for entry field 1, then one for field 0. */
	private void fields(DataOutputStream o, String label1, String label0, Object[] e) throws IOException {
		Page.put(o, 1, label1, null);
		Page.put(o, 4, "1", e[1]);
		Page.put(o, 1, label0, null);
		Page.put(o, 4, "0", e[0]);
	}

	/* Saves an edit dialog's fields into its list. */
	public final void saveTo(Vector list) {
		int n = Page.commandOf(this.url);
		int index = list == speedDials ? selectedSlot - 1 : n == 101 || n == 45 ? editIndex : -1;
		boolean add = index < 0 || index >= list.size();
		Object[] e = add ? Page.newEntry() : Page.entryAt(list, index);
		e[0] = this.params.get("0");
		e[1] = this.params.get("1");
		if (add) {
			list.addElement(e);
		} else if (Page.intAt(e, 5) != 97) {
			e[5] = new Integer(77);
		}
		Page.saveList(list, true);
	}

	/* Takes the settings page's fields into the settings. */
	public final void apply() {
		boolean[] v = Page.settings();
		boolean http = forceHttp;
		for (int i = 0; i < v.length; ++i) {
			v[i] = "1".equals(this.params.get("s" + i));
		}
		Page.setSettings(v);
		syncUser = (String)this.params.get("user");
		syncPassword = (String)this.params.get("password");
		if (forceHttp != http) {
			AppController.probing = true;
			AppController.serverIndex = -1;
			transportMode = 0;
		}
		settingsChanged = true;
		Page.saveState();
		AppController.ui.setFullscreen(fullscreen);
	}

	public final void showDetails() {
		this.owner.navigate("overlay:" + Page.uriFor(76), null, null);
	}

	// ---- forms

	/* Sets the value of the field being edited, or for a single select the option of that index. */
	public final void submit(String value) {
		Object[] el = this.selectedLink != null ? this.selectedLink : this.focused();
		this.selectedLink = null;
		if (el == null || Page.intAt(el, 0) < 4) {
			return;
		}
		if (Page.intAt(el, 0) == 5) {
			value = ((String[])el[4])[Integer.parseInt(value)];
		}
		el[2] = value;
		this.params.put(el[1], value);
		this.markDirty(this.elements.indexOf(el));
		AppController.ui.repaint();
	}

	/* The form as an url-encoded body; multiple values are separated by \0. */
	public final String getBody() {
		StringBuffer out = new StringBuffer();
		for (Enumeration keys = this.params.keys(); keys.hasMoreElements(); ) {
			String name = (String)keys.nextElement();
			String value = (String)this.params.get(name) + "\0";
			for (int from = 0, to; (to = value.indexOf('\0', from)) >= 0; from = to + 1) {
				out.append(out.length() > 0 ? "&" : "").append(Page.urlEncode(name)).append('=').append(Page.urlEncode(value.substring(from, to)));
			}
		}
		return out.toString();
	}

	public final String getBaseUrl() {
		int i = this.url.indexOf("://");
		int j = this.url.indexOf('/', i < 0 ? 0 : i + 3);
		return j < 0 ? this.url : this.url.substring(0, j);
	}

	public final void closeChooser(boolean apply) {
		AppController.ui.closeScreen(this.owner);
	}

	// ---- focus and activation

	private Object[] focused() {
		return this.focus >= 0 && this.focus < this.elements.size() ? (Object[])this.elements.elementAt(this.focus) : null;
	}

	private boolean focusable(int i) {
		int type = Page.intAt((Object[])this.elements.elementAt(i), 0);
		return type == 2 || type == 4 || type == 5 || type == 7;
	}

	public final String focusedUri() {
		Object[] el = this.focused();
		return el != null && Page.intAt(el, 0) == 2 ? (String)el[2] : null;
	}

	/* Activates the focused element: follows a link, edits a field, opens a select's chooser. */
	public final void cancel() {
		Object[] el = this.focused();
		if (el == null) {
			return;
		}
		int type = Page.intAt(el, 0);
		String uri = (String)el[2];
		if (type == 2 && this.isChooser && this.leftKey == 5) {
			boolean on = this.params.remove(uri) == null;
			if (on) {
				this.params.put(uri, ((String[])this.owner.parentScreen.currentPage.selectedLink[4])[Integer.parseInt(uri)]);
			}
			el[1] = (on ? "[x] " : "[ ] ") + ((String)el[1]).substring(4);
			this.relayout();
		} else if (type == 2 && uri.startsWith("#")) {
			for (int i = 0; i < this.elements.size(); ++i) {
				Object[] a = (Object[])this.elements.elementAt(i);
				if (Page.intAt(a, 0) == 3 && uri.substring(1).equals(a[1])) {
					int[] r = (int[])a[5];
					this.owner.openAnchor(r[0], r[1], (String)a[1]);
					return;
				}
			}
		} else if (type == 2) {
			this.owner.navigate(uri, this.url, this.isInternal() ? this.body : null);
		} else if (type == 4) {
			this.selectedLink = el;
			AppController.ui.openAddressBar((String)el[2]);
		} else {
			this.selectedLink = el;
			this.owner.navigate("dialog:" + Page.uriFor(66), null, null);
		}
		AppController.ui.repaint();
	}

	/* RIGHT in a menu: opens the focused submenu. */
	public final void select() {
		if (Page.hasPrefix(this.focusedUri(), "menu:")) {
			this.cancel();
		}
	}

	public final void moveFocus(int dx, int dy, int repeat) {
		if (dy == 0) {
			this.scrollBy(dx * this.pageStepX() / 3, 0, true, true);
			return;
		}
		int line = Font.getDefaultFont().getHeight();
		int h = this.owner.visibleRows();
		for (int i = this.focus + dy; i >= 0 && i < this.elements.size(); i += dy) {
			if (this.focusable(i)) {
				int[] r = this.rect(i);
				if (r[1] + r[3] > this.scrollY - 3 * line && r[1] < this.scrollY + h + 3 * line) {
					this.focus = i;
					if (r[1] < this.scrollY) {
						this.scrollBy(0, r[1] - this.scrollY - 2, false, true);
					} else if (r[1] + r[3] > this.scrollY + h) {
						this.scrollBy(0, Math.min(r[1] + r[3] + 2 - this.scrollY - h, r[1] - this.scrollY), false, true);
					}
					return;
				}
				break;
			}
		}
		this.scrollBy(0, dy * 3 * line, true, true);
	}

	public final void toggleView(boolean unused) {
		this.scrollBy(0, this.scrollY > 0 ? -this.contentHeight : this.contentHeight, true, true);
	}

	public final boolean isFitWidth() {
		return this.fitWidth;
	}

	public final void setFitWidth(boolean fit) {
		this.fitWidth = fit;
		this.relayout();
		this.owner.handshakeSent = true;
		AppController.ui.repaint();
	}

	public final int pageStepX() {
		return this.owner.stage * 3 / 4;
	}

	public final int pageStepY() {
		return this.owner.visibleRows() - Font.getDefaultFont().getHeight();
	}

	public final int cursorX() {
		return this.rect(this.focus)[0] - this.scrollX;
	}

	public final int cursorY() {
		int[] r = this.rect(this.focus);
		return r[1] + r[3] - this.scrollY;
	}

	// ---- layout and scrolling

	private int[] rect(int i) {
		return i >= 0 && i < this.elements.size() ? (int[])((Object[])this.elements.elementAt(i))[5] : new int[4];
	}

	/* Lays the elements out top to bottom, text wrapped to the view's width. */
	public final synchronized void relayout() {
		Font f = Font.getDefaultFont();
		int line = f.getHeight();
		int width = this.owner.timeoutMs;
		if (!this.fitWidth && this.fitWidthAllowed) {
			width = Math.max(width, 320);
		}
		Vector out = new Vector();
		int y = 2;
		int right = 0;
		for (int i = 0; i < this.elements.size(); ++i) {
			Object[] el = (Object[])this.elements.elementAt(i);
			int type = Page.intAt(el, 0);
			int[] r = new int[] {2, y, 0, 0};
			if (type <= 2) {
				String text = (String)el[1];
				for (int from = 0; from < text.length(); ) {
					int to = -1;
					for (int k = from; k <= text.length(); ++k) {
						if (k == text.length() || text.charAt(k) == ' ') {
							if (f.substringWidth(text, from, k - from) > width - 4) {
								break;
							}
							to = k;
						}
					}
					if (to <= from) {
						for (to = from + 1; to < text.length() && f.substringWidth(text, from, to + 1 - from) <= width - 4; ++to) {
						}
					}
					out.addElement(new Object[] {el, text.substring(from, to), new int[] {2, y}});
					r[2] = Math.max(r[2], f.substringWidth(text, from, to - from));
					y += line;
					for (from = to; from < text.length() && text.charAt(from) == ' '; ++from) {
					}
				}
			} else if (type == 6) {
				Image img = (Image)el[3];
				r[2] = img.getWidth();
				r[3] = img.getHeight();
				out.addElement(new Object[] {el, null, r});
				y += r[3] + 2;
			} else if (type != 3) {
				r[2] = Math.min(width - 4, Math.max(80, f.stringWidth(this.display(el) + " \u25be") + 8));
				r[3] = line + 4;
				out.addElement(new Object[] {el, null, r});
				y += r[3] + 2;
			}
			r[3] = Math.max(r[3], y - r[1]);
			el[5] = r;
			right = Math.max(right, r[0] + r[2]);
		}
		this.contentHeight = y + 2;
		this.contentWidth = this.owner.hasFlag(10) ? right + 4 : Math.max(width, right + 2);
		this.lines = out;
		if (this.focus < 0 || this.focus >= this.elements.size() || !this.focusable(this.focus)) {
			this.focus = -1;
			for (int i = 0; i < this.elements.size() && this.focus < 0; ++i) {
				if (this.focusable(i)) {
					this.focus = i;
				}
			}
		}
		this.scrollBy(0, 0, false, false);
	}

	/* The text a field shows: its value, or the labels of its chosen options. */
	private String display(Object[] el) {
		if (Page.intAt(el, 0) == 4) {
			return (String)el[2];
		}
		String[] labels = (String[])el[3];
		String[] values = (String[])el[4];
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < values.length; ++i) {
			if (("\0" + el[2] + "\0").indexOf("\0" + values[i] + "\0") >= 0) {
				out.append(out.length() > 0 ? ", " : "").append(labels[i]);
			}
		}
		return out.toString();
	}

	public final void scrollBy(int dx, int dy, boolean refocus, boolean repaint) {
		int h = this.owner.visibleRows();
		this.scrollX = Page.clamp(this.scrollX + dx, 0, Math.max(0, this.contentWidth - this.owner.stage));
		this.scrollY = Page.clamp(this.scrollY + dy, 0, Math.max(0, this.contentHeight - h));
		int[] r = this.rect(this.focus);
		if (refocus && (r[1] + r[3] <= this.scrollY || r[1] >= this.scrollY + h)) {
			this.focus = -1;
			for (int i = 0; i < this.elements.size() && this.focus < 0; ++i) {
				r = this.rect(i);
				if (this.focusable(i) && r[1] >= this.scrollY && r[1] + r[3] <= this.scrollY + h) {
					this.focus = i;
				}
			}
		}
		if (repaint) {
			AppController.ui.repaint();
		}
	}

	public final void setScrollMode(int speed) {
		this.fling = speed;
	}

	public final int getScrollX() {
		return this.scrollX;
	}

	public final int getScrollY() {
		return this.scrollY;
	}

	public final int getContentWidth() {
		return this.contentWidth;
	}

	public final int getContentHeight() {
		return this.contentHeight;
	}

	public final void dragVertical(int pos, int range) {
		this.scrollBy(0, pos * Math.max(this.contentHeight - this.owner.visibleRows(), 0) / Math.max(range, 1) - this.scrollY, true, true);
	}

	public final void dragHorizontal(int pos, int range) {
		this.scrollBy(pos * Math.max(this.contentWidth - this.owner.stage, 0) / Math.max(range, 1) - this.scrollX, 0, true, true);
	}

	/* Keeps a flung page moving, slower each step. */
	public final void animate(boolean running) {
		if (running && this.fling != 0) {
			this.scrollBy(0, this.fling, true, false);
			this.fling = this.fling * 3 / 4;
			animating = true;
		}
	}

	// ---- pointer

	private int elementAt(int x, int y) {
		for (int i = 0; i < this.elements.size(); ++i) {
			int[] r = this.rect(i);
			if (this.focusable(i) && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3]) {
				return i;
			}
		}
		return -1;
	}

	public final void pointerPressed(int x, int y) {
		this.pressX = x;
		this.pressY = y;
		this.dragged = false;
		this.fling = 0;
		int i = this.elementAt(x + this.scrollX, y + this.scrollY);
		if (i >= 0) {
			this.focus = i;
		}
	}

	public final void pointerDragged(int x, int y) {
		if (!this.dragged && Math.abs(x - this.pressX) + Math.abs(y - this.pressY) < 6) {
			return;
		}
		this.dragged = true;
		this.fling = this.pressY - y;
		this.scrollBy(this.pressX - x, this.fling, true, true);
		this.pressX = x;
		this.pressY = y;
	}

	public final void pointerReleased() {
		if (!this.dragged && this.elementAt(this.pressX + this.scrollX, this.pressY + this.scrollY) >= 0) {
			this.cancel();
		}
		animating |= this.dragged && this.fling != 0;
	}

	/* A long press: the context menu of the element under the pointer. */
	public final void pointerHeld() {
		this.pointerPressed(this.pressX, this.pressY);
		String uri = this.focusedUri();
		this.owner.navigate("menu:" + Page.uriFor(123), null, "b=" + Page.urlEncode(uri != null ? uri : this.url));
	}

	// ---- painting

	private void markDirty(int i) {
		int[] r = this.rect(i);
		this.dirty = new int[] {r[0] - 2, r[1] - 2, r[2] + 4, r[3] + 4};
	}

	/* Hands the changed region over in view coordinates, offset by (x, y). */
	public final void prepareScroll(int x, int y) {
		if (this.dirty != null) {
			this.dirtyX = this.dirty[0] + x;
			this.dirtyY = this.dirty[1] + y;
			this.dirtyW = this.dirty[2];
			this.dirtyH = this.dirty[3];
			this.dirty = null;
		} else {
			this.dirtyW = 0;
			this.dirtyH = 0;
		}
	}

	public final synchronized void paintContent(Graphics g, int x, int y) {
		Font f = Font.getDefaultFont();
		g.setFont(f);
		int top = g.getClipY() - y;
		int bottom = top + g.getClipHeight();
		for (int i = 0; i < this.lines.size(); ++i) {
			Object[] ln = (Object[])this.lines.elementAt(i);
			Object[] el = (Object[])ln[0];
			int[] p = (int[])ln[2];
			int type = Page.intAt(el, 0);
			if (p[1] > bottom || p[1] + (type == 6 ? p[3] : f.getHeight() + 4) < top) {
				continue;
			}
			if (type <= 2) {
				g.setColor(themeColors[type - 1]);
				g.drawString((String)ln[1], x + p[0], y + p[1], Graphics.TOP | Graphics.LEFT);
				if (type == 2 && !this.isInternal()) {
					g.drawLine(x + p[0], y + p[1] + f.getBaselinePosition() + 1, x + p[0] + f.stringWidth((String)ln[1]), y + p[1] + f.getBaselinePosition() + 1);
				}
			} else if (type == 6) {
				g.drawImage((Image)el[3], x + p[0], y + p[1], Graphics.TOP | Graphics.LEFT);
			} else {
				Page.fillRect(g, x + p[0], y + p[1], p[2], p[3], themeColors[2]);
				g.setColor(themeColors[5]);
				g.drawRect(x + p[0], y + p[1], p[2] - 1, p[3] - 1);
				Page.setClip(g, x + p[0] + 2, y + p[1], p[2] - 4, p[3]);
				g.setColor(themeColors[0]);
				g.drawString(this.display(el) + (type == 4 ? "" : " \u25be"), x + p[0] + 3, y + p[1] + 2, Graphics.TOP | Graphics.LEFT);
				Page.restoreClip(g);
			}
		}
	}

	public final void paintFocus(Graphics g, int x, int y) {
		if (this.focus >= 0) {
			int[] r = this.rect(this.focus);
			g.setColor(themeColors[7]);
			g.drawRect(x + r[0] - 2, y + r[1] - 1, r[2] + 3, r[3]);
		}
	}

	/* Over the view: a bar while another page loads in it. Pops the clip that the view pushed. */
	public final void paintOverlay(Graphics g, int x, int y) {
		Page loading = this.owner.newPage;
		if (loading != null && loading.state < 4) {
			Page.fillRect(g, x, y, this.owner.stage * loading.state / 4, 2, themeColors[1]);
		}
		Page.restoreClip(g);
	}
}
