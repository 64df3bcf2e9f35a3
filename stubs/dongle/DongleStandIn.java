/*
 * Stand-in for the OBD dongle, a device this project cannot have; it is not part of the library.
 * It listens on a local TCP port, where the dongle's serial link would be bridged, and does the
 * dongle's side of the link protocol: frames and checksums, DESede/CBC/NoPadding with the key and
 * IV it is given, the handshake, SUBSCRIBE, streaming a CAN trace every 250 ms, trouble codes.
 *
 * java stubs/dongle/DongleStandIn.java PORT KEY SECRET TRACE VEHICLE [DTC...]
 */
package dongle;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DongleStandIn implements Closeable {
    private static final int START = 0x11;
    private static final int OPEN = 0x11;
    private static final int COMMAND = 0x02;
    private static final int CLOSE = 0x03;
    private static final int ACK = 0x04;
    private static final int DATA = 0x11;
    private static final int STATUS = 0x06;
    private static final int READY = 0x11;
    private static final int DONE = 0x12;
    private static final int SESSION = 0x13;

    private final ServerSocket server;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final List<List<String[]>> steps = new ArrayList<List<String[]>>();
    private final int vehicle;
    private final List<String> dtcs;
    private final Timer timer = new Timer(true);
    private volatile Socket client;
    private OutputStream out;
    private TimerTask streaming;

    public static void main(String[] args) throws Exception {
        DongleStandIn dongle = new DongleStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3],
                Integer.parseInt(args[4]), Arrays.asList(args).subList(5, args.length));
        System.out.println("dongle stand-in: vehicle " + args[4] + " on localhost:" + dongle.getPort());
        dongle.run();
    }

    public DongleStandIn(int port, String key, String secret, String trace, int vehicle, List<String> dtcs)
            throws IOException {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede");
        this.iv = new IvParameterSpec(secret.getBytes(StandardCharsets.UTF_8));
        this.vehicle = vehicle;
        this.dtcs = dtcs;
        // One time step: the consecutive trace lines with the same time field (field 2).
        String time = null;
        for (String line : Files.readAllLines(Paths.get(trace), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 5) {
                continue;
            }
            if (!fields[1].equals(time)) {
                time = fields[1];
                steps.add(new ArrayList<String[]>());
            }
            steps.get(steps.size() - 1).add(fields);
        }
        server = new ServerSocket(port, 1, InetAddress.getByName("localhost"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves in a daemon thread of its own. */
    public DongleStandIn start() {
        Thread thread = new Thread(this::run, "dongle stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Serves one client after another until closed. */
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                out = socket.getOutputStream();
                serve(socket.getInputStream());
            } catch (IOException e) {
                // the client went away, or the stand-in was closed
            } finally {
                stopStreaming();
            }
        }
    }

    /** Stops at once, as a dongle that is pulled out. */
    @Override
    public void close() throws IOException {
        server.close();
        Socket socket = client;
        if (socket != null) {
            socket.close();
        }
        timer.cancel();
    }

    private void serve(InputStream in) throws IOException {
        byte[] frame;
        while ((frame = readFrame(in)) != null) {
            switch (frame[2]) {
            case OPEN:
                send(STATUS, 0x00, 0x11);
                break;
            case CLOSE:
                stopStreaming();
                send(STATUS, 0x00, 0x00);
                break;
            case COMMAND:
                command(crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 5, frame.length - 1)));
                break;
            default:
                // the client's ACK frames are read and ignored
            }
        }
    }

    /** The next frame with a valid checksum, or null at the end of the stream. */
    private static byte[] readFrame(InputStream in) throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if (b != START) {
                continue;
            }
            int length = in.read();
            if (length <= 0) {
                return null;
            }
            byte[] frame = new byte[length + 3];
            frame[0] = (byte) b;
            frame[1] = (byte) length;
            for (int i = 2; i < frame.length; i++) {
                int next = in.read();
                if (next < 0) {
                    return null;
                }
                frame[i] = (byte) next;
            }
            if (checksum(frame, frame.length - 1) == frame[frame.length - 1]) {
                return frame;
            }
        }
    }

    /** The negated byte sum from the length byte to the byte before the checksum. */
    private static byte checksum(byte[] frame, int end) {
        byte sum = 0;
        for (int i = 1; i < end; i++) {
            sum -= frame[i];
        }
        return sum;
    }

    private void command(byte[] plain) throws IOException {
        switch (plain[0]) {
        case 0x11: // INIT
        case 0x12: // KEEP_ALIVE
            ack(DONE, true);
            break;
        case 0x13: // STATUS: the message keys, CAN (0) and OBD (2)
            data(new byte[] { 0x13, 8, 0, 0, 0, 0, 0, 0, 0, 2 });
            break;
        case 0x14: // VERSION: the vehicle
            data(new byte[] { 0x14, 4, (byte) (vehicle >> 24), (byte) (vehicle >> 16), (byte) (vehicle >> 8),
                    (byte) vehicle });
            break;
        case 0x15: // REQUEST: 10 OBD bytes
            request(Arrays.copyOfRange(plain, 2, 12));
            break;
        case 0x16: // SUBSCRIBE
            subscribe(plain);
            break;
        default:
            ack(DONE, false);
        }
    }

    private void request(byte[] obd) throws IOException {
        if (Arrays.equals(obd, new byte[10])) {
            ack(READY, true);
            ack(SESSION, true);
        } else if (obd[0] == 0x01 && obd[1] == 0x01) {
            data(new byte[] { 0x11, 0, 6, 0x01, 0x01, 0, 2, (byte) dtcs.size(), 0 });
            ack(DONE, true);
        } else if (obd[0] == 0x03) {
            ByteArrayOutputStream codes = new ByteArrayOutputStream();
            codes.write(dtcs.size());
            for (String dtc : dtcs) {
                // The letter is the top two bits (P, C, B, U), then four hex digits.
                int code = "PCBU".indexOf(dtc.charAt(0)) << 14 | Integer.parseInt(dtc.substring(1), 16);
                codes.write(code >> 8);
                codes.write(code);
            }
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(new byte[] { 0x11, 0, (byte) (4 + codes.size()), 0x03, 0x01, 0, (byte) codes.size() });
            codes.writeTo(message);
            data(message.toByteArray());
            ack(DONE, true);
        } else {
            ack(DONE, false);
        }
    }

    /** Per message key: a size byte, then 4-byte CAN ids (key 0) or 5-byte OBD entries (key 2). */
    private void subscribe(byte[] plain) throws IOException {
        final Set<Integer> ids = new HashSet<Integer>();
        int size = plain[1] & 0xFF;
        for (int i = 2; i + 3 < 2 + size; i += 4) {
            ids.add((plain[i] & 0xDF) << 24 | (plain[i + 1] & 0xFF) << 16 | (plain[i + 2] & 0xFF) << 8
                    | (plain[i + 3] & 0xFF));
        }
        ack(DONE, true);
        stopStreaming();
        synchronized (this) {
            streaming = new TimerTask() {
                private int step;

                @Override
                public void run() {
                    List<String[]> lines = steps.get(step);
                    step = (step + 1) % steps.size();
                    try {
                        stream(lines, ids);
                    } catch (IOException e) {
                        cancel();
                    }
                }
            };
            timer.scheduleAtFixedRate(streaming, 250, 250);
        }
    }

    /** DATA VALUES messages of at most 8 items: [msgId 4 bytes][dlc][dlc bytes]. */
    private void stream(List<String[]> lines, Set<Integer> ids) throws IOException {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        int count = 0;
        for (String[] fields : lines) {
            int id = Integer.parseInt(fields[3], 16);
            if (!ids.contains(id)) {
                continue;
            }
            items.write(new byte[] { (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id });
            items.write(Integer.parseInt(fields[4]));
            for (int i = 5; i < fields.length; i++) {
                items.write(Integer.parseInt(fields[i], 16));
            }
            if (++count == 8) {
                values(items);
                count = 0;
            }
        }
        if (count > 0) {
            values(items);
        }
    }

    private void values(ByteArrayOutputStream items) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(0x11);
        message.write(items.size());
        items.writeTo(message);
        message.write(0);
        data(message.toByteArray());
        items.reset();
    }

    private synchronized void stopStreaming() {
        if (streaming != null) {
            streaming.cancel();
            streaming = null;
        }
    }

    private void ack(int code, boolean acknowledged) throws IOException {
        send(ACK, acknowledged ? 0x11 : 0x00, code);
    }

    private void data(byte[] message) throws IOException {
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(message, (message.length + 7) / 8 * 8));
        byte[] body = new byte[encrypted.length + 2];
        System.arraycopy(encrypted, 0, body, 2, encrypted.length);
        send(DATA, body);
    }

    /** A short frame: start, length, type, body, checksum. */
    private synchronized void send(int type, int... body) throws IOException {
        byte[] bytes = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            bytes[i] = (byte) body[i];
        }
        send(type, bytes);
    }

    private synchronized void send(int type, byte[] body) throws IOException {
        byte[] frame = new byte[body.length + 4];
        frame[0] = START;
        frame[1] = (byte) (body.length + 1);
        frame[2] = (byte) type;
        System.arraycopy(body, 0, frame, 3, body.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        out.write(frame);
        out.flush();
    }

    private byte[] crypt(int mode, byte[] input) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
