/* Runs the MIDlet in-process in a headless emulator, once per JVM, so MIDP classes work in tests. */
final class Emulator {
	private static boolean started;

	static synchronized void start() throws InterruptedException {
		if (started) {
			return;
		}
		started = true;
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppController"});
		for (int i = 0; i < 100 && (AppController.ui == null || AppController.ui.mainView().currentPage == null); ++i) {
			Thread.sleep(100);
		}
	}
}
