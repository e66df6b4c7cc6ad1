import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * The MIDlet: loads the saved state, creates the UI and shows the start page.
 */
public final class AppController
extends MIDlet {
	public static AppController instance;
	public static BrowserCanvas ui;
	public static int serverIndex = -1;
	public static boolean probing;
	public static String searchTemplate;
	private static Hashtable texts;

	public final void startApp() {
		if (ui != null) {
			return;
		}
		instance = this;
		Page.loadState();
		ui = new BrowserCanvas();
		ui.views.addElement(new ServerConnection(1, null));
		Display.getDisplay(this).setCurrent(ui);
		ui.setFullscreen(Page.fullscreen);
		ui.open(Page.uriFor(65));
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		Page.saveState();
	}

	public static void exitApp() {
		Page.saveState();
		ui.timer.cancel();
		instance.notifyDestroyed();
	}

	public static void start(Runnable r) {
		new Thread(r).start();
	}

	public static void runTask(Task task) {
		AppController.start(task);
	}

	public static void scheduleSync() {
		if (Page.pendingSync == null) {
			Page.pendingSync = new Task(31);
			Page.pendingSync.dueTime = System.currentTimeMillis() + 10000;
			ui.timer.schedule(Page.pendingSync, 1000, 1000);
		}
	}

	/* Asks for the query, then opens the template with it in place of %s. */
	public static void search(String template, String query, int unused, boolean direct) {
		if (!direct) {
			searchTemplate = template;
			ui.openAddressBar(query);
			return;
		}
		int i = template.indexOf("%s");
		ui.open(i < 0 ? template : template.substring(0, i) + Page.urlEncode(query) + template.substring(i + 2));
	}

	public static String getText(int id) {
		if (texts == null) {
			texts = new Hashtable();
			try {
				InputStream in = Page.openResource(1);
				byte[] all = new byte[4096];
				int n = 0;
				for (int r; (r = in.read(all, n, all.length - n)) > 0; n += r) {
				}
				closeQuietly(in);
				String s = new String(all, 0, n, "UTF-8");
				for (int from = 0, to; from < s.length(); from = to + 1) {
					if ((to = s.indexOf('\n', from)) < 0) {
						to = s.length();
					}
					int eq = s.indexOf('=', from);
					if (eq > from && eq < to) {
						texts.put(new Integer(Integer.parseInt(s.substring(from, eq))), s.substring(eq + 1, to));
					}
				}
			}
			catch (Throwable e) {
				// no strings: ids are shown
			}
		}
		String text = (String)texts.get(new Integer(id));
		return text != null ? text : "#" + id;
	}

	public static void closeQuietly(Object o) {
		try {
			if (o instanceof InputStream) {
				((InputStream)o).close();
			} else if (o instanceof OutputStream) {
				((OutputStream)o).close();
			} else if (o instanceof Connection) {
				((Connection)o).close();
			}
		}
		catch (Throwable e) {
			// already closed
		}
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		}
		catch (Throwable e) {
			// there was none
		}
	}

	public static int addRecord(RecordStore rs, byte[] blob) throws RecordStoreException {
		return rs.addRecord(blob, 0, blob.length);
	}

	public static void closeStore(RecordStore rs) {
		try {
			rs.closeRecordStore();
		}
		catch (Throwable e) {
			// not open
		}
	}
}
