/*
 * GameServer - a plain stand-in for the game's server. It is NOT the real server: it was
 * written only from the calls in src/main/java/Client.java (what Client writes in its requests
 * and what Client.packet()/Client.process() read from the replies) and
 * src/main/java/Listener.java (what the game does with each reply).
 *
 * Start it by hand (Java 11+ single-file launch; the port defaults to 80, the port the game
 * always uses, so the game's Glu-Host JAD property is 127.0.0.1 or localhost):
 *
 *     java stubs/server/GameServer.java stubs/server/packs [port]
 *
 * or in-process from a JUnit test (Maven adds stubs/server as a test source):
 *
 *     GameServer server = GameServer.start(new File("stubs/server/packs"), 80);
 *     ...
 *     server.stop();
 *
 * It serves HTTP POST on http://127.0.0.1:<port>/session (loopback only) and keeps everything
 * in memory while it runs:
 * - HELLO gives each session a new user id and a random key and seed; UPLOAD payloads are
 *   unscrambled with the same XOR stream as Client.encode.
 * - OFFER "PACKS" lists the files of the packs folder: a file NAME is a free pack named NAME,
 *   a file NAME.paid is a paid pack named NAME; ids are 1..n in sorted file-name order.
 *   Choosing a free pack sends its bytes; choosing a paid pack, and OFFER "PLAY", ask a billing
 *   question (answer 1 = yes, 2 = no).
 * - NAME, UPLOAD, SCORES and GETDATA "PROFILE" keep and return online profiles.
 * - COMMIT/END after a START (pay per play) are counted as used plays: usedPlays().
 *
 * Billing always answers unpaid (payment denied) unless a test's own in-process call
 * GameServer.setPaid(true) sets it paid. No HTTP request, command-line argument or
 * environment variable sets it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {

    // Protocol types, failure codes and question modes as Client.java declares them.
    private static final byte PROTOCOL_BACK = 6;
    private static final byte PROTOCOL_OK = 19;
    private static final byte PROTOCOL_HELLO = 20;
    private static final byte PROTOCOL_NAME = 21;
    private static final byte PROTOCOL_POLL = 24;
    private static final byte PROTOCOL_GOODBYE = 25;
    private static final byte PROTOCOL_START = 28;
    private static final byte PROTOCOL_UPLOAD = 29;
    private static final byte PROTOCOL_SCORES = 30;
    private static final byte PROTOCOL_GETDATA = 32;
    private static final byte PROTOCOL_QA = 43;
    private static final byte PROTOCOL_FAILURE = 50;
    private static final byte PROTOCOL_OFFER = 60;
    private static final byte PROTOCOL_COMMIT = 61;
    private static final byte PROTOCOL_END = 63;

    private static final short FAILURE_MALIGNANT = 1000;
    private static final short FAILURE_MALIGNANT_PROTOCOL_NOT_FOUND = 1003;
    private static final short FAILURE_BENIGN_DATA_NOT_FOUND = 2004;
    private static final short FAILURE_CHANNEL_PAYMENT_DENIED = 3002;

    private static final byte QUESTION_BILLING = 1;
    private static final byte QUESTION_DYNAMIC = 2;

    private static final long YES = 1;
    private static final long NO = 2;

    // What a session's open question is about.
    private static final int ASK_PACK = 1;
    private static final int BUY_PACK = 2;
    private static final int BUY_PLAY = 3;

    private static volatile boolean paid;
    private static int usedPlays;

    private final File packsDir;
    private final boolean log;
    private final HttpServer http;
    private final Random random = new SecureRandom();
    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private final List<Profile> profiles = new ArrayList<Profile>();
    private int nextUser = 1;

    private static final class Session {
        int user;
        byte[] key;
        long seed;
        String name;
        boolean started;
        Map<Byte, Question> questions = new HashMap<Byte, Question>();
        Question last;
    }

    private static final class Question {
        int kind;
        List<File> packs; // ASK_PACK: the packs offered, id = index + 1
        File pack;        // BUY_PACK: the paid pack asked about
        Question list;    // BUY_PACK: the pack list, asked again once billing is answered
    }

    private static final class Profile {
        long id;
        String scope;
        String category;
        String name;
        int score;
        byte[] data;
    }

    /** A reply payload written the way Client.process() reads it. */
    private static final class Payload extends DataOutputStream {
        Payload() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream)out).toByteArray();
        }
    }

    public static void main(String[] args) throws IOException {
        if ((args.length < 1) || (args.length > 2)) {
            System.err.println("usage: java stubs/server/GameServer.java <packsDir> [port]");
            System.exit(2);
        }
        int port = (args.length > 1) ? Integer.parseInt(args[1]) : 80;
        GameServer server = new GameServer(new File(args[0]), port, true);
        System.out.println("GameServer (stand-in) serving packs from " + args[0]
                           + " on http://127.0.0.1:" + server.port() + "/session");
    }

    /** Starts a server on the loopback address; port 0 picks a free port (see port()). */
    public static GameServer start(File packsDir, int port) throws IOException {
        return new GameServer(packsDir, port, false);
    }

    private GameServer(File packsDir, int port, boolean log) throws IOException {
        if (!packsDir.isDirectory()) {
            throw new IOException("not a folder: " + packsDir);
        }
        this.packsDir = packsDir;
        this.log = log;
        synchronized (GameServer.class) {
            usedPlays = 0;
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/session", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Only for a test's own call: true makes billing's "yes" succeed. */
    public static void setPaid(boolean paid) {
        GameServer.paid = paid;
    }

    /** COMMIT (61) and END (63) received in sessions given a START, since start(). */
    public static synchronized int usedPlays() {
        return usedPlays;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        try {
            byte[] request = read(exchange.getRequestBody());
            synchronized (this) {
                body = answer(request);
            }
        } catch (IOException e) {
            code = 400;
            body = ("Bad request: " + e).getBytes("UTF-8");
        }
        if (log && (code != 200)) {
            System.out.println(new String(body, "UTF-8"));
        }
        exchange.getResponseHeaders().set("Content-Type",
                                          (code == 200) ? "application/octet-stream" : "text/plain");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * Request (Client.send/envelope): count byte, then envelopes of version byte 1, short size,
     * type, sequence, int user, payload. Reply (Client.send/packet): unit-count byte, then units
     * of the same layout, each unit's sequence repeating its request's.
     */
    private byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int count = in.readUnsignedByte();
        List<byte[]> units = new ArrayList<byte[]>();

        // Envelopes past the count are read too (Client's count can lag its queue).
        for (int i = 0; (i < count) || (in.available() > 0); i++) {
            if (in.readByte() != 1) {
                throw new IOException("envelope version is not 1");
            }
            byte[] payload = new byte[in.readUnsignedShort()];
            byte type = in.readByte();
            byte sequence = in.readByte();
            int user = in.readInt();
            in.readFully(payload);
            if (log) {
                System.out.println("user " + user + ", sequence " + sequence + ", type " + type
                                   + ", " + payload.length + " bytes");
            }
            envelope(units, type, sequence, user, payload);
        }

        if (units.size() > Byte.MAX_VALUE) {
            throw new IOException(units.size() + " units: Client reads the count as a signed byte");
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(units.size());
        for (byte[] unit : units) {
            reply.write(unit);
        }
        return reply.toByteArray();
    }

    private void envelope(List<byte[]> units, byte type, byte sequence, int user, byte[] payload)
        throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));

        if (type == PROTOCOL_HELLO) {
            hello(units, sequence, in);
            return;
        }
        if (type == PROTOCOL_GOODBYE) {
            // Client.process: byte, int, int, then it stops running.
            sessions.remove(user);
            Payload p = new Payload();
            p.writeByte(0);
            p.writeInt(0);
            p.writeInt(0);
            unit(units, PROTOCOL_GOODBYE, sequence, user, p);
            return;
        }

        Session session = sessions.get(user);
        if (session == null) {
            failure(units, sequence, user, FAILURE_MALIGNANT, "Session Failure",
                    "Unknown user " + user + ", no HELLO on this server.");
            return;
        }

        switch (type) {
        case PROTOCOL_NAME:
            session.name = in.readUTF();
            ok(units, sequence, user, PROTOCOL_NAME);
            break;
        case PROTOCOL_UPLOAD:
            scramble(payload, sequence, session);
            upload(units, sequence, session, new DataInputStream(new ByteArrayInputStream(payload)));
            break;
        case PROTOCOL_SCORES:
            scores(units, sequence, user, in);
            break;
        case PROTOCOL_GETDATA:
            getData(units, sequence, user, in);
            break;
        case PROTOCOL_OFFER:
            offer(units, sequence, session, in.readUTF());
            break;
        case PROTOCOL_QA:
            answerQA(units, sequence, session, in.readLong());
            break;
        case PROTOCOL_COMMIT:
        case PROTOCOL_END:
            // The payload is not read: Listener commits without Client.create().
            if (session.started) {
                synchronized (GameServer.class) {
                    usedPlays++;
                }
            }
            ok(units, sequence, user, type);
            break;
        case PROTOCOL_POLL:
            {
                // Client.process: int (the poll interval; 0 = do not poll).
                Payload p = new Payload();
                p.writeInt(0);
                unit(units, PROTOCOL_POLL, sequence, user, p);
            }
            break;
        case PROTOCOL_OK:
        case PROTOCOL_FAILURE:
            break;
        default:
            failure(units, sequence, user, FAILURE_MALIGNANT_PROTOCOL_NOT_FOUND, "Server Failure",
                    "Protocol Not Found. (" + type + ")");
        }
    }

    /**
     * Request (Client.sendHello): short version, UTF name, short count, count pairs of UTF.
     * Reply, read by Client.process: UTF key (also the serial Listener keeps), UTF unit type,
     * int, long seed; the unit's user is the new user id.
     */
    private void hello(List<byte[]> units, byte sequence, DataInputStream in) throws IOException {
        in.readShort();
        in.readUTF();
        int properties = in.readUnsignedShort();
        for (int i = 0; i < properties; i++) {
            in.readUTF();
            in.readUTF();
        }

        Session session = new Session();
        session.user = nextUser++;
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(letters.charAt(random.nextInt(letters.length())));
        }
        session.key = key.toString().getBytes("US-ASCII");
        session.seed = random.nextLong();
        sessions.put(session.user, session);

        Payload p = new Payload();
        p.writeUTF(key.toString());
        p.writeUTF("GameServer stand-in");
        p.writeInt(0);
        p.writeLong(session.seed);
        unit(units, PROTOCOL_HELLO, sequence, session.user, p);
    }

    /** Client.encode's XOR stream; applied again it restores the payload. */
    private static void scramble(byte[] buffer, byte sequence, Session session) {
        long modulus = 0xffffffffffffL;
        long multiplier = 0x5deece66dL;
        long increment = 0x11L;

        long seq = sequence;
        long shifty = session.seed + session.user + seq;

        for (int i = 0; i < buffer.length; i++) {
            shifty = ((shifty * multiplier) + increment) & modulus;
            long filler = shifty ^ session.key[i % session.key.length];

            buffer[i] = (byte)(buffer[i] ^ filler);
        }
    }

    /**
     * Request (Client.createUpload/addUploadData): UTF management (the scope), UTF category,
     * long data (the highest score), short channels, then entries of UTF tag, int length, bytes.
     * Reply: int, the data id of the stored profile (Listener.receiveUpload).
     */
    private void upload(List<byte[]> units, byte sequence, Session session, DataInputStream in)
        throws IOException {
        Profile profile = new Profile();
        profile.scope = in.readUTF();
        profile.category = in.readUTF();
        profile.score = (int)in.readLong();
        in.readShort();
        profile.data = new byte[0];
        while (in.available() > 0) {
            String tag = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            if (tag.equalsIgnoreCase("profile")) {
                profile.data = data;
            }
        }
        profile.id = profiles.size() + 1;
        profile.name = (session.name != null) ? session.name : ("Player " + session.user);
        profiles.add(profile);

        Payload p = new Payload();
        p.writeInt((int)profile.id);
        unit(units, PROTOCOL_UPLOAD, sequence, session.user, p);
    }

    /**
     * Request (Client.sendScores): UTF category (Listener passes the scope), UTF range
     * (Listener passes "profile"), int score, short source, byte order, boolean ascending,
     * int minimum, int maximum, UTF string, long data; only the first two are used.
     * Reply: UTF category, UTF range, short count, then per row int rank, int score, UTF name,
     * long 0, short 1, and one data entry UTF "profile", long data id.
     * Rows are the profiles uploaded with that scope and category, highest score first.
     */
    private void scores(List<byte[]> units, byte sequence, int user, DataInputStream in)
        throws IOException {
        String scope = in.readUTF();
        String category = in.readUTF();

        List<Profile> rows = new ArrayList<Profile>();
        for (Profile profile : profiles) {
            if (profile.scope.equals(scope) && profile.category.equals(category)) {
                rows.add(profile);
            }
        }
        Collections.sort(rows, new Comparator<Profile>() {
            public int compare(Profile a, Profile b) {
                return (a.score != b.score) ? ((a.score > b.score) ? -1 : 1) : Long.compare(a.id, b.id);
            }
        });

        Payload p = new Payload();
        p.writeUTF(scope);
        p.writeUTF(category);
        p.writeShort(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Profile row = rows.get(i);
            p.writeInt(i + 1);
            p.writeInt(row.score);
            p.writeUTF(row.name);
            p.writeLong(0);
            p.writeShort(1);
            p.writeUTF("profile");
            p.writeLong(row.id);
        }
        unit(units, PROTOCOL_SCORES, sequence, user, p);
    }

    /** Request (Client.sendGetData): byte key, UTF tag, long id. Reply: int length, bytes. */
    private void getData(List<byte[]> units, byte sequence, int user, DataInputStream in)
        throws IOException {
        in.readByte();
        String tag = in.readUTF();
        long id = in.readLong();

        for (Profile profile : profiles) {
            if (tag.equalsIgnoreCase("PROFILE") && (profile.id == id)) {
                data(units, sequence, user, profile.data);
                return;
            }
        }
        failure(units, sequence, user, FAILURE_BENIGN_DATA_NOT_FOUND, "Not Found",
                "No " + tag + " with id " + id + ".");
    }

    /** Request (Client.sendOffer): UTF "PACKS" or "PLAY". Reply: a QA. */
    private void offer(List<byte[]> units, byte sequence, Session session, String what)
        throws IOException {
        Question question = new Question();
        if (what.equals("PACKS")) {
            question.kind = ASK_PACK;
            question.packs = packs();
            String[] names = new String[question.packs.size()];
            int[] sizes = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = packName(question.packs.get(i));
                sizes[i] = (int)question.packs.get(i).length();
            }
            qa(units, sequence, session.user, QUESTION_DYNAMIC, "Question Packs",
               "Choose a question pack to download.", names, sizes);
        } else if (what.equals("PLAY")) {
            question.kind = BUY_PLAY;
            qa(units, sequence, session.user, QUESTION_BILLING, "Pay to play?",
               "Playing a game costs money. Pay for it?", new String[] { "Yes", "No" }, null);
        } else {
            failure(units, sequence, session.user, FAILURE_BENIGN_DATA_NOT_FOUND, "Not Found",
                    "No offer " + what + ".");
            return;
        }
        session.questions.put(sequence, question);
        session.last = question;
    }

    /**
     * Request (Client.sendQA): long answer id, the envelope's sequence being the question's.
     * An unknown sequence answers the session's last question.
     */
    private void answerQA(List<byte[]> units, byte sequence, Session session, long answer)
        throws IOException {
        int user = session.user;
        Question question = session.questions.get(sequence);
        if (question == null) {
            question = session.last;
        }
        if (question == null) {
            failure(units, sequence, user, FAILURE_BENIGN_DATA_NOT_FOUND, "Not Found",
                    "No question was asked.");
            return;
        }

        if (question.kind == ASK_PACK) {
            if ((answer < 1) || (answer > question.packs.size())) {
                failure(units, sequence, user, FAILURE_BENIGN_DATA_NOT_FOUND, "Not Found",
                        "No pack with id " + answer + ".");
                return;
            }
            File pack = question.packs.get((int)answer - 1);
            if (!pack.getName().endsWith(".paid")) {
                data(units, sequence, user, Files.readAllBytes(pack.toPath()));
                return;
            }
            Question buy = new Question();
            buy.kind = BUY_PACK;
            buy.pack = pack;
            buy.list = question;
            session.questions.put(sequence, buy);
            session.last = buy;
            qa(units, sequence, user, QUESTION_BILLING, "Buy " + packName(pack) + "?",
               "The question pack " + packName(pack) + " costs money. Pay for it?",
               new String[] { "Yes", "No" }, null);
            return;
        }

        if (question.kind == BUY_PACK) {
            session.questions.put(sequence, question.list);
            session.last = question.list;
        }
        if (answer == NO) {
            ok(units, sequence, user, PROTOCOL_BACK);
        } else if (answer != YES) {
            failure(units, sequence, user, FAILURE_BENIGN_DATA_NOT_FOUND, "Not Found",
                    "No answer with id " + answer + ".");
        } else if (!paid) {
            failure(units, sequence, user, FAILURE_CHANNEL_PAYMENT_DENIED, "Payment Denied",
                    "The payment was not made.");
        } else if (question.kind == BUY_PACK) {
            data(units, sequence, user, Files.readAllBytes(question.pack.toPath()));
        } else {
            // START, read by Client.process: long session, short terms, then per term
            // byte, byte, byte, UTF. 1, 2, 4, "1": Listener.receiveTerm sets pppGameType 0 and
            // billingPPPLevels 1: one game, whose end tellServerUsedLevel reports with END (63).
            session.started = true;
            Payload p = new Payload();
            p.writeLong(user);
            p.writeShort(1);
            p.writeByte(1);
            p.writeByte(2);
            p.writeByte(4);
            p.writeUTF("1");
            unit(units, PROTOCOL_START, sequence, user, p);
        }
    }

    /** The pack files: not hidden, sorted by file name; their ids are 1..n in that order. */
    private List<File> packs() {
        List<File> packs = new ArrayList<File>();
        File[] files = packsDir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            for (File file : files) {
                if (file.isFile() && !file.getName().startsWith(".")) {
                    packs.add(file);
                }
            }
        }
        return packs;
    }

    private static String packName(File pack) {
        String name = pack.getName();
        return name.endsWith(".paid") ? name.substring(0, name.length() - ".paid".length()) : name;
    }

    /**
     * QA, read by Client.process: byte mode, UTF title, UTF body, int 0 (no media), short count,
     * then per answer long id (1..n), UTF name, int 4, 4 bytes: the size, or 0 (Listener reads
     * Client.readInt(image, 0) from every answer while Engine.clientState is 0).
     */
    private static void qa(List<byte[]> units, byte sequence, int user, byte mode, String title,
                           String body, String[] answers, int[] sizes) throws IOException {
        Payload p = new Payload();
        p.writeByte(mode);
        p.writeUTF(title);
        p.writeUTF(body);
        p.writeInt(0);
        p.writeShort(answers.length);
        for (int i = 0; i < answers.length; i++) {
            p.writeLong(i + 1);
            p.writeUTF(answers[i]);
            p.writeInt(4);
            p.writeInt((sizes != null) ? sizes[i] : 0);
        }
        unit(units, PROTOCOL_QA, sequence, user, p);
    }

    /** GETDATA, read by Client.process: int length, bytes. */
    private static void data(List<byte[]> units, byte sequence, int user, byte[] data)
        throws IOException {
        Payload p = new Payload();
        p.writeInt(data.length);
        p.write(data);
        unit(units, PROTOCOL_GETDATA, sequence, user, p);
    }

    /** OK, read by Client.process: byte what (6, PROTOCOL_BACK, is the "no" answer). */
    private static void ok(List<byte[]> units, byte sequence, int user, byte what)
        throws IOException {
        Payload p = new Payload();
        p.writeByte(what);
        unit(units, PROTOCOL_OK, sequence, user, p);
    }

    /** FAILURE, read by Client.process: short code, UTF name, UTF reason. */
    private static void failure(List<byte[]> units, byte sequence, int user, short code,
                                String name, String reason) throws IOException {
        Payload p = new Payload();
        p.writeShort(code);
        p.writeUTF(name);
        p.writeUTF(reason);
        unit(units, PROTOCOL_FAILURE, sequence, user, p);
    }

    /**
     * A unit as Client.packet() reads it: byte 1, short size, type, sequence, int user, payload.
     * Client reads the size as a signed short, so a larger payload is sent as a FAILURE instead.
     */
    private static void unit(List<byte[]> units, byte type, byte sequence, int user, Payload p)
        throws IOException {
        byte[] payload = p.bytes();
        if (payload.length > Short.MAX_VALUE) {
            failure(units, sequence, user, FAILURE_MALIGNANT, "Server Failure", "A reply of "
                    + payload.length + " bytes is more than Client.packet() reads (32767).");
            return;
        }
        Payload unit = new Payload();
        unit.writeByte(1);
        unit.writeShort(payload.length);
        unit.writeByte(type);
        unit.writeByte(sequence);
        unit.writeInt(user);
        unit.write(payload);
        units.add(unit.bytes());
    }
}
