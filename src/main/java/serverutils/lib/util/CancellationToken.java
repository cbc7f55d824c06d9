/*
 * A cancel flag that check() turns into an exception only while the token is enabled.
 */
package serverutils.lib.util;

import java.util.concurrent.CancellationException;

public class CancellationToken {
	private volatile boolean enabled;
	private volatile boolean cancelled;

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void clear() {
		cancelled = false;
	}

	public void check() {
		if (enabled && cancelled) {
			throw new CancellationException("Backup cancelled");
		}
	}
}
