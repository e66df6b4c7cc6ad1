/*
 * Checks the codecs in ServerConnection and Page against the JDK's: SHA-256, HMAC-SHA256, RC4, raw
 * inflate, RSA with exponent 65537, plus the bitmap font's width table and the record-store save
 * and load. ServerConnection is built through a different constructor for each role, and call()
 * reaches members that are not public through reflection. Every test instance has its own Random
 * seeded with 7, so the inputs are the same on every run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/* ServerConnection's and Page's codecs against the JDK's. */
public class CodecTest {
	private final Random random = new Random(7);

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	/* Calls the ServerConnection constructor (name null) or method taking exactly these argument types. */
	private Object call(Object target, String name, Object... args) throws Exception {
		Class<ServerConnection> c = ServerConnection.class;
		for (Executable e : name == null ? c.getDeclaredConstructors() : c.getDeclaredMethods()) {
			Class<?>[] types = e.getParameterTypes();
			boolean match = (name == null || name.equals(e.getName())) && types.length == args.length;
			for (int i = 0; match && i < args.length; ++i) {
				// An Integer argument matches only a primitive int parameter, every other argument
				// must match its exact runtime class, and no argument may be null since getClass
				// is called on it.
				match = types[i] == (args[i] instanceof Integer ? int.class : args[i].getClass());
			}
			if (match) {
				e.setAccessible(true);
				// The first member whose name and types match is used; setAccessible lets the test
				// call members that are not public.
				return e instanceof Constructor ? ((Constructor<?>)e).newInstance(args) : ((Method)e).invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private byte[] bytes(int len) {
		byte[] b = new byte[len];
		// JUnit makes a fresh instance per test, so a test's data depends only on the calls it
		// makes itself.
		this.random.nextBytes(b);
		return b;
	}

	@Test
	public void sha256() throws Exception {
		ServerConnection sha = new ServerConnection(0, 0, 0, 0, 0);
		byte[] out = new byte[32];
		// Lengths 55 to 65 sit where SHA-256 padding goes from one to two 64-byte blocks; 0 checks
		// the empty message.
		for (int len : new int[] {0, 1, 55, 56, 63, 64, 65, 1000}) {
			byte[] data = this.bytes(len);
			// Each message goes in as two uneven pieces to test buffering across calls, and the
			// object is reused, so finishDigest must also reset it.
			sha.update(data, 0, len / 3);
			sha.update(data, len / 3, len - len / 3);
			sha.finishDigest(out);
			assertArrayEquals("len " + len, MessageDigest.getInstance("SHA-256").digest(data), out);
		}
		sha.update(new byte[] {9, 8, 7}, 1, 2);
		// updateInt must append the int big-endian: after 8 and 7 from offset 1, 0x80FF0102 adds
		// the bytes -128, -1, 1, 2.
		sha.updateInt(0x80FF0102);
		sha.finishDigest(out);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(new byte[] {8, 7, -128, -1, 1, 2}), out);
	}

	@Test
	public void hmacSha256() throws Exception {
		byte[] key = this.bytes(40);
		// The constructor gets the 40-byte key and offset 8, and the JDK Mac is keyed with the 32
		// bytes from offset 8, so both must use that slice.
		Object hmac = this.call(null, null, key, 8);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 8, 32, "HmacSHA256"));
		for (int len : new int[] {100, 3}) {
			byte[] data = this.bytes(len);
			// Two spare bytes in front exercise finishMac's offset; the same object is reused for
			// the second length, so it must reset after finishing.
			byte[] out = new byte[34];
			this.call(hmac, "updateMac", data, 0, len);
			this.call(hmac, "finishMac", out, 2, 32);
			assertArrayEquals("len " + len, mac.doFinal(data), Arrays.copyOfRange(out, 2, 34));
		}
	}

	@Test
	public void rc4() throws Exception {
		byte[] key = this.bytes(32);
		byte[] data = this.bytes(300);
		Cipher cipher = Cipher.getInstance("ARCFOUR", "SunJCE");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		byte[] expected = cipher.doFinal(data);
		Object rc4 = this.call(null, null, key, 0, 0);
		// Encrypting in place in pieces of 77 and 223 bytes must match one JDK pass, so the key
		// stream carries over between calls.
		this.call(rc4, "crypt", data, 0, 77);
		this.call(rc4, "crypt", data, 77, 223);
		assertArrayEquals(expected, data);
	}

	@Test
	public void inflate() throws Exception {
		StringBuilder text = new StringBuilder();
		while (text.length() < 8000) {
			text.append(this.random.nextInt(1 << this.random.nextInt(16))).append(this.random.nextBoolean() ? " word" : "\n");
		}
		byte[] large = new byte[150000];
		for (int i = 0; i < large.length; ++i) {
			// After 20000 random letters the data copies itself from 20000 bytes back, with a
			// fresh letter every 1999 bytes, giving matches at distances above 16384 but within
			// the 32 KiB window.
			large[i] = (byte)(i < 20000 || i % 1999 == 0 ? 'a' + this.random.nextInt(8) : large[i - 20000]);
		}
		// Each case holds the data, the Deflater level and the block type expected in the first
		// header: 0 stored, 1 fixed Huffman, 2 dynamic Huffman.
		Object[][] cases = {{this.bytes(70000), Deflater.NO_COMPRESSION, 0}, {"hello hello hello".getBytes(), Deflater.BEST_SPEED, 1},
				{text.toString().getBytes(), Deflater.DEFAULT_COMPRESSION, 2}, {large, Deflater.DEFAULT_COMPRESSION, 2}};
		for (Object[] c : cases) {
			byte[] data = (byte[])c[0];
			// nowrap true yields raw deflate with no zlib header or checksum.
			Deflater deflater = new Deflater((Integer)c[1], true);
			deflater.setInput(data);
			deflater.finish();
			byte[] packed = new byte[data.length + 1000];
			int n = 0;
			while (!deflater.finished()) {
				n += deflater.deflate(packed, n, packed.length - n);
			}
			deflater.end();
			// BFINAL is bit 0 and BTYPE bits 1 and 2 of the first byte; for example, 0x05 gives 5
			// >> 1 & 3 = 2.
			assertEquals("type", c[2], packed[0] >> 1 & 3);
			// The inflater gets a 32768-byte array, the size of the deflate window, and peekBytes
			// supplies all compressed input at once.
			ServerConnection inflater = new ServerConnection(new byte[32768]);
			inflater.peekBytes(packed, 0, n);
			byte[] out = new byte[data.length];
			for (int got = 0, r; got < out.length; got += r) {
				// At most 5000 bytes per call forces inflate to resume mid-block; a return of 0 or
				// less fails as a stall.
				r = inflater.inflate(out, got, Math.min(5000, out.length - got));
				assertTrue("stalled at " + got, r > 0);
			}
			assertArrayEquals(data, out);
		}
	}

	private byte[] unsigned(BigInteger v) {
		// Returns exactly 128 big-endian bytes: toByteArray adds a leading sign byte when bit 1023
		// is set (129 bytes), which is dropped, and shorter results are right-aligned.
		byte[] b = v.toByteArray();
		byte[] r = new byte[128];
		int n = Math.min(128, b.length);
		System.arraycopy(b, b.length - n, r, 128 - n, n);
		return r;
	}

	@Test
	public void rsa() {
		// Bits 1023 and 0 make an odd 1024-bit modulus, and x is kept below n so it is a valid
		// input.
		BigInteger n = new BigInteger(1024, this.random).setBit(1023).setBit(0);
		BigInteger x = n.subtract(new BigInteger(1000, this.random)).subtract(BigInteger.ONE);
		int[] y = Page.rsaApply(Page.toInts(this.unsigned(x), 0, 128), Page.toInts(this.unsigned(n), 0, 128));
		assertEquals(x.modPow(BigInteger.valueOf(65537), n), new BigInteger(1, Page.intsToBytes(y)));
	}

	/* The second font (the first is the top bar's): widths from resource 0, glyphs from image 4. */
	@Test
	public void bitmapFont() throws Exception {
		// Resource 0 holds two runs of 225 signed deltas; a running sum of the first plus the
		// matching entry of the second gives each width, cut to a byte.
		byte[] deltas = new byte[450];
		new DataInputStream(this.getClass().getResourceAsStream("/0")).readFully(deltas);
		String text = " Az~\u00e9\u0100\u0101\t";
		ServerConnection font = new ServerConnection(true);
		int[] width = new int[225];
		// For example, first deltas 5, 1 and second deltas 0, 2 give widths 5 and 8.
		for (int i = 0, sum = 0; i < 225; ++i) {
			sum += deltas[i];
			width[i] = (byte)(sum + deltas[225 + i]);
		}
		int expected = 0;
		for (char ch : text.toCharArray()) {
			expected += width[ch > 32 && ch <= 256 ? ch - 32 : 0];
		}
		Graphics g = Image.createImage(100, 20).getGraphics();
		// A colour is selected before drawing; drawChar's returned advances must add up to the
		// same width as measureText.
		font.selectCell(0x102030);
		int advance = 0;
		for (char ch : text.toCharArray()) {
			advance += font.drawChar(g, ch, advance, 2);
		}
		assertEquals(expected, font.measureText(text));
		assertEquals(expected, advance);
	}

	private String stored() {
		return Arrays.deepToString(ServerConnection.loadRecords("codec").toArray());
	}

	@Test
	public void storage() {
		Vector<byte[]> all = new Vector<>(Arrays.asList(this.bytes(10), this.bytes(1), this.bytes(300)));
		// With null as the second argument all three records are stored; with all.get(1) only that
		// record is expected to remain.
		assertTrue(ServerConnection.saveRecords("codec", null, all));
		assertEquals(Arrays.deepToString(all.toArray()), this.stored());
		assertTrue(ServerConnection.saveRecords("codec", all.get(1), all));
		assertEquals(Arrays.deepToString(new Object[] {all.get(1)}), this.stored());
		// saveRecord with index 0 must return a positive value and leave that one record as the
		// store's content.
		assertTrue(ServerConnection.saveRecord(0, all.get(2), "codec") > 0);
		assertEquals(Arrays.deepToString(new Object[] {all.get(2)}), this.stored());
	}
}
