/*
 * Reads the dongle's input stream one byte at a time on its own thread, assembles frames in a
 * 1024-byte buffer and passes each complete, checksum-valid frame to handleMessage. Frames of type
 * 0x04 go on to LiveProtocol.onBytesReceived. Type 0x11 is answered with a reply frame and then
 * dispatched, and type 0x06 updates the registry's connection flags. stopReading closes both
 * streams and clears LiveProtocol's reference, which also makes a blocked read fail so the loop
 * can end.
 */
package com.dralelix.clientapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ReaderThread extends Thread {
    private LiveProtocol connection;
    private boolean running = true;
    private InputStream input;
    private OutputStream output;
    private byte[] frameBuffer;
    private int bufferLength;
    /**
     * Index of the byte just appended within the current frame; it is compared with getFrameSize
     * to detect the checksum byte.
     */
    private int frameIndex;

    public ReaderThread(LiveProtocol owner, InputStream is, OutputStream os) {
        connection = owner;
        input = is;
        output = os;
        bufferLength = 0;
        frameBuffer = new byte[1024];
        frameIndex = 0;
    }

    final void stopReading() {
        running = false;
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
            }
            output = null;
        }
        LiveProtocol.INSTANCE.thread = null;
    }

    private void resetFrame() {
        // A fresh zeroed buffer matters because getFrameSize reads bytes 1 to 3 before they
        // arrive. Zeros there read as the long form with length 0, never as stale data from an
        // earlier frame.
        frameBuffer = new byte[1024];
        bufferLength = 0;
        frameIndex = 0;
    }

    @Override
    public final void run() {
        boolean ready;
        int currentByte = 0;
        frameBuffer = new byte[1024];
        while (running) {
            try {
                // Blocks until a byte arrives. A value of -1 at end of stream is a lost link.
                currentByte = input.read();
                // Counted before the -1 check, so the end-of-stream read is counted too.
                connection.bytesReceived += 1;
                if (currentByte >= 0) {
                    if (bufferLength >= frameBuffer.length) {
                        // When the buffer fills without a complete frame, the partial frame is
                        // dropped and assembly restarts with this byte.
                        resetFrame();
                    }
                    frameBuffer[bufferLength++] = (byte) currentByte;
                    ready = false;
                    // Any frame whose first byte is not 0x11 is dropped at once, so the reader
                    // resynchronises on the next byte.
                    if (ProtocolUtils.isValidStart(frameBuffer)) {
                        // With a one-byte length n, the checksum byte arrives when frameIndex
                        // reaches n + 2; for example, the 7-byte opening frame completes at index
                        // 6.
                        if (frameIndex == ProtocolUtils.getFrameSize(frameBuffer)) {
                            if (ProtocolUtils.isChecksumValid(frameBuffer)) {
                                ready = true;
                            } else {
                                resetFrame();
                            }
                        } else {
                            ++frameIndex;
                        }
                    } else {
                        resetFrame();
                    }
                    if (ready) {
                        // Copies only the bytes received, since resetFrame replaces the buffer
                        // before dispatch.
                        byte[] buffer = new byte[bufferLength];
                        for (int i = 0; i < bufferLength; i++) {
                            buffer[i] = frameBuffer[i];
                        }
                        resetFrame();
                        handleMessage(buffer);
                    }
                } else {
                    throw new IOException("end of stream");
                }
            } catch (IOException ex) {
                // A lost link ends the loop and reports 402 once, then leaves the library usable.
                // A reader that the library stopped itself ends quietly.
                if (running) {
                    stopReading();
                    resetFrame();
                    connection.callback.reportError(402);
                    ClientController.initServices();
                }
            }
        }
    }

    final void write(byte[] data) {
        try {
            output.write(data);
        } catch (IOException ex) {
            // A write failure stops the reader before it reports 402, so that onStop does not
            // write again, then leaves the library usable.
            stopReading();
            connection.callback.reportError(402);
            ClientController.initServices();
        }
    }



    private synchronized void handleMessage(byte[] combinedChunks) {
        byte type;
        if ((type = ProtocolUtils.getMessageType(combinedChunks)) != (byte) 0x04) {
            if (type == (byte) 0x11) {
                // Acknowledges a type 0x11 frame with [0x11, 0x03, 0x04, 0x11, 0x11, checksum]
                // before dispatching it.
                FixedByteBuffer request = new FixedByteBuffer(8);
                request.append((byte) 0x11);
                request.append((byte) 0x03);
                request.append((byte) 0x04);
                request.append((byte) 0x11);
                request.append(type);
                request.append(ProtocolUtils.computeChecksum(request.toArray()));
                write(request.toArray());
                PacketDispatcher.handleMessage(combinedChunks);
                return;
            }
            if (type == (byte) 0x06) {
                byte currentStatus;
                if ((currentStatus = PacketDispatcher.extractStatus(combinedChunks)) == (byte) 0x11) {
                    ClientRegistry.INSTANCE.scheduler.connected = true;
                    connection.callback.checkConnection();
                    return;
                }
                // Status 0x00 tears the link down and sets ready, so that a new connect call is
                // accepted; any other status is ignored.
                if (currentStatus == (byte) 0x00) {
                    stopReading();
                    resetFrame();
                    ClientRegistry.INSTANCE.scheduler.connected = false;
                    ClientRegistry.INSTANCE.scheduler.ready = true;
                    connection.callback.disconnect();
                }
            }
        } else {
            connection.onBytesReceived(combinedChunks);
        }
    }
}
