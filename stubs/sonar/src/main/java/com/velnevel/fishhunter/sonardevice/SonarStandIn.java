// Stand-in for the app's WiFi sonar device, which can't be had here.
// UDP: one ASCII command per datagram ("$X2\r"); "$U"/"$V" get the 5-byte replies FF '#' 'U'|'V' d FE, "$VER" gets
// FF '5' '8' '1' FE, "$.TCP" gets FF "#TCP" FE; after "$R" it streams ping sets (mode x 1026-byte frames, 5 sets/s)
// whose header echoes the settings the app set and whose 1000 samples show a slowly drifting bottom and now and then
// a fish, placed for the range set and as strong as gain and pulse width make them; "$T" stops, "$P" reboots.
// Replies and pings go to <sender's address>:<this port> (the app listens on the port it sends to).
// TCP on the same address and port: the firmware update ("*HELLO", $FIRM, $ADRL/$ADRH/$CHKS + 64 bytes + $SKHC,
// $DONE, $BOOT). Start: java ... SonarStandIn [address [port]], or in a test: new SonarStandIn(address, 2000).start(),
// with -Dfishhunter.sonar=<address> (utils/Constants.SONAR_IP); stop() ends it; commands() lists what it was sent.
package com.velnevel.fishhunter.sonardevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SonarStandIn {
    private static final int FRAME_SIZE = 1026, HEADER_SIZE = 25, SAMPLES = 1000;
    private static final byte[] FIRMWARE = "581".getBytes(StandardCharsets.US_ASCII);
    private static final int WATCHDOG_SECONDS = 60;   // header byte 19 counts down from here after each "$R"
    private static final long SET_PERIOD_MS = 200, REBOOT_MS = 3000;
    private static final int TEMPERATURE_INT = 50, TEMPERATURE_HUNDREDTHS = 0, BATTERY = 210;   // 25 C, 95 %

    private final InetAddress bind;
    private final int port;
    private final Random random = new Random();
    private final List<String> commands = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private ScheduledExecutorService pinger;

    // device state, guarded by this
    private int frequency, mode, range, pulseWidth, gain, tvg, channel, packetIndex;
    private boolean streaming;
    private long lastCtx, silentUntil, fishStart, fishEnd;
    private double fishDepth;
    private int fishChannel;
    private InetAddress phone;
    private final long bornAt = System.currentTimeMillis();

    public SonarStandIn(InetAddress bind, int port) {
        this.bind = bind;
        this.port = port;
        reset();
    }

    public synchronized SonarStandIn start() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(bind, port));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(bind, udp.getLocalPort()));
        daemon(this::receiveCommands, "sonar-udp");
        daemon(this::acceptUpdates, "sonar-tcp");
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sonar-ping");
            t.setDaemon(true);
            return t;
        });
        pinger.scheduleAtFixedRate(this::sendPingSet, SET_PERIOD_MS, SET_PERIOD_MS, TimeUnit.MILLISECONDS);
        return this;
    }

    public synchronized void stop() {
        if (pinger != null) pinger.shutdownNow();
        if (udp != null) udp.close();
        try {
            if (tcp != null) tcp.close();
            for (Socket s : clients) s.close();
        } catch (IOException ignored) {
        }
    }

    /** Every command received so far, in order, without its '\r' (TCP update commands by their 5-char tag). */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void log(String command) {
        synchronized (commands) {
            commands.add(command);
        }
    }

    private void reset() {
        frequency = 1;
        mode = 1;
        range = 0;
        pulseWidth = 10;
        gain = 10;
        tvg = 10;
        channel = 1;
        streaming = false;
    }

    /** Power cycle: settings back to defaults, streaming off, deaf for a few seconds. */
    private synchronized void reboot() {
        reset();
        silentUntil = System.currentTimeMillis() + REBOOT_MS;
    }

    // ---------------------------------------------------------------- UDP

    private void receiveCommands() {
        byte[] buffer = new byte[64];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
            int cr = text.indexOf('\r');
            onCommand(cr < 0 ? text : text.substring(0, cr), packet.getAddress());
        }
    }

    private synchronized void onCommand(String command, InetAddress from) {
        log(command);
        long now = System.currentTimeMillis();
        if (now < silentUntil || command.length() < 2 || command.charAt(0) != '$') return;
        phone = from;
        if (command.equals("$VER")) {
            reply(new byte[]{(byte) 0xFF, FIRMWARE[0], FIRMWARE[1], FIRMWARE[2], (byte) 0xFE});
            return;
        }
        if (command.equals("$.TCP")) {
            reply(framed("#TCP", -1));
            return;
        }
        int value = command.length() == 3 ? Character.digit(command.charAt(2), 16) : -1;
        switch (command.charAt(1)) {
            case 'U':   // frequency, echoed
                if (value < 1 || value > 3) return;
                frequency = value;
                reply(framed("#U" + value, -1));
                break;
            case 'N':
                if (value >= 1 && value <= 3) frequency = value;
                break;
            case 'V':   // transducer mode, echoed
            case 'W':
                if (value != 1 && value != 3 && value != 5) return;
                mode = value;
                if (channel > mode) channel = 1;
                if (command.charAt(1) == 'V') reply(framed("#V" + value, -1));
                break;
            case 'X':
                if (value >= 0) range = value;
                break;
            case 'Y':
                if (value >= 1) pulseWidth = value;
                break;
            case 'Z':
                if (value >= 1) gain = value;
                break;
            case 'Q':
                if (value >= 0) tvg = value;
                break;
            case 'S':
                if (value >= 1 && value <= 5) channel = value;
                break;
            case 'R':   // start / keep transmitting
                streaming = true;
                lastCtx = now;
                break;
            case 'T':
                streaming = false;
                break;
            case 'P':
                reboot();
                break;
            default:
                break;
        }
    }

    private void reply(byte[] bytes) {
        try {
            udp.send(new DatagramPacket(bytes, bytes.length, phone, udp.getLocalPort()));
        } catch (IOException ignored) {
            // the phone went away; the app resends
        }
    }

    private static byte[] framed(String tag, int extra) {
        byte[] text = tag.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[text.length + (extra < 0 ? 2 : 3)];
        out[0] = (byte) 0xFF;
        System.arraycopy(text, 0, out, 1, text.length);
        if (extra >= 0) out[out.length - 2] = (byte) extra;
        out[out.length - 1] = (byte) 0xFE;
        return out;
    }

    // ---------------------------------------------------------------- pings

    private synchronized void sendPingSet() {
        if (!streaming || phone == null || udp.isClosed()) return;
        long now = System.currentTimeMillis();
        int secondsLeft = WATCHDOG_SECONDS - (int) ((now - lastCtx) / 1000);
        if (secondsLeft <= 0) {   // no keep-alive for a minute: the device reboots
            reboot();
            return;
        }
        if (now >= fishEnd && random.nextInt(25) == 0) {   // a fish now and then, 2-4 s in the beam
            fishStart = now;
            fishEnd = now + 2000 + random.nextInt(2000);
            fishDepth = 1.5 + random.nextDouble() * (bottomDepth(now, 1) - 3.0);
            fishChannel = 1 + random.nextInt(mode);
        }
        for (int k = 1; k <= mode; k++) {
            reply(frame(mode == 1 ? channel : k, secondsLeft, now));
        }
        packetIndex = (packetIndex + 1) % 11;
    }

    /** Bottom under transducer ch in metres: 8.5..13.5 m, drifting over a 90 s cycle, a little apart per channel. */
    private double bottomDepth(long now, int ch) {
        double t = (now - bornAt) / 1000.0;
        return 11.0 + 2.5 * Math.sin(2 * Math.PI * t / 90.0) + 0.3 * (ch - (mode + 1) / 2.0);
    }

    private byte[] frame(int ch, int secondsLeft, long now) {
        byte[] f = new byte[FRAME_SIZE];
        f[0] = (byte) 0xFF;
        f[1] = (byte) range;
        f[2] = (byte) pulseWidth;
        f[3] = (byte) mode;
        f[4] = (byte) TEMPERATURE_INT;
        f[5] = (byte) TEMPERATURE_HUNDREDTHS;
        f[6] = (byte) BATTERY;
        f[7] = (byte) frequency;
        f[17] = (byte) tvg;
        f[18] = (byte) packetIndex;
        f[19] = (byte) secondsLeft;
        f[20] = (byte) gain;
        System.arraycopy(FIRMWARE, 0, f, 21, 3);
        f[24] = (byte) ch;
        f[FRAME_SIZE - 1] = (byte) 0xFE;

        // metres per sample for the range set (1000 samples span 10/20/30/40/50 m at ranges 0..4)
        double unit = range == 11 ? 0.002 : range == 14 ? 0.005 : 0.01 * (range + 1);
        int strength = Math.min(255, 100 + 10 * gain + 4 * pulseWidth);
        int[] samples = new int[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {   // noise floor, rising with depth by the TVG
            samples[i] = random.nextInt(4) + tvg * i / 2000;
        }
        echo(samples, bottomDepth(now, ch), 0.08 * pulseWidth, 0.04 * gain, strength, unit);
        if (now < fishEnd && (mode == 1 || ch == fishChannel)) {   // an arch: shallowest mid-pass
            double x = (double) (now - fishStart) / (fishEnd - fishStart) * 2 - 1;
            echo(samples, fishDepth + 0.4 * x * x, 0.02 * pulseWidth, 0.1, strength * 4 / 5, unit);
        }
        for (int i = 0; i < SAMPLES; i++) f[HEADER_SIZE + i] = (byte) samples[i];
        return f;
    }

    /** A return at depth metres: full strength over the pulse length, then fading linearly over the tail. */
    private static void echo(int[] samples, double depth, double pulseMetres, double tailMetres, int strength, double unit) {
        int start = (int) Math.round(depth / unit);
        int flat = Math.max(1, (int) Math.round(pulseMetres / unit));
        int tail = Math.max(1, (int) Math.round(tailMetres / unit));
        for (int i = 0; i < flat + tail; i++) {
            int at = start + i;
            if (at < 0 || at >= SAMPLES) continue;
            int value = i < flat ? strength : strength * (tail - (i - flat)) / tail;
            samples[at] = Math.max(samples[at], value);
        }
    }

    // ---------------------------------------------------------------- TCP firmware update

    private void acceptUpdates() {
        while (!tcp.isClosed()) {
            Socket socket;
            try {
                socket = tcp.accept();
            } catch (IOException e) {
                return;
            }
            clients.add(socket);
            daemon(() -> {
                try (Socket s = socket) {
                    update(s);
                } catch (IOException ignored) {
                    // the app closed the connection
                } finally {
                    clients.remove(socket);
                }
            }, "sonar-update");
        }
    }

    /** One update session. Each reply is one write, sent only after the whole command has arrived. */
    private void update(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        out.write("*HELLO".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        byte[] tagBytes = new byte[5];
        while (true) {
            in.readFully(tagBytes);
            String tag = new String(tagBytes, StandardCharsets.ISO_8859_1);
            log(tag);
            boolean withValue = tag.equals("$ADRL") || tag.equals("$ADRH") || tag.equals("$CHKS");
            int value = withValue ? in.readUnsignedByte() : -1;
            in.readUnsignedByte();   // '\r'
            switch (tag) {
                case "$FIRM":
                case "$DONE":
                    out.write(framed("#" + tag.substring(1), -1));
                    break;
                case "$ADRL":
                case "$ADRH":
                    out.write(framed("#" + tag.substring(1), value));
                    break;
                case "$CHKS": {
                    out.write(framed("#CHKS", value));
                    out.flush();
                    byte[] block = new byte[64];
                    in.readFully(block);
                    byte[] request = new byte[6];   // "$SKHC\r"
                    in.readFully(request);
                    log(new String(request, 0, 5, StandardCharsets.ISO_8859_1));
                    int sum = 0;
                    for (byte b : block) sum += b & 0xFF;
                    sum &= 0xFF;
                    if (sum == 0x24) sum = 0x25;   // the app never sends 0x24 as a value
                    out.write(sum == value ? framed("#CONT", -1) : framed("#FAIL", sum));
                    break;
                }
                case "$BOOT":
                    reboot();
                    return;
                default:
                    break;
            }
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "0.0.0.0");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2000;
        new SonarStandIn(address, port).start();
        System.out.println("sonar stand-in on " + address.getHostAddress() + ":" + port + " (UDP and TCP)");
        Thread.currentThread().join();
    }
}
