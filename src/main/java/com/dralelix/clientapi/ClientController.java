/*
 * Central singleton of a session. start picks the simulated or the live protocol from
 * ClientRegistry.running, gives it a new PacketDispatcher and starts it. The later calls
 * (configure, the trouble-code requests, timeouts and faults) go to that protocol, so start must
 * run before them. One daemon timer runs a 5-second response timeout that the protocol is told
 * about. initServices resets the shared registry state between sessions.
 */
package com.dralelix.clientapi;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

enum ClientController {
	INSTANCE;

	ClientCallbacks protocol;
	UserVehicleNotifier listener;
	int service;
	private final Timer timer = new Timer(true);
	private TimerTask timeout;

	public void resetConnection() {
		ClientController.INSTANCE.protocol.onClear();
	}

	public void reportFault(int faultCode) {
		// The listener hears the error before the protocol stops, so the caller gets the code
		// ahead of any disconnection.
		ClientController.INSTANCE.listener.notifyError(faultCode);
		ClientController.INSTANCE.protocol.onStop();
	}

	void start(int service) {
		this.service = service;
		protocol = ClientRegistry.INSTANCE.running ? SimulatorProtocol.INSTANCE : LiveProtocol.INSTANCE;
		protocol.setHandler(new PacketDispatcher());
		protocol.onStart();
	}

	void refresh() {
		if (protocol != null) {
			protocol.onStop();
		}
	}

	void configure(ArrayList<Integer> ids) {
		ClientRegistry.INSTANCE.buildViews();
		if (!IdUtils.isWithinLimits(ids)) {
			return;
		}
		// A null list keeps the current selection, as the simulator does after selecting every id.
		if (ids != null) {
			ClientRegistry.INSTANCE.selectedIds = ids;
		}
		// New lists, never cleared ones: the reader thread may be iterating the old ones.
		ClientRegistry.INSTANCE.syncState.channels = new ArrayList<Channel>();
		ClientRegistry.INSTANCE.syncState.pendingLines = new ArrayList<String>();
		IdUtils.refreshSelection();
		ArrayList<Signal> signals = new ArrayList<Signal>();
		for (Channel channel : ClientRegistry.INSTANCE.syncState.channels) {
			signals.addAll(channel.reading.parameters.values());
		}
		protocol.onPidsUpdated(signals, new ArrayList<Measurement>());
	}

	void sendRequestType1() {
		// OBD mode 01 PID 01: the number of trouble codes.
		protocol.onMessage(new FixedByteBuffer(new byte[] { 0x01, 0x01, 0, 0, 0, 0, 0, 0, 0, 0 }));
	}

	void sendRequestType3() {
		// OBD mode 03: the trouble codes.
		protocol.onMessage(new FixedByteBuffer(new byte[] { 0x03, 0x01, 0, 0, 0, 0, 0, 0, 0, 0 }));
	}

	synchronized void scheduleTimeout() {
		// Only one timeout is pending at a time; scheduling again restarts the 5000 ms.
		cancelTimeout();
		timeout = new TimerTask() {
			@Override
			public void run() {
				protocol.onTimeout();
			}
		};
		timer.schedule(timeout, 5000);
	}

	synchronized void cancelTimeout() {
		if (timeout != null) {
			timeout.cancel();
			timeout = null;
		}
	}

	/**
	 * Restores the state after a session, so that connect can be called again.
	 */
	static void initServices() {
		INSTANCE.cancelTimeout();
		ClientRegistry.INSTANCE.scheduler = new ByteUtils();
		ClientRegistry.INSTANCE.syncState = new SyncState();
	}
}
