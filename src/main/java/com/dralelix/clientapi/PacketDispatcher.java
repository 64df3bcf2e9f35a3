/*
 * Decodes framed, encrypted packets and routes their contents into the shared registry and the
 * client callbacks. handleMessage strips the frame, decrypts it with DesCipher and switches on the
 * first byte. A type 19 reply stores per-segment status codes, and each later type 17 message is
 * split into segments whose handling those codes choose. Status 0 and 1 segments are cut into
 * keyed entries and written to channel signals through dispatchPayload. Status 2 segments hold
 * items that are written to channel measurements or read as DTC data. Segment buffers, lengths and
 * counts are static fields shared by handleMessage and the segment walkers, and they persist
 * between messages.
 */
package com.dralelix.clientapi;

import java.security.InvalidParameterException;

final class PacketDispatcher extends ProtocolHandler {
	/**
	 * Static state written by handleMessage and read by processSegments and processSecondSegments;
	 * nothing resets it between messages.
	 */
	private static FixedByteBuffer currentMessage = null;
	private static int segmentLength = 0;
	private static int secondSegmentLength = 0;
	private static int blockLength = 0;
	private static FixedByteBuffer segmentBuffer = null;
	private static FixedByteBuffer secondSegmentBuffer = null;
	private static FixedByteBuffer blockBuffer = null;
	private static int segmentCount = 0;
	private static int secondSegmentCount = 0;

	static void handleMessage(byte[] message) {
		// Three bytes of the reported length are not copied, so a reported length of 19 with a
		// 5-byte header copies the 16 bytes at indexes 5 to 20. The check drops frames whose
		// length is under 3, whose header length is negative, or whose payload runs past the
		// array.
		int total = ProtocolUtils.getPayloadLength(message);
		int payloadLength = total - 3;
		int offset = ProtocolUtils.getHeaderLength(message);
		if (payloadLength < 0 || offset < 0 || offset + payloadLength > message.length) {
			return;
		}

		currentMessage = new FixedByteBuffer(payloadLength);
		for (int k = offset; k < offset + payloadLength; ++k) {
			currentMessage.append(message[k]);
		}

		boolean hasNewValues = false;
		byte[] plain = null;
		// A decryption failure is printed and leaves plain null, so the check below drops the
		// message.
		try {
			plain = DesCipher.decrypt(currentMessage.toArray());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (plain == null || plain.length == 0) {
			return;
		}
		currentMessage = new FixedByteBuffer(plain, payloadLength);
		boolean atItemStart;
		byte[] cBytes = currentMessage.toArray();
		atItemStart = false;
		// Type 16 messages go to LiveProtocol unchanged; since byte 0 is then 16, none of the
		// later type checks match.
		if (cBytes[0] == 16) {
			atItemStart = true;
		}
		if (atItemStart) {
			LiveProtocol.INSTANCE.onMessage(currentMessage);
		}
		// Type 17 is a run of segments after the type byte, each a length byte followed by that
		// many bytes, and scheduler.indices from an earlier type 19 reply gives their count.
		// Offsets are chained: with sizes 3 and 2, segment 1's length byte sits at index 1 and
		// segment 2's at 1 + 1 + 3 = 5. Any offset outside the buffer drops the whole message.
		if (currentMessage.get(0) == 17) {
			int length = ClientRegistry.INSTANCE.scheduler.indices;
			int[] segmentOffsets = new int[length + 1];
			int[] segmentSizes = new int[length + 1];
			int k = 0;
			segmentOffsets[k] = k;
			segmentSizes[k] = k;
			for (k = 1; k <= ClientRegistry.INSTANCE.scheduler.indices; ++k) {
				segmentOffsets[k] = 1 + segmentOffsets[k - 1]
						+ segmentSizes[k - 1];
				if (segmentOffsets[k] < 0
						|| segmentOffsets[k] >= currentMessage.getCount()) {
					return;
				}
				segmentSizes[k] = currentMessage.get(segmentOffsets[k]);
			}
			for (int i = 0; i < ClientRegistry.INSTANCE.scheduler.indices; ++i) {
				// Status code 0: the segment is copied into segmentBuffer only when it fits; an
				// overrunning length becomes 0.
				if (ClientRegistry.INSTANCE.scheduler.statusCodes[i] == 0) {
					segmentLength = cBytes[segmentOffsets[i + 1]];
					int start = segmentOffsets[i + 1] + 1;
					if (start + segmentLength > cBytes.length) {
						segmentLength = 0;
					}
					if (segmentLength > 0) {
						segmentBuffer = new FixedByteBuffer(segmentLength);
						for (int j = start; j < start + segmentLength; ++j) {
							segmentBuffer.append(cBytes[j]);
						}
					}
					// Entries are counted by stepping from index 4 by the byte at index 4 plus
					// four, and the guard keeps that step positive so the loop ends. For a length
					// of 18 and a byte of 5 at index 4, j visits 4 and 13, giving 2.
					int keyLlength = 0;
					if (segmentLength > 4) {
						int segLength = segmentBuffer.get(4);
						if (segLength > -4) {
							for (int j = 4; j < segmentLength; j += segLength + 4) {
								++keyLlength;
							}
						}
					}
					segmentCount = keyLlength;
					try {
						processSegments();
					} catch (ArrayIndexOutOfBoundsException e) {
						// a truncated segment ends its processing
					}
					// A status 0 or 1 segment always counts as new values, even when no entry
					// matched a channel.
					hasNewValues = true;
					continue;
				}
				// Status code 1 repeats the same steps with the second set of static fields and
				// processSecondSegments.
				if (ClientRegistry.INSTANCE.scheduler.statusCodes[i] == 1) {
					int start = segmentOffsets[i + 1] + 1;
					secondSegmentLength = cBytes[segmentOffsets[i + 1]];
					if (start + secondSegmentLength > cBytes.length) {
						secondSegmentLength = 0;
					}
					if (secondSegmentLength > 0) {
						secondSegmentBuffer = new FixedByteBuffer(
								secondSegmentLength);
						for (int j = start; j < start
								+ secondSegmentLength; ++j) {
							secondSegmentBuffer.append(cBytes[j]);
						}
					}
					int keyLlength = 0;
					if (secondSegmentLength > 4) {
						int segLength = secondSegmentBuffer.get(4);
						if (segLength > -4) {
							for (int j = 4; j < secondSegmentLength; j += segLength + 4) {
								++keyLlength;
							}
						}
					}
					secondSegmentCount = keyLlength;
					try {
						processSecondSegments();
					} catch (ArrayIndexOutOfBoundsException e) {
						// a truncated segment ends its processing
					}
					hasNewValues = true;
					continue;
				}
				// Codes other than 0, 1 and 2 leave their segment unread.
				if (ClientRegistry.INSTANCE.scheduler.statusCodes[i] != 2) {
					continue;
				}
				blockLength = cBytes[segmentOffsets[i + 1]];
				int start = segmentOffsets[i + 1] + 1;
				int end = start + blockLength;
				// Status code 2 is a block of items. Each item holds a control byte, a destination
				// byte, one byte not read here, a length byte and that many value bytes. A
				// negative or overrunning block length skips the segment.
				if (blockLength >= 0 && end <= cBytes.length) {
					blockBuffer = new FixedByteBuffer(blockLength);
					for (int j = start; j < start + blockLength; ++j) {
						blockBuffer.append(cBytes[j]);
					}
					int itemStart = 0;
					int itemEnd = 0;
					boolean processed = false;
					// An item spans itemStart to itemStart + 3 + length, so a length of 2 at 0
					// ends at 5 and the next item starts at 6. The walk stops when an item ends on
					// the last byte or a header or length runs past the block.
					while (itemEnd < blockBuffer.getCount() - 1) {
						if (itemStart + 3 >= blockBuffer.getCount()) break;
						int itemDataLength = blockBuffer.get(itemStart + 3);
						if (itemDataLength < 0) break;
						itemEnd = itemStart + 3 + itemDataLength;
						if (itemEnd >= blockBuffer.getCount()) break;
						int itemLength = itemEnd - itemStart + 1;
						FixedByteBuffer itemData = new FixedByteBuffer(itemLength);
						for (int j = itemStart; j <= itemEnd; ++j) {
							itemData.append(blockBuffer.get(j));
						}
						// All-zero items are skipped.
						if (itemData.isAllZero()) {
							itemStart = itemEnd + 1;
							continue;
						}
						byte[] output = itemData.toArray();
						int control = output[0] & 0xFF;
						int dest = output[1] & 0xFF;
						int valueLength = output[3];
						if (valueLength < output.length - 4) break;
						byte[] value = new byte[valueLength];
						for (int i2 = 4; i2 < output.length; ++i2) {
							value[i2 - 4] = output[i2];
						}
						boolean atIncomingPublisher2;
						// Destinations 0, 32 and 64 carry a 32-bit mask. The low bit pairs with
						// index dest + 32, and each shift moves one lower, so bit 31 pairs with
						// dest + 1.
						if (dest == 0 || dest == 32 || dest == 64) {
							int mask = ByteUtils.bytesToInt(value);
							for (int shift = 32; shift > 0; --shift) {
								if ((mask & 1) > 0) {
									String key = IdUtils.formatKey(dest + shift, control);
									String matches = "";
									if (ClientRegistry.INSTANCE.measurementsByKey.get(key) != null)
										matches = matches + " - allObdPids";
									for (Channel channel : ClientRegistry.INSTANCE.syncState.channels) {
										Measurement data = channel.reading.measurements.get(key);
										if (data == null)
											continue;
										matches = matches + " - car " + channel.name;
									}
								}
								mask >>= 1;
							}
							atIncomingPublisher2 = false;
						} else if (control == 9 && dest == 2) {
							ByteUtils.parseVin(dest, control, value);
							atIncomingPublisher2 = false;
						} else if (control == 3) {
							ClientRegistry.INSTANCE.syncState.dtcCodes = ByteUtils.parseDtcCodes(value);
							ClientRegistry.INSTANCE.syncState.dtcCount = ClientRegistry.INSTANCE.syncState.dtcCodes
									.size();
							LiveProtocol.INSTANCE.callback.notifyDtcCodes();
							atIncomingPublisher2 = false;
						} else if (control == 1 && dest == 1) {
							if (value.length >= 2) {
								int[] bv = new int[3];
								if ((value[0] & 0x80) != 0) {
									bv[0] = 1;
								} else {
									bv[0] = 0;
								}
								if ((value[1] & 8) != 0) {
									bv[1] = 1;
								} else {
									bv[1] = 0;
								}
								bv[2] = value[0] & 127;
								ClientRegistry.INSTANCE.syncState.dtcCount = bv[2];
								LiveProtocol.INSTANCE.callback.notifyDtcCount();
							}
							atIncomingPublisher2 = false;
						} else {
							String itemName = IdUtils.formatKey(dest, control);
							for (Channel channel : ClientRegistry.INSTANCE.syncState.channels) {
								if (!channel.reading.measurements.containsKey(itemName))
									continue;
								Measurement field = channel.reading.measurements
										.get(itemName);
								field.data = value;
								if (channel.reading.mode
										.equalsIgnoreCase("NONE"))
									channel.unit = field.unit;
								field.ready = true;
								field.timestamp = System.currentTimeMillis();
							}
							atIncomingPublisher2 = true;
						}
						if (atIncomingPublisher2 || processed) {
							processed = true;
						}
						itemStart = itemEnd + 1;
					}
					hasNewValues = hasNewValues || processed;
					continue;
				}
			}
			// Cached data is published once per type 17 message, after every segment has been
			// handled.
			if (hasNewValues) {
				LiveProtocol.INSTANCE.callback.publishCachedData();
			}
			return;
		}
		// Type 18: byte 1 is a count, and the following count bytes are stored as sync indices, so
		// a count of 3 stores bytes 2, 3 and 4.
		if (currentMessage.get(0) == 18) {
			ClientController.INSTANCE.cancelTimeout();
			ClientRegistry.INSTANCE.syncState.count = currentMessage
					.get(1);
			ClientRegistry.INSTANCE.syncState.indices = new int[ClientRegistry.INSTANCE.syncState.count];
			int i = 0;
			if (ClientRegistry.INSTANCE.syncState.count != 0) {
				for (int j = 2; j <= 1 + ClientRegistry.INSTANCE.syncState.count; ++j) {
					ClientRegistry.INSTANCE.syncState.indices[i++] = currentMessage
							.get(j);
				}
			}
			return;
		}
		// Type 19: byte 1 is the number of status bytes, four per code, so 8 gives two codes from
		// bytes 2–5 and 6–9. Integer division drops any remainder. These codes decide how later
		// type 17 segments are read.
		if (currentMessage.get(0) == 19) {
			ClientController.INSTANCE.cancelTimeout();
			ClientRegistry.INSTANCE.scheduler.indices = currentMessage.get(1) / 4;
			ClientRegistry.INSTANCE.scheduler.statusCodes = new int[ClientRegistry.INSTANCE.scheduler.indices];
			int i = 0;
			if (ClientRegistry.INSTANCE.scheduler.indices != 0) {
				for (int j = 2; j <= 1 + (ClientRegistry.INSTANCE.scheduler.indices << 2); j += 4) {
					byte[] x = new byte[4];
					int k = 0;
					x[k] = currentMessage.get(j);
					x[++k] = currentMessage.get(j + 1);
					x[++k] = currentMessage.get(j + 2);
					x[++k] = currentMessage.get(j + 3);
					ClientRegistry.INSTANCE.scheduler.statusCodes[i] = ByteUtils.bytesToInt(x);
					++i;
				}
			}
			LiveProtocol.INSTANCE.callback.sendPlaceholder();
			return;
		}
		// Type 20: exactly four bytes form the vehicle id. An id of -1 reports error 406, and any
		// other id asks the protocol to refresh. Other byte counts are ignored once the timeout is
		// cancelled.
		if (currentMessage.get(0) == 20) {
			ClientController.INSTANCE.cancelTimeout();
			int numBytes = currentMessage.get(1);
			if (numBytes != 4) {
				return;
			}
			byte[] recBytes = new byte[numBytes];
			for (int i = 2; i < numBytes + 2; ++i) {
				recBytes[i - 2] = currentMessage.get(i);
			}
			int size = ByteUtils.bytesToInt(recBytes);
			ClientRegistry.INSTANCE.syncState.vehicleId = size;
			if (size == -1) {
				LiveProtocol.INSTANCE.callback.reportError(406);
				return;
			}
			LiveProtocol.INSTANCE.callback.requestRefresh();
			return;
		}
		// Type 21: exactly fourteen bytes are decoded as the scheduler name with the platform
		// default charset, and then settings are handled.
		if (currentMessage.get(0) == 21) {
			ClientController.INSTANCE.cancelTimeout();
			int numBytes = currentMessage.get(1);
			if (numBytes != 14) {
				return;
			}
			byte[] recBytes = new byte[numBytes];
			for (int i = 2; i < numBytes + 2; ++i) {
				recBytes[i - 2] = currentMessage.get(i);
			}
			String name = new String(recBytes);
			ClientRegistry.INSTANCE.scheduler.name = name;
			LiveProtocol.INSTANCE.callback.handleSettings();
			return;
		}
	}

	/**
	 * Splits segmentBuffer into segmentCount entries, each with four key bytes, a length byte n at
	 * offset 4 and n data bytes, so an entry spans n + 5 bytes. With n = 2 at position 0, the
	 * entry covers bytes 0–6 and the next starts at 7. The position advances before the check, so
	 * an entry with n of -4 or less is skipped without ending the walk. An
	 * ArrayIndexOutOfBoundsException is not caught here, so it ends the remaining entries in
	 * handleMessage.
	 */
	private static void processSegments() {
		int position = 0;
		for (int k = 0; k < segmentCount; ++k) {
			int segmentStart = position;
			int numberOfDataBytes = segmentBuffer.get(segmentStart + 4);
			int segmentEnd = segmentStart + 4 + numberOfDataBytes;
			int numberOfBytes = segmentEnd - segmentStart + 1;
			position += numberOfBytes;
			try {
				if (segmentEnd <= segmentStart) {
					throw new InvalidParameterException(
							"Parameter end must be greater than parameter start");
				}
				byte[] block = new byte[segmentEnd - segmentStart + 1];
				int j = 0;
				if (segmentBuffer != null) {
					for (int i = segmentStart; i <= segmentEnd; ++i) {
						block[j] = segmentBuffer.get(i);
						++j;
					}
				}
				dispatchPayload(block);
			} catch (InvalidParameterException e) {
				// a segment with a non-positive length is skipped
			}
		}
	}

	/**
	 * Same walk over secondSegmentBuffer, except that every exception is caught per entry, so a
	 * failing entry is printed and the walk goes on.
	 */
	private static void processSecondSegments() {
		int position = 0;
		for (int k = 0; k < secondSegmentCount; ++k) {
			int segmentStart = position;
			int numberOfDataBytes = secondSegmentBuffer.get(segmentStart + 4);
			int segmentEnd = segmentStart + 4 + numberOfDataBytes;
			int numberOfBytes = segmentEnd - segmentStart + 1;
			position += numberOfBytes;
			try {
				if (segmentEnd <= segmentStart) {
					throw new InvalidParameterException(
							"Parameter end must be greater than parameter start");
				}
				byte[] block = new byte[segmentEnd - segmentStart + 1];
				int j = 0;
				if (secondSegmentBuffer != null) {
					for (int i = segmentStart; i <= segmentEnd; ++i) {
						block[j] = secondSegmentBuffer.get(i);
						++j;
					}
				}
				dispatchPayload(block);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The key comes from ByteUtils.bytesToInt over the block. For each channel whose parameters
	 * hold that key's label, bytes 5 onward are copied into an array sized by the length byte at
	 * index 4. The signal is then marked valid and timestamped.
	 */
	private static void dispatchPayload(byte[] payload) {
		int key2 = ByteUtils.bytesToInt(payload);
		String itemName = IdUtils.formatIdLabel(key2);
		for (Channel channel : ClientRegistry.INSTANCE.syncState.channels) {
			if (!channel.reading.parameters.containsKey(itemName))
				continue;
			byte dataLength = payload[4];
			byte[] data = new byte[dataLength];
			for (int i = 5; i < payload.length; ++i) {
				data[i - 5] = payload[i];
			}
			Signal sig = channel.reading.parameters.get(itemName);
			sig.payload = data;
			if (channel.reading.mode.equalsIgnoreCase("NONE"))
				channel.unit = sig.unit;
			sig.valid = true;
			sig.updateTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns byte 4 only when ProtocolUtils reports message type 6; otherwise returns 0.
	 */
	static byte extractStatus(byte[] data) {
		if (ProtocolUtils.getMessageType(data) != 6) {
			return 0;
		}
		return data[4];
	}

	/**
	 * Reads byte 4 directly, with no type check.
	 */
	static byte getMessageType(byte[] data) {
		return data[4];
	}

	/**
	 * True when byte 3 is 17, the value writeHeader in ProtocolHandler writes at index 3.
	 */
	static boolean isAcknowledgement(byte[] data) {
		if (data[3] == 17) {
			return true;
		}
		return false;
	}
}
