/*
 * Runs the live link to the dongle as a singleton. onStart opens a TCP socket to the local port
 * held by ClientController, wraps it in a ReaderThread, sends an opening frame and starts reading.
 * Each later request callback first checks that a reader exists and reports 401 if not; otherwise
 * it arms the controller's timeout and writes a frame built by ProtocolHandler. Incoming frames of
 * type 0x04 return from the reader through onBytesReceived, which cancels the timeout on
 * acknowledgements and updates the scheduler flags held by ClientRegistry. The synchronized
 * methods and sendRaw share the INSTANCE monitor, so writes do not interleave with start and stop.
 */
package com.dralelix.clientapi;

import java.net.Socket;
import java.util.ArrayList;

/**
 * Drives the dongle connection through a {@link ReaderThread} and sends the protocol requests.
 */
enum LiveProtocol implements ClientCallbacks {

    INSTANCE;

    ReaderThread thread;
    ProtocolHandler callback;
    /**
     * ReaderThread adds one for each read call, including the final end-of-stream read.
     */
    int bytesReceived;

    LiveProtocol() {
        thread = null;
        callback = null;
        bytesReceived = 0;
    }

    @Override
    public final void setHandler(ProtocolHandler handler) {
        callback = handler;
    }

    @Override
    public final synchronized void onStart() {
        // A second start closes the previous reader first; stopReading also sets this field to
        // null.
        if (thread != null) {
            thread.stopReading();
            thread = null;
        }
        // The dongle's serial link is bridged to a local TCP port, the service given to connect.
        try {
            Socket socket = new Socket("localhost", ClientController.INSTANCE.service);
            thread = new ReaderThread(INSTANCE, socket.getInputStream(), socket.getOutputStream());
        } catch (Exception e) {
            // thread stays null here, so every later request callback reports 401 until a start
            // succeeds.
            callback.reportError(402);
            ClientController.initServices();
            return;
        }
        FixedByteBuffer request = new FixedByteBuffer(9);
        request.append((byte) 0x11);
        request.append((byte) 0x04);
        request.append((byte) 0x11);
        request.append((byte) 0x11);
        request.append((byte) 0x11);
        request.append((byte) 0x11);
        // Checksum of the six bytes above: 0x04 + 4 × 0x11 = 72, negated to 0xB8.
        request.append(ProtocolUtils.computeChecksum(request.toArray()));
        // The opening frame is written before the reader starts, so it goes out ahead of any reply
        // the reader can handle.
        thread.write(request.toArray());
        thread.start();
    }

    private void sendRaw(byte[] raw) {
        synchronized (INSTANCE) {
            thread.write(raw);
        }
    }

    @Override
    public final synchronized void onStop() {
        if (thread != null) {
            // Sent only while a reader exists; this method does not stop the reader.
            byte type = 0x03;
            FixedByteBuffer request = new FixedByteBuffer(8);
            request.append((byte) 0x11);
            request.append(type);
            request.append((byte) 0x03);
            request.append((byte) 0x11);
            request.append((byte) 0x11);
            request.append(ProtocolUtils.computeChecksum(request.toArray()));
            thread.write(request.toArray());
        }
    }

    @Override
    public final void onTimeout() {
        if (thread == null) {
            callback.reportError(401);
        } else {
            // The timeout is armed before the write, so a quick acknowledgement cancels a timeout
            // that already exists.
            ClientController.INSTANCE.scheduleTimeout();
            sendRaw(ProtocolHandler.buildInitRequest());
        }
    }

    @Override
    public final void onMessage(FixedByteBuffer data) {
        if (thread == null) {
            callback.reportError(401);
        } else {
            ClientController.INSTANCE.scheduleTimeout();
            sendRaw(ProtocolHandler.buildRequest(data.toArray()));
        }
    }

    @Override
    public final void onPidsUpdated(ArrayList<Signal> signals, ArrayList<Measurement> measurements) {
        if (thread == null) {
            callback.reportError(401);
        } else {
            ClientController.INSTANCE.scheduleTimeout();
            sendRaw(ProtocolHandler.buildPidRequest(signals, measurements));
        }
    }

    @Override
    public final void onRefresh() {
        if (thread == null) {
            callback.reportError(401);
        } else {
            ClientController.INSTANCE.scheduleTimeout();
            sendRaw(ProtocolHandler.buildStatusRequest());
        }
    }

    @Override
    public final void onReset() {
        if (thread == null) {
            callback.reportError(401);
        } else {
            ClientController.INSTANCE.scheduleTimeout();
            sendRaw(ProtocolHandler.buildVersionRequest());
        }
    }

    @Override
    public final void onClear() {
        if (thread == null) {
            callback.reportError(401);
        } else {
            ClientController.INSTANCE.scheduleTimeout();
            sendRaw(ProtocolHandler.buildKeepAlive());
        }
    }

    final void onBytesReceived(byte[] raw) {
        byte type;
        // Only acknowledgements cancel the timeout; other frames leave it running.
        if (PacketDispatcher.isAcknowledgement(raw)) {
            ClientController.INSTANCE.cancelTimeout();
            if ((type = PacketDispatcher.getMessageType(raw)) == (byte) 0x11) {
                ClientRegistry.INSTANCE.scheduler.canQuery = true;
                callback.clearListener();
            } else if (type == (byte) 0x12) {
                // nothing to do for this message type
            } else if (type == (byte) 0x13) {
                callback.resetSession();
            } else if (type == (byte) 0x14) {
                // Acknowledgements of type 0x14 toggle paused: the first one sets it and calls
                // refreshIfNeeded, the next one clears it.
                if (!ClientRegistry.INSTANCE.scheduler.paused) {
                    ClientRegistry.INSTANCE.scheduler.paused = true;
                    callback.refreshIfNeeded();
                } else {
                    ClientRegistry.INSTANCE.scheduler.paused = false;
                }
            } else {
                // Any acknowledged type not listed above also clears paused.
                ClientRegistry.INSTANCE.scheduler.paused = false;
            }
        } else {
            if ((type = PacketDispatcher.getMessageType(raw)) == (byte) 0x11) {
                callback.sendError414();
            } else if (type == (byte) 0x12) {
                callback.sendError413();
            } else if (type == (byte) 0x13) {
                callback.sendError412();
            } else if (type == (byte) 0x14) {
                // A non-acknowledged 0x14 picks the retry or the fallback error by the current
                // paused flag; other unlisted types are ignored.
                if (!ClientRegistry.INSTANCE.scheduler.paused) {
                    callback.sendError414Retry();
                } else {
                    callback.sendError414Fallback();
                }
            }

        }
    }
}
