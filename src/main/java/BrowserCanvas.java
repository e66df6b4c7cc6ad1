import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
 * The screen: a stack of views (the main view, then menus, dialogs and overlays), the top bar
 * and the soft-key bar. Keys and pointer go to the top view.
 */
public final class BrowserCanvas
extends Canvas
implements CommandListener {
	public Vector views = new Vector();
	public Timer timer = new Timer();
	public boolean hotkeyPressed;
	private ServerConnection font;
	private TextBox editor;
	private Command ok = new Command("OK", Command.OK, 1);
	private Command cancel = new Command("Cancel", Command.CANCEL, 2);
	private long pressTime;
	private boolean loading;

	public BrowserCanvas() {
		this.setFullScreenMode(true);
		Page.screenWidth = this.getWidth();
		Page.screenHeight = this.getHeight();
		Page.colorDisplay = Display.getDisplay(AppController.instance).isColor();
		Page.softKeyBarHeight = Font.getDefaultFont().getHeight() + 4;
		Page.makeShadows();
		this.timer.schedule(new Task(0), 50, 50);
	}

	public final ServerConnection mainView() {
		return (ServerConnection)this.views.elementAt(0);
	}

	private ServerConnection topView() {
		return (ServerConnection)this.views.lastElement();
	}

	public final boolean hasTopBar() {
		return !Page.fullscreen;
	}

	public final boolean hasSoftKeyBar() {
		return !Page.fullscreen && !Page.softKeysOverlay;
	}

	/* Opens the uri in the main view, closing what stands above it. */
	public final void open(String uri) {
		this.views.setSize(1);
		this.mainView().navigate(uri, null, null);
		this.repaint();
	}

	public final void showScreen(String uri, String body, int mode, ServerConnection parent) {
		ServerConnection view = new ServerConnection(mode, parent);
		this.views.addElement(view);
		view.navigate(uri, null, body);
		this.repaint();
	}

	public final void closeScreen(ServerConnection view) {
		if (view.parentScreen != null) {
			this.views.removeElement(view);
		}
		this.repaint();
	}

	public final void showOptions() {
		this.open(Page.uriFor(73));
	}

	public final void setFullscreen(boolean on) {
		Page.fullscreen = on;
		this.sizeChanged(this.getWidth(), this.getHeight());
	}

	public final void openAddressBar(String text) {
		this.editor = new TextBox("", text, 1024, TextField.ANY);
		this.editor.addCommand(this.ok);
		this.editor.addCommand(this.cancel);
		this.editor.setCommandListener(this);
		Display.getDisplay(AppController.instance).setCurrent(this.editor);
	}

	public final void commandAction(Command c, Displayable d) {
		Display.getDisplay(AppController.instance).setCurrent(this);
		String text = this.editor.getString();
		String template = AppController.searchTemplate;
		AppController.searchTemplate = null;
		Page page = this.topView().currentPage;
		if (c == this.ok) {
			if (page != null && page.selectedLink != null) {
				page.submit(text);
			} else if (template != null) {
				AppController.search(template, text, 0, true);
			} else {
				this.open("ext:" + text);
			}
		}
		if (page != null) {
			page.selectedLink = null;
		}
		this.repaint();
	}

	public final void showMessage(String title, String text) {
		Display.getDisplay(AppController.instance).setCurrent(new Alert(title, text, null, AlertType.INFO), this);
	}

	public final void onLoadStarted() {
		this.loading = true;
		this.repaint();
	}

	public final void onLoadProgress() {
		this.repaint();
	}

	public final void onLoadFinished() {
		this.loading = false;
		this.repaint();
	}

	protected final void sizeChanged(int w, int h) {
		Page.screenWidth = w;
		Page.screenHeight = h;
		for (int i = 0; i < this.views.size(); ++i) {
			((ServerConnection)this.views.elementAt(i)).layout();
		}
		this.repaint();
	}

	/* One animation step: the slide between pages and the page's own timers. */
	public final void tick() {
		boolean running = Page.animating;
		Page.animating = false;
		for (int i = 0; i < this.views.size(); ++i) {
			ServerConnection view = (ServerConnection)this.views.elementAt(i);
			view.stepAnimation(running);
			Page.animating |= view.dragOffsetX != 0;
		}
		if (running) {
			this.repaint();
		}
	}

	protected final void paint(Graphics g) {
		Page.fillRect(g, 0, 0, Page.screenWidth, Page.screenHeight, 16777215);
		for (int i = 0; i < this.views.size(); ++i) {
			ServerConnection view = (ServerConnection)this.views.elementAt(i);
			synchronized (view) {
				view.paintBody(g);
				if (view.currentPage != null) {
					view.paint(g);
				}
			}
		}
		if (this.hasTopBar()) {
			Page.fillGradient(g, 0, 0, Page.screenWidth, Page.topBarHeight, Page.themeColors[6], Page.themeColors[4]);
			try {
				if (this.font == null) {
					this.font = new ServerConnection(false);
				}
				Page page = this.mainView().currentPage;
				String title = (this.loading ? "... " : "") + (page == null || page.title == null ? "" : page.title);
				this.font.selectCell(0);
				int x = Math.max(2, Page.screenWidth - this.font.measureText(title) >> 1);
				for (int i = 0; i < title.length() && this.font.cells != null; ++i) {
					x += this.font.drawChar(g, title.charAt(i), x, 2);
				}
			}
			catch (Throwable e) {
				// no font: the bar stays plain
			}
		}
		ServerConnection top = this.topView();
		top.updateSoftKeys();
		int y = Page.screenHeight - Page.softKeyBarHeight;
		if (this.hasSoftKeyBar()) {
			Page.fillGradient(g, 0, y, Page.screenWidth, Page.softKeyBarHeight, Page.themeColors[6], Page.themeColors[4]);
		}
		g.setFont(Font.getDefaultFont());
		g.setColor(Page.themeColors[0]);
		g.drawString(AppController.getText(Page.leftSoftKey), 2, y + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(AppController.getText(Page.rightSoftKey), Page.screenWidth - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
	}

	/* The command a soft-key label stands for. */
	private static String softKeyUri(int label) {
		switch (label) {
			case 0: return "menu:" + Page.uriFor(60);
			case 1: return Page.uriFor(116);
			case 2: return Page.uriFor(121);
			case 3: return Page.uriFor(122);
			case 5: return Page.uriFor(113);
			case 6: return Page.uriFor(115);
			case 23: return Page.uriFor(79);
			default: return Page.uriFor(114);
		}
	}

	protected final void keyPressed(int keyCode) {
		this.key(keyCode, 0);
	}

	protected final void keyRepeated(int keyCode) {
		this.key(keyCode, 1);
	}

	private void key(int keyCode, int repeat) {
		ServerConnection top = this.topView();
		top.updateSoftKeys();
		if (this.hotkeyPressed && keyCode > 48 && keyCode <= 57) {
			this.hotkeyPressed = false;
			top.navigate("speeddial:" + (keyCode - 49), null, null);
		} else if (keyCode == -6 || keyCode == -7) {
			top.navigate(softKeyUri(keyCode == -6 ? Page.leftSoftKey : Page.rightSoftKey), null, null);
		} else if (top.currentPage != null) {
			this.hotkeyPressed = false;
			top.handleKey(keyCode >= 48 && keyCode <= 57 ? keyCode : this.getGameAction(keyCode), repeat);
		}
		this.repaint();
	}

	protected final void pointerPressed(int x, int y) {
		this.pressTime = System.currentTimeMillis();
		if (y >= Page.screenHeight - Page.softKeyBarHeight) {
			this.pressTime = 0;
			this.key(x < Page.screenWidth / 2 ? -6 : -7, 0);
			return;
		}
		this.topView().pointerPress(x, y);
		this.repaint();
	}

	protected final void pointerDragged(int x, int y) {
		if (this.pressTime != 0) {
			this.topView().pointerDrag(x, y);
			this.repaint();
		}
	}

	protected final void pointerReleased(int x, int y) {
		if (this.pressTime == 0) {
			return;
		}
		ServerConnection top = this.topView();
		if (System.currentTimeMillis() - this.pressTime > 800) {
			top.pointerHold(x, y);
		} else {
			top.pointerRelease();
		}
		this.repaint();
	}
}
