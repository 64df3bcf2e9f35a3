/*
 * Declares the callbacks a protocol object receives: its handler, session lifecycle and timeout
 * events, incoming message buffers, and updated signal and measurement lists.
 */
package com.dralelix.clientapi;

import java.util.ArrayList;

interface ClientCallbacks {
	public void setHandler(ProtocolHandler handler);

	public void onStart();

	public void onStop();

	public void onTimeout();

	public void onMessage(FixedByteBuffer buffer);

	public void onPidsUpdated(ArrayList<Signal> signals,
			ArrayList<Measurement> measurements);

	public void onRefresh();

	public void onReset();

	public void onClear();
}
