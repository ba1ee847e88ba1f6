// Stand-in for TrueTime (com.github.instacart:truetime-android), which is served only by JitPack, not
// by a registry here. It does the real work: one SNTP request (RFC 4330) to the configured host gives
// the network time, kept against the elapsed-realtime clock; now() throws until initialize() has
// succeeded, as the library does.
package com.instacart.library.truetime;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static final long NTP_EPOCH_OFFSET = 2208988800000L; // 1900-01-01 to 1970-01-01, in ms

    private static long cachedNtpTime;
    private static long cachedElapsed;
    /**
     * The result is held only in memory for the process, while the library can also cache it in
     * SharedPreferences and reuse it after a restart.
     */
    private static boolean initialized;

    private String ntpHost = "1.us.pool.ntp.org";
    private int udpSocketTimeoutInMillis = 30000;

    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    /**
     * The flag is ignored and nothing is logged, whereas the library turns its logging on with it.
     */
    public TrueTime withLoggingEnabled(boolean isLoggingEnabled) {
        return this;
    }

    public TrueTime withConnectionTimeout(int timeoutInMillis) {
        this.udpSocketTimeoutInMillis = timeoutInMillis;
        return this;
    }

    public void initialize() throws IOException {
        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // leap 0, version 3, mode 3 (client)
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(udpSocketTimeoutInMillis);
            InetAddress address = InetAddress.getByName(ntpHost);
            long requestTime = System.currentTimeMillis();
            long requestElapsed = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, 123));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseElapsed = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseElapsed - requestElapsed);

            long originate = readTimestamp(buffer, 24);
            long receive = readTimestamp(buffer, 32);
            long transmit = readTimestamp(buffer, 40);
            // Only the mode and a nonzero transmit time are checked; the library's client also
            // rejects responses with a bad stratum, root delay or root dispersion.
            if (transmit == 0 || (buffer[0] & 0x7) != 4 && (buffer[0] & 0x7) != 5) {
                throw new IOException("invalid NTP response");
            }
            long offset = ((receive - originate) + (transmit - responseTime)) / 2;
            synchronized (TrueTime.class) {
                cachedNtpTime = responseTime + offset;
                cachedElapsed = responseElapsed;
                initialized = true;
            }
        }
    }

    public static boolean isInitialized() {
        synchronized (TrueTime.class) {
            return initialized;
        }
    }

    public static Date now() {
        synchronized (TrueTime.class) {
            if (!initialized) {
                throw new IllegalStateException("You need to call init() on TrueTime at least once.");
            }
            return new Date(cachedNtpTime + (SystemClock.elapsedRealtime() - cachedElapsed));
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) return 0;
        return seconds * 1000L + (fraction * 1000L) / 0x100000000L - NTP_EPOCH_OFFSET;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long ms = time + NTP_EPOCH_OFFSET;
        long seconds = ms / 1000L;
        long fraction = (ms % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xff);
            seconds >>= 8;
            buffer[offset + 4 + i] = (byte) (fraction & 0xff);
            fraction >>= 8;
        }
    }
}
