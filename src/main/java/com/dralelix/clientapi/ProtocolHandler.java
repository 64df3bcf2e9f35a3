/*
 * Relays protocol events to the controller's listener and protocol objects, and builds the
 * outgoing request packets. Each builder writes a five-byte header and then the encrypted payload,
 * whose first byte is the request type. finishPacket then overwrites byte 1 with a length and
 * appends a checksum. The PID request reads the scheduler status codes stored from a type 19
 * reply, so it depends on that reply having been handled.
 */
package com.dralelix.clientapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class ProtocolHandler {
	public void checkConnection() {
		// A vehicle id of -1, stored when the type 20 reply carries -1, makes the protocol reset;
		// any other id refreshes.
		if (ClientRegistry.INSTANCE.syncState.vehicleId == -1) {
			ClientController.INSTANCE.protocol.onReset();
		} else {
			ClientController.INSTANCE.protocol.onRefresh();
		}
	}

	public void disconnect() {
		// Services are re-initialised before the listener hears of the disconnection, and
		// notifyDisconnected then clears the controller's protocol.
		ClientController.initServices();
		ClientController.INSTANCE.listener.notifyDisconnected();
	}

	public void publishCachedData() {
		ArrayList<Data> carsData = new ArrayList<Data>();
		for (Channel channel : ClientRegistry.INSTANCE.syncState.channels) {
			// Only channels whose reading.update() returns true are reported, and the listener is
			// called even with an empty list.
			if (channel.reading.update()) {
				Data data = new Data();
				data.signalName = channel.name;
				data.signalId = channel.id;
				data.hasExtra = true;
				data.timestamp = System.currentTimeMillis();
				data.unit = channel.unit;
				data.value = channel.reading.result;
				carsData.add(data);
			}
		}
		ClientController.INSTANCE.listener.notifyNewData(carsData);
	}

	public void refreshIfNeeded() {
		if (!ClientRegistry.INSTANCE.scheduler.ready) {
			ClientController.INSTANCE.protocol.onTimeout();
		}
	}

	public void clearListener() {
		ClientController.INSTANCE.configure(null);
	}

	public void resetSession() {
		ClientRegistry.INSTANCE.scheduler.resetScheduler();
		ClientController.INSTANCE.listener.notifyConnected();
	}

	public void sendError412() {
		reportError(412);
	}

	public void sendError413() {
		reportError(413);
	}

	public void sendError414() {
		reportError(414);
	}

	public void sendError414Retry() {
		reportError(414);
	}

	public void sendError414Fallback() {
		reportError(414);
	}

	/**
	 * Called after a type 19 reply; it hands the protocol a ten-byte zero buffer.
	 */
	public void sendPlaceholder() {
		ClientController.INSTANCE.protocol.onMessage(new FixedByteBuffer(new byte[10]));
	}

	public void notifyDtcCodes() {
		ClientController.INSTANCE.listener
				.notifyDtcCodes(ClientRegistry.INSTANCE.syncState.dtcCodes);
	}

	public void notifyDtcCount() {
		ClientController.INSTANCE.listener
				.notifyDtcCount(ClientRegistry.INSTANCE.syncState.dtcCount);
	}

	public void handleSettings() {
		BduChecker.INSTANCE.checkExists();
	}

	public void requestRefresh() {
		ClientController.INSTANCE.protocol.onRefresh();
	}

	/**
	 * The listener hears the code first, and notifyError also flags the scheduler, before the
	 * protocol is stopped.
	 */
	public void reportError(int code) {
		ClientController.INSTANCE.listener.notifyError(code);
		ClientController.INSTANCE.protocol.onStop();
	}

	private static FixedByteBuffer finishPacket(FixedByteBuffer buffer) {
		// Byte 1 becomes the count minus two, taken before the checksum is added. A 5-byte header
		// plus 8 payload bytes writes 11, and then the checksum over those 13 bytes is appended.
		buffer.set((byte) (buffer.getCount() - 2), 1);
		buffer.append(ProtocolUtils.computeChecksum(buffer.toArray()));
		return buffer;
	}

	private static FixedByteBuffer writeHeader(FixedByteBuffer buffer) {
		// Byte 1 is a placeholder that finishPacket overwrites with the length.
		buffer.append((byte) 17);
		buffer.append((byte) 17);
		buffer.append((byte) 2);
		buffer.append((byte) 17);
		buffer.append((byte) 17);
		return buffer;
	}

	static byte[] buildInitRequest() {
		FixedByteBuffer buf = writeHeader(new FixedByteBuffer(150));
		byte[] payload = new byte[] { 17, 1, 1 };
		payload = encryptPayload(payload);
		for (byte b : payload) {
			buf.append(b);
		}
		return finishPacket(buf).toArray();
	}

	static byte[] buildKeepAlive() {
		FixedByteBuffer buf = writeHeader(new FixedByteBuffer(150));
		byte[] payload = new byte[] { 18, 0 };
		payload = encryptPayload(payload);
		for (byte b : payload) {
			buf.append(b);
		}
		return finishPacket(buf).toArray();
	}

	static byte[] buildStatusRequest() {
		FixedByteBuffer buf = writeHeader(new FixedByteBuffer(150));
		byte[] payload = new byte[] { 19, 0 };
		payload = encryptPayload(payload);
		for (byte b : payload) {
			buf.append(b);
		}
		return finishPacket(buf).toArray();
	}

	static byte[] buildVersionRequest() {
		FixedByteBuffer buf = writeHeader(new FixedByteBuffer(150));
		byte[] payload = new byte[] { 20, 0 };
		payload = encryptPayload(payload);
		for (byte b : payload) {
			buf.append(b);
		}
		return finishPacket(buf).toArray();
	}

	static byte[] buildRequest(byte[] data) {
		FixedByteBuffer buf = writeHeader(new FixedByteBuffer(150));
		FixedByteBuffer content = new FixedByteBuffer(150);
		content.append((byte) 21);
		// After the type byte comes a length byte of 10, then ten zero bytes when data is null;
		// otherwise the bytes of data follow as given.
		content.append((byte) 10);
		if (data == null) {
			for (int i = 0; i < 10; ++i) {
				content.append((byte) 0);
			}
		} else {
			for (byte b : data) {
				content.append(b);
			}
		}
		byte[] payload = encryptPayload(content.toArray());
		for (byte b : payload) {
			buf.append(b);
		}
		return finishPacket(buf).toArray();
	}

	static byte[] buildPidRequest(ArrayList<Signal> signals, ArrayList<Measurement> measurements) {
		FixedByteBuffer buf = writeHeader(new FixedByteBuffer(150));
		FixedByteBuffer content = new FixedByteBuffer(150);
		// Type 22 is followed by one section per status code, in stored order. Each code 2 adds a
		// measurement list, and the first code 0 or 1 adds the signal id list once; other codes
		// add nothing.
		content.append((byte) 22);
		boolean stopIndexingTypes = false;
		int idx = 0;
		int[] keys = ClientRegistry.INSTANCE.scheduler.statusCodes;
		int len = keys.length;
		while (idx < len) {
			int message_type = keys[idx];
			switch (message_type) {
			case 2: {
				FixedByteBuffer buffer = new FixedByteBuffer(50);
				// Measurements are deduplicated by the key from subtype and type. The length byte
				// is five per entry (type, 0, subtype, extra, 0), and HashMap iteration order, not
				// list order, sets the entry order.
				HashMap<String, Measurement> map = new HashMap<String, Measurement>();
				for (Measurement pid : measurements) {
					String key = IdUtils.formatKey(pid.subtype, pid.type);
					if (map.containsKey(key)) continue;
					map.put(key, pid);
				}
				int size = map.keySet().size() * 5;
				buffer.append((byte) size);
				Iterator<Measurement> iterator = map.values().iterator();
				while (iterator.hasNext()) {
					Measurement pid2 = iterator.next();
					buffer.append(pid2.type);
					buffer.append((byte) 0);
					buffer.append(pid2.subtype);
					buffer.append(pid2.extra);
					buffer.append((byte) 0);
				}
				for (byte b : buffer.toArray()) {
					content.append(b);
				}
				break;
			}
			case 1:
			case 0: {
				// A null signals list skips this section without setting the flag, so later 0 or 1
				// codes add nothing either.
				if (stopIndexingTypes || signals == null) break;
				stopIndexingTypes = true;
				for (byte b : encodeMsgIds(signals)) {
					content.append(b);
				}
				break;
			}
			}
			++idx;
		}
		byte[] payload = encryptPayload(content.toArray());
		for (byte b : payload) {
			buf.append(b);
		}
		return finishPacket(buf).toArray();
	}

	/**
	 * Deduplicates signals by the label of their message id, then writes a length byte of four per
	 * id and each id big-endian in HashMap order. Bit 0x20 of the top byte is set for category 2
	 * and cleared for category 1, so id 0x7E8 of category 2 becomes 20 00 07 E8. The byte cast
	 * keeps only the low eight bits, so 64 ids would write a length of 0.
	 */
	private static byte[] encodeMsgIds(ArrayList<Signal> signals) {
		FixedByteBuffer buffer = new FixedByteBuffer(50);
		HashMap<String, Signal> map = new HashMap<String, Signal>();
		Iterator<Signal> iterator = signals.iterator();
		Signal signal;
		while (iterator.hasNext()) {
			signal = iterator.next();
			String key = IdUtils.formatIdLabel(signal.msgId);
			if (map.containsKey(key)) continue;
			map.put(key, signal);
		}
		int size = map.keySet().size() << 2;
		buffer.append((byte) size);
		iterator = map.values().iterator();
		while (iterator.hasNext()) {
			signal = iterator.next();
			int msgId = signal.msgId;
			byte[] bytes = new byte[4];
			bytes[3] = (byte) msgId;
			bytes[2] = (byte) (msgId >> 8);
			bytes[1] = (byte) (msgId >> 16);
			bytes[0] = (byte) (msgId >>> 24);
			if (signal.category == 2) {
				bytes[0] = (byte) (bytes[0] | 32);
			} else if (signal.category == 1) {
				bytes[0] = (byte) (bytes[0] & 223);
			}
			buffer.append(bytes[0]);
			buffer.append(bytes[1]);
			buffer.append(bytes[2]);
			buffer.append(bytes[3]);
		}
		return buffer.toArray();
	}

	/**
	 * Returns the DesCipher result, or null after printing the stack trace when encryption throws.
	 */
	static byte[] encryptPayload(byte[] data) {
		byte[] retVal = null;
		try {
			retVal = DesCipher.encrypt(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
}
