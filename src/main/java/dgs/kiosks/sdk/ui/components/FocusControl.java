/*
 * Keeps one process-wide focus owner for IRaspuiFocusClient components, plus a priority-sorted
 * list used to cycle focus. changeFocus, holding the instance lock, calls raspuiFocusLost on the
 * old owner before raspuiFocusGained on the new one. playCtrlCode forwards key and caret codes to
 * the current owner on the event thread, and a daemon thread toggles the owner's caret every 500
 * ms.
 */
package dgs.kiosks.sdk.ui.components;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Shared focus manager or round robin focus implementation with priorities for components implementing
 * IRaspuiFocusClient interface
 */
public class FocusControl {
	
	private static FocusControl defaultFocusControl;

	/**
	 * The argument does not affect the result; every caller gets the same lazily created instance.
	 */
	public static FocusControl getFocusControl(IRaspuiFocusClient client) {
		if (defaultFocusControl == null) {
			defaultFocusControl = new FocusControl();
		}
		return defaultFocusControl;
	}

	private FocusControl() {
		// Every 500 ms the focused client is told to toggle its caret blink; the thread runs until
		// interrupted and, as a daemon, does not keep the application from exiting.
		Thread blink = new Thread(() -> {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(500);
					synchronized (this) {
						if (focusedClient != null) {
							IRaspuiFocusClient fc = focusedClient;
							// caret blink repaint runs on the event dispatch thread
							EventQueue.invokeLater(() -> {
								fc.raspuiFocusRepaint();
							});
						}
					}
				}
			} catch (InterruptedException e) {
			}
		}, "Focus repaint");
		blink.setDaemon(true);
		blink.start();
	}

	ArrayList<IRaspuiFocusClient> focusClients = new ArrayList<>();

	/**
	 * Index of the client last chosen by focusFirstAvailable, focusNext or focusLast; changeFocus
	 * does not update it, so cycling continues from here rather than from the focused client.
	 */
	int listPosition;

	IRaspuiFocusClient focusedClient;

	public void changeFocus(IRaspuiFocusClient newClient) {
		synchronized (this) {
			if (focusedClient != null) {
				focusedClient.raspuiFocusLost();
			}
			focusedClient = newClient;
			if (focusedClient != null) {
				focusedClient.raspuiFocusGained();
			}
		}
	}

	/**
	 * Ascending priority, so lower values come first when cycling; the list sort is stable, so
	 * equal priorities keep their registration order.
	 */
	Comparator<IRaspuiFocusClient> comparator = (a, b) -> Integer.compare(
			a.raspuiFocusGetPriority(), b.raspuiFocusGetPriority());

	public void registerFocusable(IRaspuiFocusClient client) {
		if (client == null) {
			return;
		}
		if (!focusClients.contains(client)) {
			focusClients.add(client);
			focusClients.sort(comparator);
		}
	}

	public void unregisterFocusable(IRaspuiFocusClient client) {
		if (focusClients.remove(client)) {
			focusClients.sort(comparator);
		}
		synchronized (this) {
			if (client == focusedClient) {
				if (focusedClient != null) {
					focusedClient.raspuiFocusLost();
				}
				focusedClient = null;
			}
		}
	}

	public void clearFocus() {
		focusClients.clear();
		synchronized (this) {
			if (focusedClient != null) {
				focusedClient.raspuiFocusLost();
			}
			focusedClient = null;
		}
	}

	public void focusFirstAvailable() {
		listPosition = 0;
		if (listPosition < focusClients.size()) {
			changeFocus(focusClients.get(listPosition));
		}
	}

	public void focusNext() {
		if (focusClients.isEmpty()) {
			return;
		}
		if (focusClients.size() == 1) {
			focusFirstAvailable();
		}
		// Example with 3 clients at position 2: the next index is (2+1)%3 = 0, and from 0
		// focusLast gives (0-1+3)%3 = 2.
		listPosition = (listPosition + 1) % focusClients.size();
		changeFocus(focusClients.get(listPosition));
	}

	public void focusLast() {
		if (focusClients.isEmpty()) {
			return;
		}
		if (focusClients.size() == 1) {
			focusFirstAvailable();
		}
		listPosition = (listPosition - 1 + focusClients.size()) % focusClients.size();
		changeFocus(focusClients.get(listPosition));
	}

	public void playCtrlCode(FocusControlCode ctrlCode, String ctrlData) {
		synchronized (this) {
			if (focusedClient != null) {
				IRaspuiFocusClient fc = focusedClient;
				// The owner is captured now, so a focus change before the event thread runs does
				// not redirect this code.
				EventQueue.invokeLater(() -> {
					fc.raspuiFocusPlay(ctrlCode, ctrlData);
				});
			}
		}
	}

}
