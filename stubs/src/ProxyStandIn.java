/*
 * STAND-IN for the rendering proxy, not the real one: a small Java SE program for development and
 * tests. It speaks the client's protocol for real (signed key, handshake, framed and encrypted
 * channels, sessions, raw DEFLATE) and renders a tiny HTML subset from a folder into the page format.
 * Run: java ProxyStandIn <socketPort> <httpPort> <pagesDir> [--plain] [--expired]
 * The signing key is read from <pagesDir>/../signing.key (n hex, then d hex).
 */
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.Deflater;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ProxyStandIn {
	public boolean plain, expired, verbose;
	static final BigInteger E = BigInteger.valueOf(65537);
	static final byte[] NONE = new byte[0], TAIL = {0, 0, -1, -1};
	final int socketPort, httpPort;
	final File dir;
	final SecureRandom rnd = new SecureRandom();
	final byte[] domain = "127.0.0.1".getBytes();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, User> users = new HashMap<String, User>();
	final Set<Closeable> open = Collections.synchronizedSet(new HashSet<Closeable>());
	BigInteger signN, signD, encN, encD;
	int nextUser = 1;

	static class Session {
		byte[] cookie = new byte[8];
		Object[] hdr = new Object[60];
		int[] cnt = new int[60];
		Compressor compressor;
		String user;
	}

	static class User {
		int id;
		String token;
		Map<Object, byte[]> marks = new LinkedHashMap<Object, byte[]>(), dials = new TreeMap<Object, byte[]>();
	}

	/* One raw DEFLATE stream. Each response is the output of a sync flush (ending with an empty stored block)
	 * plus one byte 00: the header of another stored block, whose length bytes 00 00 FF FF start the next
	 * response. So the client's inflater, which reads the next block header as soon as a block ends and
	 * looks for more input only between blocks, ends a response after a header, never waiting for input. */
	static class Compressor extends Deflater {
		boolean tail;

		Compressor() {
			super(6, true);
		}

		byte[] pack(byte[] d) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			if (this.tail) {
				o.write(TAIL, 0, 4);
			}
			this.setInput(d);
			byte[] buf = new byte[4096];
			int n;
			do {
				o.write(buf, 0, n = this.deflate(buf, 0, buf.length, SYNC_FLUSH));
			} while (n == buf.length);
			byte[] r = o.toByteArray();
			if (this.tail = r.length >= 4 && Arrays.equals(TAIL, Arrays.copyOfRange(r, r.length - 4, r.length))) {
				o.write(0);
			}
			return o.toByteArray();
		}
	}

	public ProxyStandIn(int socketPort, int httpPort, String pagesDir) {
		this.socketPort = socketPort;
		this.httpPort = httpPort;
		this.dir = new File(pagesDir);
	}

	public static void main(String[] a) throws Exception {
		ProxyStandIn p = new ProxyStandIn(Integer.parseInt(a[0]), Integer.parseInt(a[1]), a[2]);
		List<String> opts = Arrays.asList(a);
		p.plain = opts.contains("--plain");
		p.expired = opts.contains("--expired");
		p.verbose = true;
		p.start();
		System.out.println("proxy stand-in: socket " + a[0] + ", http " + a[1] + ", pages " + a[2] + (p.plain ? ", plain" : "") + (p.expired ? ", expired key" : ""));
		Thread.sleep(Long.MAX_VALUE);
	}

	public void start() throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(new File(this.dir.getAbsoluteFile().getParentFile(), "signing.key")));
		this.signN = new BigInteger(r.readLine().trim(), 16);
		this.signD = new BigInteger(r.readLine().trim(), 16);
		r.close();
		BigInteger p, q, phi;
		do {
			p = BigInteger.probablePrime(512, this.rnd);
			q = BigInteger.probablePrime(512, this.rnd);
			phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			this.encN = p.multiply(q);
		} while (this.encN.bitLength() != 1024 || !phi.gcd(E).equals(BigInteger.ONE));
		this.encD = E.modInverse(phi);
		this.listen(this.socketPort, false);
		this.listen(this.httpPort, true);
	}

	public void stop() {
		for (Object c : this.open.toArray()) {
			close((Closeable)c);
		}
	}

	void listen(int port, final boolean http) throws IOException {
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		this.open.add(ss);
		daemon(() -> {
			while (!ss.isClosed()) {
				try {
					final Socket c = ss.accept();
					this.open.add(c);
					daemon(() -> {
						try {
							if (http) {
								this.http(c);
							} else {
								this.socket(c);
							}
						} catch (Throwable e) {
							if (this.verbose) {
								System.err.println("proxy: " + e);
							}
						}
						close(c);
						this.open.remove(c);
					});
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	void socket(Socket c) throws Exception {
		c.setSoTimeout(600000);
		try {
			new Conn(c.getInputStream(), new BufferedOutputStream(c.getOutputStream())).run();
		} catch (EOFException e) {
			// the client went away
		}
		// let the client read the answer before the socket is closed: closing with unread input resets it
		try {
			c.shutdownOutput();
			c.setSoTimeout(2000);
			while (c.getInputStream().read(new byte[1024]) >= 0) {
			}
		} catch (IOException e) {
			// gone or silent: close anyway
		}
	}

	void http(Socket c) throws Exception {
		InputStream in = new BufferedInputStream(c.getInputStream());
		String method = line(in).split(" ")[0];
		int len = 0;
		boolean chunked = false;
		for (String l; (l = line(in).toLowerCase()).length() > 0; ) {
			if (l.startsWith("content-length:")) {
				len = Integer.parseInt(l.substring(15).trim());
			}
			chunked |= l.startsWith("transfer-encoding:") && l.contains("chunked");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream(), resp = new ByteArrayOutputStream();
		DataInputStream d = new DataInputStream(in);
		if (chunked) {
			for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
				body.write(read(d, n));
			}
			while (line(in).length() > 0) {
			}
		} else {
			body.write(read(d, len));
		}
		if ("POST".equals(method)) {
			try {
				new Conn(new ByteArrayInputStream(body.toByteArray()), resp).run();
			} catch (EOFException e) {
				// end of the posted data
			}
		}
		OutputStream o = c.getOutputStream();
		o.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + resp.size() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		resp.writeTo(o);
		o.flush();
	}

	static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
			if (c != '\r') {
				b.append((char)c);
			}
		}
		return b.toString();
	}

	static byte[] read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	static byte[] fixed(BigInteger x, int len) {
		byte[] a = x.toByteArray(), r = new byte[len];
		int n = Math.min(a.length, len);
		System.arraycopy(a, a.length - n, r, len - n, n);
		return r;
	}

	static Mac mac(byte[] key) throws GeneralSecurityException {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(key, "HmacSHA256"));
		return m;
	}

	/* RC4: s[0..255], i in s[256], j in s[257]; the first 1024 bytes of keystream are dropped. */
	static int[] rc4(byte[] k) {
		int[] s = new int[258];
		for (int i = 0; i < 256; ++i) {
			s[i] = i;
		}
		for (int i = 0, j = 0, t; i < 256; ++i) {
			j = j + s[i] + k[i % 32] & 0xFF;
			t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		crypt(s, new byte[1024], 0, 1024);
		return s;
	}

	static void crypt(int[] s, byte[] b, int off, int len) {
		int i = s[256], j = s[257], t;
		for (int n = 0; n < len; ++n) {
			i = i + 1 & 0xFF;
			j = j + s[i] & 0xFF;
			t = s[i];
			s[i] = s[j];
			s[j] = t;
			b[off + n] ^= s[s[i] + s[j] & 0xFF];
		}
		s[256] = i;
		s[257] = j;
	}

	static int readInt(byte[] b, int p) {
		return (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | b[p + 3] & 0xFF;
	}

	static byte[] int4(int v) {
		return new byte[] {(byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v};
	}

	static String hex(byte[] b) {
		return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
	}

	static String str(Object o) {
		return o instanceof byte[] ? new String((byte[])o, StandardCharsets.UTF_8) : (String)o;
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String param(String uri, String name) {
		int q = uri.indexOf('?');
		for (String kv : uri.substring(q + 1).split("&")) {
			if (q >= 0 && kv.startsWith(name + "=")) {
				return dec(kv.substring(name.length() + 1));
			}
		}
		return null;
	}

	/* The signed key answer: 2, key length code, domain, signature, encryption modulus, timestamp. */
	synchronized byte[] keyAnswer() throws Exception {
		long ts = System.currentTimeMillis() + (this.expired ? -86400000L : 365L * 86400000L);
		byte[] mod = fixed(this.encN, 128), m = new byte[160];
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeLong(ts);
		o.write(mod);
		m[1] = 1;
		Arrays.fill(m, 2, 127, (byte)-1);
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(b.toByteArray()), 0, m, 128, 32);
		b.reset();
		o.write(2);
		o.write(0);
		o.write(this.domain.length);
		o.write(this.domain);
		o.write(fixed(new BigInteger(1, m).modPow(this.signD, this.signN), 160));
		o.write(mod);
		o.writeLong(ts);
		return b.toByteArray();
	}

	/* One connection: a socket, or the body of one HTTP POST. */
	class Conn {
		final DataInputStream in;
		final OutputStream out;
		Mac inMac, outMac;
		int[] inCipher, outCipher;
		int inFrames, outFrames, push = 199;
		byte[] cookie, syncBlock;
		boolean wantsInflater;
		Session s;
		Compressor compressor;
		ByteArrayOutputStream sync;
		Map<Integer, ByteArrayOutputStream> reqs = new HashMap<Integer, ByteArrayOutputStream>();

		Conn(InputStream in, OutputStream out) {
			this.in = new DataInputStream(in);
			this.out = out;
		}

		void run() throws Exception {
			byte[] h = read(this.in, 3), id = read(this.in, 8);
			if (h[0] != 1 || h[1] != 1 || h[2] != 1) {
				if (h[0] == 1 && h[2] == 0) {
					this.out.write(keyAnswer());
				}
				this.out.flush();
				return;
			}
			ByteArrayOutputStream hs = new ByteArrayOutputStream();
			hs.write(1);
			hs.write(id);
			int tl = this.in.read();
			hs.write(tl);
			hs.write(read(this.in, tl));
			byte[] ix = read(this.in, 2), enc = read(this.in, 128);
			hs.write(ix);
			hs.write(enc);
			byte[] blk = fixed(new BigInteger(1, enc).modPow(encD, encN), 128);
			// a secret this run's key cannot decrypt (an unknown or earlier key): answer with the key
			if (blk[0] != 0 || blk[1] != 2) {
				this.out.write(keyAnswer());
				this.out.flush();
				return;
			}
			// the generator keyed with K, seeded with the key index (2 bytes)
			Mac g = mac(Arrays.copyOfRange(blk, 96, 128));
			byte[] w = new byte[64], st;
			w[0] = ix[0];
			w[1] = ix[1];
			st = g.doFinal(w);
			byte[][] k = new byte[4][];
			for (int i = 0; i < 4; ++i) {
				g.update(st);
				k[i] = g.doFinal(w);
				st = g.doFinal(st);
			}
			this.inMac = mac(k[0]);
			this.outMac = mac(k[1]);
			this.inCipher = rc4(k[2]);
			this.outCipher = rc4(k[3]);
			byte[] u = read(this.in, 2);
			crypt(this.inCipher, u, 0, 2);
			byte[] t = read(this.in, ((u[0] & 0xFF) << 8 | u[1] & 0xFF) + 16);
			crypt(this.inCipher, t, 0, t.length);
			hs.write(u);
			hs.write(t, 0, t.length - 16);
			for (Mac m : new Mac[] {this.inMac, this.outMac}) {
				m.update(id);
				m.update(hs.toByteArray());
			}
			if (!Arrays.equals(Arrays.copyOf(this.inMac.doFinal(), 16), Arrays.copyOfRange(t, t.length - 16, t.length))) {
				this.out.write(keyAnswer());
				this.out.flush();
				return;
			}
			byte[] r = new byte[5];
			System.arraycopy(this.outMac.doFinal(), 0, r, 1, 4);
			crypt(this.outCipher, r, 1, 4);
			r[0] = 3;
			this.out.write(r);
			this.out.flush();
			for (byte[] f; (f = this.frame()) != null; ) {
				this.handle(f[0] & 0xFF, f[1] & 0xFF, f);
			}
		}

		/* Reads, decrypts and checks one client frame; returns type, channel, payload or null to close. */
		byte[] frame() throws Exception {
			byte[] h = new byte[6];
			if (this.in.read(h, 0, 1) < 1) {
				return null;
			}
			this.in.readFully(h, 1, 5);
			crypt(this.inCipher, h, 0, 6);
			int len = (h[4] & 0xFF) << 8 | h[5] & 0xFF;
			if (len < 2) {
				return null;
			}
			byte[] b = read(this.in, len);
			crypt(this.inCipher, b, 0, len);
			this.inMac.update(int4(this.inFrames++));
			this.inMac.update(h, 4, 2);
			this.inMac.update(b);
			return Arrays.equals(Arrays.copyOf(h, 4), Arrays.copyOf(this.inMac.doFinal(), 4)) ? b : null;
		}

		void send(int type, int ch, byte[] p) throws Exception {
			byte[] f = new byte[p.length + 8];
			f[4] = (byte)(p.length + 2 >> 8);
			f[5] = (byte)(p.length + 2);
			f[6] = (byte)type;
			f[7] = (byte)ch;
			System.arraycopy(p, 0, f, 8, p.length);
			this.outMac.update(int4(this.outFrames++));
			this.outMac.update(f, 4, p.length + 4);
			System.arraycopy(this.outMac.doFinal(), 0, f, 0, 4);
			crypt(this.outCipher, f, 0, f.length);
			this.out.write(f);
		}

		void data(int ch, byte[] d, boolean zip) throws Exception {
			int type = 10;
			if (zip && this.compressor != null) {
				d = this.compressor.pack(d);
				type = 11;
			}
			for (int i = 0; i < d.length; i += 1012) {
				this.send(type, ch, Arrays.copyOfRange(d, i, Math.min(d.length, i + 1012)));
			}
		}

		void handle(int type, int ch, byte[] b) throws Exception {
			if (type == 15) {
				this.cookie = Arrays.copyOfRange(b, 2, 10);
			}
			this.wantsInflater |= type == 16;
			if (type == 128 || type == 15 || type == 16) {
				return;
			}
			if (this.s == null) {
				this.session();
			}
			if (ch == 0) {
				// the sync block: 5, 10..., 6 on channel 0
				if (type == 5) {
					this.sync = new ByteArrayOutputStream();
				} else if (type == 10 && this.sync != null) {
					this.sync.write(b, 2, b.length - 2);
				} else if (type == 6 && this.sync != null) {
					this.syncBlock = this.sync.toByteArray();
					this.sync = null;
				}
				return;
			}
			if (type == 5) {
				this.reqs.remove(ch);
			}
			if (type != 8) {
				return;
			}
			ByteArrayOutputStream r = this.reqs.get(ch);
			if (r == null) {
				this.reqs.put(ch, r = new ByteArrayOutputStream());
			}
			r.write(b, 2, b.length - 2);
			byte[] all = r.toByteArray();
			if (all.length >= 4 && all.length >= 4 + readInt(all, 0)) {
				this.reqs.remove(ch);
				this.serve(ch, Arrays.copyOfRange(all, 4, all.length));
			}
		}

		void session() throws Exception {
			boolean fresh = false;
			synchronized (ProxyStandIn.this) {
				this.s = this.cookie == null ? null : sessions.get(hex(this.cookie));
				if (this.s == null) {
					this.s = new Session();
					rnd.nextBytes(this.s.cookie);
					sessions.put(hex(this.s.cookie), this.s);
					fresh = true;
				}
			}
			if (fresh) {
				this.send(15, 0, this.s.cookie);
			}
			this.compressor = this.s.compressor;
			// a client that sent a cookie without 16 has an inflater, so a fresh session may start a stream too
			if (!plain && (this.wantsInflater || fresh)) {
				this.s.compressor = this.compressor = new Compressor();
				this.send(17, 0, NONE);
			}
		}

		void serve(int ch, byte[] b) throws Exception {
			Session s = this.s;
			String uri, post;
			int images;
			synchronized (s) {
				for (int p = 0; p < b.length; ) {
					int c = b[p++] & 0xFF, i = c & 0x3F, n;
					if (c < 0x40) {
						n = b[p++] & 0xFF;
						s.hdr[i] = new String(b, p, n, StandardCharsets.UTF_8);
						p += n;
					} else if (c < 0x80) {
						n = readInt(b, p);
						s.hdr[i] = Arrays.copyOfRange(b, p + 4, p + 4 + n);
						p += 4 + n;
					} else {
						s.hdr[i] = null;
						s.cnt[i] = c < 0xC0 ? b[p++] & 0xFF : readInt(b, p);
						p += c < 0xC0 ? 0 : 4;
					}
				}
				uri = str(s.hdr[53]);
				post = str(s.hdr[38]);
				images = s.cnt[32];
			}
			uri = uri == null ? "" : uri;
			if (verbose) {
				System.out.println("proxy: " + uri + (post != null ? " <- " + post : ""));
			}
			byte[] sb = this.syncBlock, page = null;
			this.syncBlock = null;
			User u = sb != null ? sync(sb) : null;
			if (u == null && uri.matches("myopera:(login|signup|sync).*")) {
				String name = param(uri, "user");
				s.user = name != null ? name : s.user;
				u = s.user != null ? user(s.user) : null;
			}
			if (uri.startsWith("myopera:logout")) {
				s.user = null;
				u = null;
				page = simple("Signed out", "Signed out");
			} else if (uri.startsWith("myopera:login") || uri.startsWith("myopera:signup")) {
				page = simple("Signed in", u == null ? "Not signed in" : "Signed in as " + s.user);
			} else if (uri.startsWith("myopera:sync")) {
				page = simple("Synced", "Synced");
			} else if (uri.equals("server:test")) {
				page = simple("Test");
			} else if (uri.equals("server:reset")) {
				synchronized (ProxyStandIn.this) {
					sessions.remove(hex(s.cookie));
				}
				page = simple("Reset", "The session was reset.");
			} else if (uri.startsWith("server:gettitle")) {
				String t = param(uri, "u");
				t = t == null ? "" : t;
				byte[] p = render(t, false);
				page = simple(p == null ? t : new DataInputStream(new ByteArrayInputStream(p)).readUTF());
			} else if (post != null && ("&" + post + "&").contains("&s=1&")) {
				List<String> l = new ArrayList<String>();
				for (String kv : post.split("&")) {
					int e = kv.indexOf('=');
					if (kv.length() > 0) {
						l.add(e < 0 ? dec(kv) : dec(kv.substring(0, e)) + " = " + dec(kv.substring(e + 1)));
					}
				}
				page = simple("Form sent", l.toArray(new String[0]));
			} else if (!uri.startsWith("server:") && !uri.startsWith("myopera:")) {
				page = render(uri, images != 5);
			}
			if (u != null) {
				// push the account's id, token and entries on a channel of our own
				this.push = this.push >= 255 ? 200 : this.push + 1;
				ByteArrayOutputStream d = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(d);
				synchronized (ProxyStandIn.this) {
					o.writeInt(u.id);
					o.writeUTF(u.token);
					o.writeShort(u.marks.size() + u.dials.size());
					for (byte[] e : u.marks.values()) {
						o.write(e);
					}
					for (byte[] e : u.dials.values()) {
						o.write(e);
					}
				}
				this.send(5, this.push, new byte[] {1});
				this.data(this.push, d.toByteArray(), false);
				this.send(6, this.push, NONE);
			}
			if (page == null) {
				ByteArrayOutputStream m = new ByteArrayOutputStream();
				new DataOutputStream(m).writeUTF("Page not found: " + uri);
				this.send(12, ch, m.toByteArray());
			} else {
				synchronized (s) {
					this.data(ch, page, true);
					s.compressor = this.compressor;
				}
			}
			this.send(6, ch, NONE);
			this.send(9, ch, NONE);
			this.out.flush();
		}

		/* Applies a sync block to its user (by name); null when it names no user. */
		User sync(byte[] b) throws IOException {
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
			d.read();
			String name = d.readUTF();
			d.readInt();
			d.read();
			d.readUTF();
			d.readUTF();
			if (name.length() == 0) {
				return null;
			}
			User u = user(name);
			this.s.user = name;
			synchronized (ProxyStandIn.this) {
				for (int n = d.readUnsignedShort(); n > 0; --n) {
					int from = b.length - d.available(), slot = d.read(), state = d.read(), fields = d.read();
					byte[] id = new byte[16];
					if (slot == 0) {
						d.readFully(id);
					}
					d.skipBytes((fields & 2) != 0 ? 16 : 0);
					d.readUTF();
					d.readUTF();
					d.skipBytes(d.readUnsignedShort());
					byte[] e = Arrays.copyOfRange(b, from, b.length - d.available());
					e[1] = 83;
					Map<Object, byte[]> m = slot == 0 ? u.marks : u.dials;
					Object key = slot == 0 ? hex(id) : (Object)Integer.valueOf(slot);
					if (state == 82) {
						m.remove(key);
					} else {
						m.put(key, e);
					}
				}
			}
			return u;
		}
	}

	synchronized User user(String name) {
		User u = this.users.get(name);
		if (u == null) {
			this.users.put(name, u = new User());
			u.id = this.nextUser++;
			byte[] t = new byte[8];
			this.rnd.nextBytes(t);
			u.token = hex(t);
		}
		return u;
	}

	static byte[] simple(String title, String... texts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF(title);
		for (String t : texts) {
			o.write(1);
			o.writeUTF(t);
		}
		return b.toByteArray();
	}

	/* The page file of a uri: its last path segment, index.html by default. */
	static String file(String uri) {
		uri = uri.replaceAll("[#?].*", "");
		int h = uri.indexOf("://"), i = uri.lastIndexOf('/');
		String f = i < (h < 0 ? 0 : h + 3) ? "" : uri.substring(i + 1);
		return f.length() == 0 ? "index.html" : f;
	}

	static String resolve(String base, String href) {
		if (href.startsWith("#") || href.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return href;
		}
		base = base.replaceAll("[#?].*", "");
		int h = base.indexOf("://"), i;
		h = h < 0 ? 0 : h + 3;
		if (href.startsWith("/")) {
			return ((i = base.indexOf('/', h)) < 0 ? base : base.substring(0, i)) + href;
		}
		return ((i = base.lastIndexOf('/')) < h ? base + "/" : base.substring(0, i + 1)) + href;
	}

	static String attr(String tag, String name) {
		Matcher m = Pattern.compile("(?i)(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
		return m.find() ? clean(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3)) : null;
	}

	static String clean(String s) {
		s = s.replaceAll("\\s+", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ");
		return s.replace("&amp;", "&").trim();
	}

	static void utfs(DataOutputStream o, int tag, String... s) throws IOException {
		o.write(tag);
		for (String x : s) {
			o.writeUTF(x);
		}
	}

	/* Renders the page file of the uri into the page format, or null when there is none. */
	byte[] render(String uri, boolean images) throws IOException {
		File f = new File(this.dir, file(uri));
		if (!f.isFile()) {
			return null;
		}
		String h = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), title = null, href = null, sel = null;
		StringBuilder label = null;
		String value = null;
		List<String> opts = new ArrayList<String>();
		boolean multi = false, inTitle = false;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (int p = 0, lt, gt; p < h.length(); p = gt + 1) {
			lt = h.indexOf('<', p);
			lt = lt < 0 ? h.length() : lt;
			String text = clean(h.substring(p, lt));
			if (inTitle) {
				title = text;
			} else if (href != null || label != null) {
				label.append(label.length() > 0 && text.length() > 0 ? " " : "").append(text);
			} else if (sel == null && text.length() > 0) {
				utfs(o, 1, text);
			}
			if ((gt = h.indexOf('>', lt)) < 0) {
				break;
			}
			String tag = h.substring(lt + 1, gt).trim(), name = tag.split("[\\s/]", 2)[0].toLowerCase();
			name = tag.startsWith("/") ? "/" + tag.substring(1).trim().toLowerCase() : name;
			String a;
			if (name.equals("title") || name.equals("/title")) {
				inTitle = name.equals("title");
			} else if (name.equals("a")) {
				if ((a = attr(tag, "name")) != null) {
					utfs(o, 3, a);
				}
				if ((a = attr(tag, "href")) != null) {
					href = resolve(uri, a);
					label = new StringBuilder();
				}
			} else if (name.equals("/a") && href != null) {
				utfs(o, 2, label.length() > 0 ? label.toString() : href, href);
				href = null;
				label = null;
			} else if (name.equals("input")) {
				String type = attr(tag, "type"), v = attr(tag, "value");
				if ("submit".equalsIgnoreCase(type)) {
					utfs(o, 2, v != null ? v : "Submit", "cmd:92");
				} else if (type == null || type.equalsIgnoreCase("text")) {
					utfs(o, 4, String.valueOf(attr(tag, "name")), v != null ? v : "");
				}
			} else if (name.equals("img") && images && (a = attr(tag, "src")) != null) {
				File img = new File(this.dir, file(resolve(uri, a)));
				if (img.isFile()) {
					byte[] d = java.nio.file.Files.readAllBytes(img.toPath());
					o.write(6);
					o.writeInt(d.length);
					o.write(d);
				}
			} else if (name.equals("select")) {
				sel = String.valueOf(attr(tag, "name"));
				multi = tag.matches("(?is).*\\smultiple\\b.*");
				opts.clear();
			}
			if (label != null && href == null && (name.equals("option") || name.equals("/option") || name.equals("/select"))) {
				opts.add(label.toString());
				opts.add(value != null ? value : label.toString());
				label = null;
			}
			if (name.equals("option") && sel != null) {
				value = attr(tag, "value");
				label = new StringBuilder();
			} else if (name.equals("/select") && sel != null) {
				o.write(5);
				o.writeUTF(sel);
				o.write(multi ? 1 : 0);
				o.writeShort(opts.size() / 2);
				for (String x : opts) {
					o.writeUTF(x);
				}
				sel = null;
			}
		}
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		new DataOutputStream(r).writeUTF(title != null && title.length() > 0 ? title : uri);
		b.writeTo(r);
		return r.toByteArray();
	}
}
