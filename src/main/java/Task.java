/*
 * Runs one background job, chosen by kind, when a Timer or thread calls run(): kind 0 ticks the
 * UI, kind 12 reloads the main view only while Page.autoRefresh is on, kind 30 hands the exchange
 * stream to Page.readSync, and kind 31 sends a sync request, reads its response to the end and
 * finishes the session. Any other kind does nothing. Every Throwable is caught, so a failing job
 * never propagates out of run() into the calling timer thread.
 */
import java.io.DataInputStream;
import java.util.TimerTask;

/*
 * Work done on a timer or a thread of its own: 0 animation step, 12 auto refresh,
 * 30 read a channel the server opened, 31 sync now.
 */
public final class Task
extends TimerTask {
	public int kind;
	public ServerConnection owner;
	public Exchange exchange;
	public long dueTime;

	public Task(int kind) {
		this.kind = kind;
	}

	public final void run() {
		try {
			switch (this.kind) {
				case 0: {
					AppController.ui.tick();
					return;
				}
				case 12: {
					if (Page.autoRefresh) {
						AppController.ui.mainView().reload();
					}
					return;
				}
				case 30: {
					Page.readSync(new DataInputStream(this.exchange));
					return;
				}
				case 31: {
					// While this task is still Page.pendingSync and its due time lies ahead, this
					// run is skipped; otherwise it cancels itself and fires once.
					if (Page.pendingSync == this && System.currentTimeMillis() < this.dueTime) {
						return;
					}
					this.cancel();
					// a timer that repeats the task after cancel() finds it spent
					this.kind = -1;
					Object[] headers = new Object[60];
					headers[53] = "myopera:async";
					Exchange e = ServerConnection.request(headers, new int[60]);
					if (e != null) {
						// The response body is read to end of stream and discarded before the
						// session is finished.
						while (e.read() >= 0) {
						}
						e.connection.finishSession();
					}
					return;
				}
				default: {
					return;
				}
			}
		}
		catch (Throwable e) {
			// a failed background task is retried by the next request
		}
	}
}
