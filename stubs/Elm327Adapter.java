/*
 * Stand-in for the ELM327 OBD-II adapter device (there is no adapter or car here).
 *
 * It listens on loopback TCP like a Wi-Fi ELM327, or serves any stream pair (the Bluetooth
 * tests), and answers the AT and OBD-II requests the app sends, from a small simulated vehicle
 * state, ending every reply with the '>' prompt. Data values are computed into the encodings
 * that Pids.kt decodes.
 *
 *   java stubs/Elm327Adapter.java --port 35000 --coolant 105 --rpm 800 --speed 40 --volt 12.6
 *
 * Options: --port N (0 = any free port), and --NAME VALUE for any public state field below
 * (--stored/--pending/--permanent take comma-separated codes, "none" for no code; --cvn hex).
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;

public class Elm327Adapter {

    public static final String ID = "ELM327 v1.5";
    static final String[] PROTOCOLS = {"AUTO, ISO 15765-4 (CAN 11/500)", "SAE J1850 PWM",
        "SAE J1850 VPW", "ISO 9141-2", "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)",
        "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)",
        "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)", "USER1 (CAN 11/125)", "USER2 (CAN 11/50)"};

    // --- Vehicle state: public so tests (and the command line) can set it at any time ---
    public volatile double rpm = 750, speed = 40, coolant = 88, intake = 32, ambient = 30;
    public volatile double load = 24, throttle = 12, maf = 3.2, map = 34, baro = 101;
    public volatile double volt = 12.6, fuel = 62, timing = 10, stft = 1.6, ltft = -2.3;
    public volatile double runtime = 1240;  // seconds since engine start
    public volatile String vin = "SLTXC24TEST000001", calId = "SX24CAL000012345";
    public volatile int cvn = 0x1A2B3C4D;
    public final List<String> stored = new CopyOnWriteArrayList<>(List.of("P0301", "P0420"));
    public final List<String> pending = new CopyOnWriteArrayList<>(List.of("P0171"));
    public final List<String> permanent = new CopyOnWriteArrayList<>(List.of("P0420"));
    /** Set by mode 04: monitors have to run again. */
    public volatile boolean monitorsIncomplete;
    /** When true, requests are read but never answered (the client's timeout path). */
    public volatile boolean silent;
    /** Every request received, upper case without spaces (e.g. to check that ATLP came). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile boolean stopped;

    public static void main(String[] args) throws Exception {
        Elm327Adapter a = new Elm327Adapter();
        int port = 35000;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String k = args[i].replaceFirst("^--", "");
            if (k.equals("port")) port = Integer.parseInt(args[i + 1]);
            else a.set(k, args[i + 1]);
        }
        a.start(port);
        System.out.println("ELM327 stand-in listening on 127.0.0.1:" + a.port());
        Thread.currentThread().join();
    }

    /** Sets a public state field from text, e.g. set("coolant", "105"), set("stored", "P0301,P0420"). */
    @SuppressWarnings("unchecked")
    public void set(String name, String value) {
        try {
            Field f = getClass().getField(name);
            Class<?> t = f.getType();
            if (t == double.class) f.setDouble(this, Double.parseDouble(value));
            else if (t == int.class) f.setInt(this, (int) Long.parseLong(value, 16));
            else if (t == boolean.class) f.setBoolean(this, Boolean.parseBoolean(value));
            else if (t == String.class) f.set(this, value);
            else {
                List<String> l = (List<String>) f.get(this);
                l.clear();
                for (String c : value.toUpperCase().split(","))
                    if (c.matches("[PCBU][0-3][0-9A-F]{3}")) l.add(c);
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("unknown option --" + name);
        }
    }

    /** Listens on 127.0.0.1:port (0 = any free port); each connection is served on its own thread. */
    public Elm327Adapter start(int port) throws IOException {
        stopped = false;
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server = ss;
        daemon(() -> {
            while (!stopped) {
                Socket s;
                try { s = ss.accept(); } catch (IOException e) { return; }
                daemon(() -> {
                    open.add(s);
                    try (s) {
                        s.setTcpNoDelay(true);
                        serve(s.getInputStream(), s.getOutputStream());
                    } catch (IOException ignored) {
                    } finally {
                        open.remove(s);
                    }
                });
            }
        });
        return this;
    }

    /** The bound port (useful after start(0)). */
    public int port() { return server.getLocalPort(); }

    /** Stops answering: closes the server socket and every open connection or served stream. */
    public void stop() {
        stopped = true;
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        for (Closeable c : open) try { c.close(); } catch (IOException ignored) { }
        open.clear();
    }

    /** One adapter session on a stream pair; returns when the input ends or stop() is called. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        open.add(in);
        open.add(out);
        Session ses = new Session();
        StringBuilder cmd = new StringBuilder();
        try {
            int c;
            while (!stopped && (c = in.read()) >= 0) {
                if (c != '\r') {
                    if (c > ' ') cmd.append(Character.toUpperCase((char) c));  // no spaces, LF, NUL
                    continue;
                }
                String req = cmd.toString();
                cmd.setLength(0);
                received.add(req);
                if (silent) continue;
                String echo = ses.echo ? req + "\r" : "";
                String reply = echo + ses.answer(req) + "\r\r>";
                out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } finally {
            open.remove(in);
            open.remove(out);
        }
    }

    /** Mode 01 data bytes of PID p from the state (inverse of Pids.kt); null when not answered. */
    int[] pid(int p) {
        return switch (p) {
            case 0x01 -> {  // readiness: MIL + stored count, monitors (misfire/fuel/components; cat, evap, O2, O2 heater)
                int n = Math.min(stored.size(), 0x7F);
                yield new int[]{(n > 0 ? 0x80 : 0) | n, 0x07, 0x65, monitorsIncomplete ? 0x65 : 0x00};
            }
            case 0x04 -> one(load * 255 / 100);
            case 0x05 -> one(coolant + 40);
            case 0x06 -> one((stft + 100) * 1.28);
            case 0x07 -> one((ltft + 100) * 1.28);
            case 0x0B -> one(map);
            case 0x0C -> two(rpm * 4);
            case 0x0D -> one(speed);
            case 0x0E -> one((timing + 64) * 2);
            case 0x0F -> one(intake + 40);
            case 0x10 -> two(maf * 100);
            case 0x11 -> one(throttle * 255 / 100);
            case 0x1F -> two(runtime);
            case 0x2F -> one(fuel * 255 / 100);
            case 0x33 -> one(baro);
            case 0x42 -> two(volt * 1000);
            case 0x46 -> one(ambient + 40);
            default -> null;
        };
    }

    /** Nissan mode 22 data bytes of DID did (inverse of the Nissan decoders in Pids.kt). */
    int[] did(int did) {
        return switch (did) {
            case 0x1101 -> one(coolant + 50);
            case 0x1201 -> two(rpm / 12.5);
            case 0x1102 -> one(speed / 2);
            case 0x1103 -> one(throttle * 255 / 100);
            case 0x1106 -> one(load * 255 / 100);
            case 0x110A -> one(intake + 50);
            default -> null;
        };
    }

    /** Support bitmap of PIDs base+1..base+32 (the last bit: a later page exists); null when this page is not. */
    static int[] support(int base, IntPredicate has) {
        long bits = 0;
        for (int q = base + 1; q <= 0xFF; q++) {
            if (q % 0x20 == 0 || !has.test(q)) continue;
            bits |= q < base + 32 ? 1L << (base + 32 - q) : 1;
        }
        if (base > 0 && bits == 0) return null;
        return new int[]{(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
    }

    /** "P0301" → {0x03, 0x01}, as DtcDatabase.decode reads it. */
    static int[] dtc(String code) {
        int v = Integer.parseInt(code.substring(2), 16);
        return new int[]{"PCBU".indexOf(code.charAt(0)) << 6 | (code.charAt(1) - '0') << 4 | v >> 8, v & 0xFF};
    }

    static int[] one(double v) { return new int[]{clamp(v, 0xFF)}; }

    static int[] two(double v) { int x = clamp(v, 0xFFFF); return new int[]{x >> 8, x & 0xFF}; }

    static int clamp(double v, int max) { return (int) Math.max(0, Math.min(max, Math.round(v))); }

    static int[] cat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "elm327-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Per-connection adapter settings (echo, spaces, headers, protocol). */
    private final class Session {
        boolean echo = true, spaces = true, headers, searched;
        char proto = '0';

        String answer(String c) {
            if (c.startsWith("AT")) return at(c.substring(2));
            if (!c.matches("([0-9A-F]{2})+")) return "?";
            int[] r = new int[c.length() / 2];
            for (int i = 0; i < r.length; i++) r[i] = Integer.parseInt(c.substring(2 * i, 2 * i + 2), 16);
            String notice = proto == '0' && !searched ? "SEARCHING...\r" : "";
            searched = true;
            List<int[]> msgs = obd(r, c);
            if (msgs == null) return notice + "NO DATA";
            List<String> lines = new ArrayList<>();
            for (int[] m : msgs) lines.add(line(m));
            return notice + String.join("\r", lines);
        }

        String at(String a) {
            switch (a) {
                case "Z", "WS", "D" -> {
                    echo = true; spaces = true; headers = false; searched = false;
                    return a.equals("D") ? "OK" : ID;
                }
                case "I" -> { return ID; }
                case "@1" -> { return "OBDII to RS232 Interpreter"; }
                case "DP" -> { return PROTOCOLS[Character.digit(proto, 16)]; }
                case "DPN" -> { return proto == '0' ? "A6" : String.valueOf(proto); }
                case "RV" -> { return String.format(Locale.US, "%.1fV", volt); }
                case "E0", "E1" -> { echo = a.endsWith("1"); return "OK"; }
                case "S0", "S1" -> { spaces = a.endsWith("1"); return "OK"; }
                case "H0", "H1" -> { headers = a.endsWith("1"); return "OK"; }
                default -> { }
            }
            if (a.matches("(SP|TP)A?[0-9A-C]")) {
                proto = a.charAt(a.length() - 1);
                searched = false;
                return "OK";
            }
            boolean ok = a.matches("L[01]|M[01]|AT[0-2]|ST[0-9A-F]{2}|SH[0-9A-F]{3}|SH[0-9A-F]{6}|IIA[0-9A-F]{2}"
                + "|LP|PC|AL|NL|CAF[01]|KW[01]|SW[0-9A-F]{2}|WM([0-9A-F]{2}){1,6}");
            return ok ? "OK" : "?";
        }

        /** Reply messages (service byte first) for an OBD request, null for NO DATA. */
        List<int[]> obd(int[] r, String c) {
            int mode = r[0], p = r.length > 1 ? r[1] : -1;
            List<String> st = List.copyOf(stored);
            switch (mode) {
                case 0x01 -> {
                    if (p < 0) return null;
                    int[] d = p % 0x20 == 0 ? support(p, q -> pid(q) != null) : pid(p);
                    return d == null ? null : List.of(cat(new int[]{0x41, p}, d));
                }
                case 0x02 -> {  // freeze frame 0 (the live state), only while a stored DTC exists
                    if (r.length != 3 || r[2] != 0 || st.isEmpty()) return null;
                    int[] d = p == 0 ? support(0, q -> q == 2 || q < 0x20 && q != 1 && pid(q) != null)
                        : p == 2 ? dtc(st.get(0)) : p == 1 || p >= 0x20 ? null : pid(p);
                    return d == null ? null : List.of(cat(new int[]{0x42, p, 0}, d));
                }
                case 0x03 -> { return dtcs(0x43, st); }
                case 0x07 -> { return dtcs(0x47, List.copyOf(pending)); }
                case 0x0A -> { return dtcs(0x4A, List.copyOf(permanent)); }
                case 0x04 -> {  // clear: stored + pending gone, MIL off, monitors reset (permanent stays)
                    stored.clear();
                    pending.clear();
                    monitorsIncomplete = true;
                    return List.of(new int[]{0x44});
                }
                case 0x09 -> {
                    if (p == 2) return info(p, ascii("\0\0\0" + vin));
                    if (p == 4) return info(p, ascii(calId));
                    if (p == 6) return info(p, new int[]{cvn >>> 24, cvn >> 16 & 0xFF, cvn >> 8 & 0xFF, cvn & 0xFF});
                    return null;
                }
                case 0x10 -> { return c.equals("10C0") ? List.of(new int[]{0x50, 0xC0}) : null; }
                case 0x31 -> {  // idle air volume learning routine: needs a warm engine
                    if (!c.equals("310101")) return null;
                    return List.of(coolant >= 70 ? new int[]{0x71, 0x01} : new int[]{0x7F, 0x31, 0x22});
                }
                case 0x22 -> {
                    int[] d = r.length == 3 ? did(r[1] << 8 | r[2]) : null;
                    return d == null ? null : List.of(cat(new int[]{0x62, r[1], r[2]}, d));
                }
                default -> { return null; }
            }
        }

        /** DTC list: CAN puts a count byte first; K-line sends three codes a line, padded with 00. */
        List<int[]> dtcs(int service, List<String> codes) {
            boolean can = proto == '0' || proto >= '6';
            int n = 2 * codes.size();
            int[] d = new int[can ? n + 1 : Math.max(6, (n + 5) / 6 * 6)];
            int i = 0;
            if (can) d[i++] = codes.size();
            for (String code : codes) { int[] b = dtc(code); d[i++] = b[0]; d[i++] = b[1]; }
            if (can) return List.of(cat(new int[]{service}, d));
            List<int[]> out = new ArrayList<>();
            for (i = 0; i < d.length; i += 6) out.add(cat(new int[]{service}, Arrays.copyOfRange(d, i, i + 6)));
            return out;
        }

        /** Mode 09 lines "49 PP NN b b b b", four bytes each, numbered from 1. */
        List<int[]> info(int p, int[] b) {
            List<int[]> out = new ArrayList<>();
            for (int i = 0; i < b.length; i += 4) {
                int[] l = {0x49, p, i / 4 + 1, 0, 0, 0, 0};
                for (int k = 0; k < 4 && i + k < b.length; k++) l[3 + k] = b[i + k];
                out.add(l);
            }
            return out;
        }

        int[] ascii(String s) {
            int[] r = new int[s.length()];
            for (int i = 0; i < r.length; i++) r[i] = s.charAt(i) & 0xFF;
            return r;
        }

        /** Hex bytes, spaced unless ATS0, with a CAN header "7E8" + length when ATH1. */
        String line(int[] m) {
            List<String> parts = new ArrayList<>();
            if (headers) { parts.add("7E8"); parts.add(String.format("%02X", m.length)); }
            for (int b : m) parts.add(String.format("%02X", b));
            return String.join(spaces ? " " : "", parts);
        }
    }
}
