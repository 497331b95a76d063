/*
 * Runs a client session with a game server over HTTP from a MIDlet, batching binary protocol
 * messages and passing replies to the Listener callbacks. init loads name/value settings from
 * bundled resources; start must then run on a thread of its own, where it queues a hello and
 * loops, posting all queued envelopes in one request, reading back a count-prefixed list of
 * packets and handing each to process. Game code builds a message on the shared out and array
 * streams through create, the send or add methods and a commit. commit wraps the payload in an
 * envelope numbered from seqout and either queues it or posts it at once. Envelopes that expect a
 * reply stay in acknowledge until a matching reply, cancel or retry, and flush wakes the loop
 * early.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.Datagram;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so the application has a single session, and the fields are shared between
 * the game thread that builds messages and the thread running start.
 */
public class Client {


    /**
     * Must be declared in the order that their values are declared as byte values in order to
     * correctly retrieve them by value.
     */
    private final static String[] TRANSPORT = { "none", "http", "socket", "datagram" };

    /**
     * These are references to the server jadfile properties that are made available in the client.
     * You may access the values set in the jadfile in your game by using Client.property("name").
     */
    private final static String[] PROPERTIES = { "game", "channel", "locale", "device", "version", "system" };

    //
    // Transport Constants
    //

    public final static byte TRANSPORT_HTTP = 1;

    //
    // Common Constants
    //

    /** This is the preferred data source. */
    public final static byte SOURCE_PRIMARY   = 1;

    /** This query source returns only data for the user under which it is invoked. */
    public final static byte SOURCE_USER      = 2;

    /** This query source returns data for the channel under which it is invoked. */
    public final static byte SOURCE_CHANNEL   = 3;

    /** This query source returns data for all users and channels of a game. */
    public final static byte SOURCE_GAME      = 4;

    /** Orders values by their numeric value. */
    public final static byte ORDER_BY_VALUE   = 1;

    /** Orders values by name where the names are strings and numeric values otherwise. */
    public final static byte ORDER_BY_NAME    = 2;

    /** Orders values by the time they were last modified. */
    public final static byte ORDER_BY_TIME    = 3;

    /** Redirects a game such that the session continues normally on the new server. */
    public final static byte REDIRECT_CONTINUE  = 1;

    /**
     * Redirect the game immediately with retry such that any outstanding communications are
     * re-submitted directly to the new node.
     */
    public final static byte REDIRECT_RETRY     = 2;

    /**
     * Redirects a game by starting a new session on the new node immediately after the redirect is
     * received.
     */
    public final static byte REDIRECT_RESET     = 3;

    /**
     * This is the management value used in terms that indicates that the content is applied on the
     * server.
     */
    public final static byte MANAGER_SERVER     = 1;

    /** This is the management value used in terms that indicates that the content is applied on the client. */
    public final static byte MANAGER_CLIENT     = 2;

    /** The action value to use for terms that require no further processing. */
    public final static byte ACTION_NONE        = 0;

    /** The action value to use for terms that require a commit of the transaction. */
    public final static byte ACTION_COMMIT      = 1;

    /** The action to commit the transaction and then end the session. */
    public final static byte ACTION_END         = 2;

    /** The term restricts the duration. */
    public final static byte TERM_DURATION      = 1;

    /** The term restricts the session. */
    public final static byte TERM_SESSION       = 2;

    /** The term identifies a buyout. */
    public final static byte TERM_BUYOUT        = 3;

    /** The term restricts game levels. */
    public final static byte TERM_LEVEL         = 4;

    //
    // Numeric Answer Roles
    //

    public final static byte QUESTION_BILLING	= 1;
    public final static byte QUESTION_DYNAMIC	= 2;
    public final static byte QUESTION_TICKET    = 3;
    public final static byte QUESTION_MESSAGE   = 4;

    //
    // Protocol Constants
    //

    public final static byte PROTOCOL_BACK		= 6;
    /**
     * Envelopes of this type are never kept in acknowledge; an incoming parcel hands its unparsed
     * body stream to the Listener.
     */
    public final static byte PROTOCOL_PARCEL	= 48;
    public final static byte PROTOCOL_COMMIT	= 61;
    public final static byte PROTOCOL_END		= 63;
    /**
     * Sent by the loop when it is idle, a user is known and sleep exceeds 10; a POLL reply sets
     * sleep to the interval it carries.
     */
    public final static byte PROTOCOL_POLL		= 24;
    public final static byte PROTOCOL_SCORES	= 30;
    /**
     * The reply to this type sets the user written into later envelopes and the key and seed used
     * by encode.
     */
    public final static byte PROTOCOL_HELLO		= 20;
    public final static byte PROTOCOL_REDIRECT	= 40;
    public final static byte PROTOCOL_QA		= 43;
    public final static byte PROTOCOL_META		= 62;
    /**
     * An incoming PROXY asks the client to make an HTTP request, and the result goes back under
     * the same sequence.
     */
    public final static byte PROTOCOL_PROXY		= 42;
    public final static byte PROTOCOL_FAILURE  	= 50;
    public final static byte PROTOCOL_START		= 28;
    public final static byte PROTOCOL_NAME		= 21;
    public final static byte PROTOCOL_FRIEND	= 23;
    public final static byte PROTOCOL_OFFER		= 60;
    /**
     * This is the one type whose payload encode scrambles before sending.
     */
    public final static byte PROTOCOL_UPLOAD	= 29;
    /**
     * OK envelopes are never kept for retry; a reply of this type reports the acknowledged byte to
     * the Listener.
     */
    public final static byte PROTOCOL_OK		= 19;
    public final static byte PROTOCOL_INPUT		= 44;
    /**
     * A GOODBYE reply clears running, which ends the loop in start.
     */
    public final static byte PROTOCOL_GOODBYE	= 25;
    public final static byte PROTOCOL_MESSAGE	= 47;
    public final static byte PROTOCOL_GETDATA	= 32;
    public final static byte PROTOCOL_SETDATA	= 33;
    public final static byte PROTOCOL_DEBUG		= 51;
    public final static byte PROTOCOL_JOIN		= 45;
    public final static byte PROTOCOL_LEAVE	    = 46;

    //
    // Failure Values
    //

    public final static short FAILURE_MALIGNANT                         = 1000;

    /** The server requires a hello message. */
    public final static short FAILURE_MALIGNANT_HELLO_REQUIRED          = 1001;

    /** The server already received the hello message. */
    public final static short FAILURE_MALIGNANT_HELLO_ALLREADY_CALLED   = 1002;

    /** The server could not find a protocol implementation to handle the received protocol type. */
    public final static short FAILURE_MALIGNANT_PROTOCOL_NOT_FOUND      = 1003;

    /**
     * Failure codes travel as shorts in FAILURE payloads; process acts on two of them itself,
     * resending hello for HELLO_REQUIRED and stopping the loop for BENIGN_INVALID_SERIAL.
     */
    public final static short FAILURE_BENIGN                = 2000;

    /** The client transmitted an invalid serial. */
    public final static short FAILURE_BENIGN_INVALID_SERIAL = 2001;

    /** The client transmitted a name that contained profanity. */
    public final static short FAILURE_BENIGN_NAME_PROFANE   = 2002;

    /** The score received was too low to qualify for a game-ending score. */
    public final static short FAILURE_BENIGN_SCORE_TOO_LOW  = 2003;

    /** The server could not find the data required to process the start request. */
    public final static short FAILURE_BENIGN_DATA_NOT_FOUND = 2004;

    /** Used for error codes related to SMS billing channels. */
    public final static short FAILURE_CHANNEL_OUT_OF_CREDIT         = 3001;

    /** User denied payment initially or at a later date using through a blacklist. */
    public final static short FAILURE_CHANNEL_PAYMENT_DENIED        = 3002;

    /** Cellular carrier rejects payment logic, perhaps for balance reasons, or other reasons not known to the payment engine. */
    public final static short FAILURE_CHANNEL_CARRIER_FAILURE       = 3003;

    /** SMS forward proxy did not implement a protocol. */
    public final static short FAILURE_CHANNEL_UNKNOWN_PROTOCOL      = 3004;

    /** SMS forward proxy could not establish a connection to the destination. */
    public final static short FAILURE_CHANNEL_CONNECTION_FAILED     = 3005;

    public final static short FAILURE_GAME_CHEAT_SUSPECTED  = 4001; // Unused by the client library.
    /**
     * Sent by process when an incoming type has no case in its switch.
     */
    public final static short FAILURE_GAME_PROTOCOL_NOT_FOUND    = 4002;
    /**
     * Sent when an HTTP request made for a PROXY packet throws.
     */
    public final static short FAILURE_GAME_FORWARD_PROXY     = 4003;
    public final static short FAILURE_GAME_STORE_SERIAL     = 4004;

    //
    // Client Queue Switches
    //

    private final static boolean QUEUE = true;

    //
    // Packet Offsets
    //

    private final static byte HEADER    = 6;
    /**
     * Offsets in an outgoing envelope: byte 0 is the marker 1, bytes 1 and 2 the payload length,
     * byte 3 the type, byte 4 the sequence and bytes 5 to 8 the user, so HEADER counts the six
     * bytes from type to user.
     */
    private final static byte TYPE      = 3;
    /**
     * queue matches acknowledge entries at this offset; incoming packets lack the first three
     * bytes, so type() subtracts 3 for them.
     */
    private final static byte SEQUENCE  = 4;

    //
    // Offline Values
    //

    private static String title = "Connection Failed";
    /**
     * title and body are shown through Listener.receiveFailure after a transport error; failure
     * appends the URL and the exception text, and offline replaces both.
     */
    private static String body  = "Check the java connection settings on your phone.";

    //
    // Communications Fields
    //

    private static MIDlet midlet;
    /**
     * Read from the jad in init and replaced by a REDIRECT; host, port and path together form the
     * POST URL.
     */
    private static String host;
    /**
     * Captured from the game property while the hello is built and sent back in the Cookie header.
     */
    private static String game;

    /**
     * Set to 80 by start and changed only by a redirect.
     */
    private static short port;
    private static String path = "/session";
    /**
     * Zero until a HELLO reply arrives; a positive value enables polling and the Cookie header,
     * and the value is written into each envelope and mixed into the encode start state.
     */
    private static int user;
    /**
     * Poll interval in milliseconds taken from a POLL reply; below 10 the loop waits for flush and
     * never polls.
     */
    private static int sleep;

    /**
     * Sequence of the last reply matched in acknowledge; process also accepts later units that
     * carry it again.
     */
    private static byte seqin;
    /**
     * Incremented before use, so the first auto-numbered envelope carries 1; as a byte it wraps
     * from 127 to -128.
     */
    private static byte seqout;
    /**
     * Set by start once the queues exist; cleared by a GOODBYE reply or an invalid-serial failure.
     */
    private static boolean running;
    /**
     * Message builder shared by create and the send, add and commit methods; envelope replaces it,
     * so a message must be committed before the next create.
     */
    private static DataOutputStream out;
    /**
     * The thread that called start; flush and the loop both synchronize on it to wake and wait.
     */
    private static Thread thread;
    /**
     * Packets read by send, each starting at its type byte, drained by start into process.
     */
    private static Vector incoming;
    /**
     * Envelopes waiting for the next POST, oldest first.
     */
    private static Vector outgoing;
    /**
     * The same arrays that were queued, kept until a reply or cancel removes them; retry requeues
     * them and waiting() counts them.
     */
    private static Vector acknowledge;

    //
    // Receive Fields
    //

    private static Hashtable properties;
    private static Datagram packet;
    /**
     * Response stream of the latest POST, read and then closed by send.
     */
    private static DataInputStream in;
    private static DataOutputStream stream;
    /**
     * Buffer under out; commit reads its bytes before envelope replaces it.
     */
    private static ByteArrayOutputStream array;

    /**
     * Bytes of the tag from the HELLO reply; encode cycles through them, and REDIRECT_RESET or
     * HELLO_REQUIRED rebuilds the hello name from them.
     */
    private static byte[] key;
    /**
     * Channel value from the HELLO reply; with user and sequence it forms the encode start state.
     */
    private static long seed;

    // Locale ids keyed by language, loaded from /online.dat

    public static Hashtable onlineLangIDs;

    /**
     * Throws IOException when the host jad attribute is missing, before touching any other state,
     * then parses /play into properties and /online.dat into onlineLangIDs; both resources are
     * read whole through pipe.
     */
    public static void init(MIDlet midlet) throws IOException {
        host = midlet.getAppProperty("Glu-Host");
        if (host == null) {
            throw new IOException("'Glu-Host' jad parameter is missing, disable online features.");
        }

        // Stored only after the host check, so a failed init leaves midlet unset.
        Client.midlet = midlet;

        // load the properties
        properties = new Hashtable();
        // /play holds name=value lines; each is split at the first '=' and both sides trimmed, so
        // "game = x" stores key game with value x.
        InputStream is = midlet.getClass().getResourceAsStream("/play");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pipe(is, baos);
        // The bytes are decoded with the platform's default charset.
        String UTF8string = new String(baos.toByteArray());

        int first = 0;
        int next = UTF8string.indexOf("\n");

        // Only text followed by a newline is parsed, so a last line without one is not read, and
        // the first non-empty line lacking '=' ends parsing.
        while (next > 0) {
            String aLine = UTF8string.substring(first, next);

            if ((aLine != null) && (!aLine.equals(""))) {
                int firstEqual = aLine.indexOf("=");

                if (firstEqual < 0) {
                    break;
                }

                String key = aLine.substring(0, firstEqual).trim();
                String value = aLine.substring(firstEqual + 1, aLine.length()).trim();

                properties.put(key, value);
            }

            // Moves past the newline; a carriage return before it stays in the line and is removed
            // by trim.
            first = next + 1;

            next = UTF8string.indexOf("\n", first);
        }

        // load the language to locale id table
        onlineLangIDs = new Hashtable();

        is = midlet.getClass().getResourceAsStream("/online.dat");
        // /online.dat uses " = " with spaces as separator, so the value starts three characters
        // after the match; for example "en = 12" maps en to 12.
        baos = new ByteArrayOutputStream();
        pipe(is, baos);
        UTF8string = new String(baos.toByteArray());

        first = 0;
        next = UTF8string.indexOf("\n");

        while (next > 0) {
            String aLine = UTF8string.substring(first, next);

            if ((aLine != null) && (!aLine.equals(""))) {
                // A line without the spaced separator ends parsing here too.
                int firstEqual = aLine.indexOf(" = ");

                if (firstEqual < 0) {
                    break;
                }

                String key = aLine.substring(0, firstEqual).trim();
                String value = aLine.substring(firstEqual + 3, aLine.length()).trim();

                onlineLangIDs.put(key, value);
            }

            first = next + 1;

            next = UTF8string.indexOf("\n", first);
        }
    }

    /**
     * Replaces the locale sent in the hello with the id mapped to language; it does nothing before
     * a successful init or for an unmapped language, and it must run before start to reach the
     * hello.
     */
    public static void override(String language) {
        if (host == null) {
            return;
        }

        String langID = (String)onlineLangIDs.get(language);

        if (langID != null) {
            properties.put("locale", langID);
        }
    }

    /**
     * Blocks until running turns false, so the caller must give it its own thread, and init must
     * have succeeded first. Each pass posts all queued envelopes or, when idle, a poll, then
     * processes replies and waits.
     */
    public static void start(String game) throws IOException {
        // Recorded first so that flush from other threads can notify this thread.
        thread = Thread.currentThread();

        port = 80;

        // Fresh queues drop anything left from an earlier session.
        acknowledge = new Vector();
        outgoing = new Vector();
        incoming = new Vector();

        connect();

        // Must be set before sendHello, because create refuses to build a message while running is
        // false.
        running = true;

        // With priority false the hello is queued, so it goes out in the loop's first POST.
        sendHello(game, false);

        byte[] buffer = null;

        while (running) {
            try {
                // The switch is over a constant, so only the HTTP branch can run.
                switch (TRANSPORT_HTTP) {
                // Send and receive via http.
                case TRANSPORT_HTTP:
                    if (outgoing.size() > 0) {
                        int count = 0;

                        // The midlet lock is also taken by create, so the drain does not
                        // interleave with the game thread replacing out and array.
                        synchronized (midlet) {
                            // Own streams: the game thread may be part way through a message in out and array.
                            ByteArrayOutputStream array = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(array);

                            // Concatenates the envelopes in queue order; count becomes the leading
                            // byte of the POST body.
                            while ((buffer = pop(outgoing)) != null) {
                                out.write(buffer);
                                count++;
                            }

                            buffer = array.toByteArray();
                            out.close();
                        }

                        // Sent outside the midlet lock, so game code can keep building messages
                        // during network I/O.
                        send(buffer, count);

                    } else if ((user > 0) && (sleep > 10)) {
                        // An empty POLL is posted at once with priority and never kept in
                        // acknowledge; with no user, or sleep of 10 or less, nothing goes out when
                        // idle.
                        envelope(PROTOCOL_POLL, true);
                    }

                    // Replies are dispatched on this thread, so the Listener callbacks run here.
                    while ((buffer = pop(incoming)) != null) {
                        process(buffer);
                    }

                    // Waits only when processing queued nothing new; an OK queued by a reply, for
                    // example, goes out on the next pass without delay.
                    if (outgoing.size() <= 0) {
                        try {
                            synchronized (thread) {
                                // Below 10 the wait has no timeout and only flush resumes the
                                // loop; otherwise it waits sleep milliseconds, so 5000 gives a
                                // poll about every five seconds when idle.
                                if (sleep < 10) {
                                    thread.wait();
                                } else {
                                    thread.wait(sleep);
                                }
                            }
                        } catch (InterruptedException e) { }
                    }

                    break;
                }
            } catch (IOException e) {
                // Transport errors go to the Listener and the loop goes on; envelopes that expect
                // a reply are still in acknowledge and can be sent again with retry.
                failure(e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Reports with action none, adding the current URL and the exception text to the offline body.
     */
    private static void failure(String exception) throws IOException {
        Listener.receiveFailure(ACTION_NONE, Client.FAILURE_MALIGNANT, title, body
                        + " (" + TRANSPORT[TRANSPORT_HTTP] + "://" + host + ":" + port + path + ", "
                        + exception + ")");
    }

    /**
     * Reads one reply unit: a marker byte that is skipped, a short payload length, then six header
     * bytes plus the payload, so a length of 10 gives a 16-byte array starting at the type byte.
     * The loop keeps reading until the array is full and throws EOFException if the stream ends
     * first.
     */
    private static byte[] packet(DataInputStream data) throws IOException {
        data.readByte();
        byte[] buffer = new byte[HEADER + data.readShort()];
        int length = 0;

        while (length < buffer.length) {
            int read = data.read(buffer, length, buffer.length - length);

            if (read < 0) {
                throw new EOFException("packet ended after " + length + " of " + buffer.length + " bytes");
            }
            length += read;
        }

        return buffer;
    }

    /**
     * Copies in 1 KB reads until end of stream, then closes the input but not the output.
     */
    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int length = in.read(buffer);

        while (length >= 0) {
            out.write(buffer, 0, length);
            length = in.read(buffer);
        }

        in.close();
    }

    /**
     * Returns a value loaded from /play or set by override, or null when absent.
     */
    public static String property(String name) throws IOException {
        return (String)properties.get(name);
    }

    /**
     * Writes version 2, the name, a property count, six fixed properties, then entries named by
     * meta-1, meta-2 and so on in /play. The count matches what is written: six fixed plus
     * properties.size() - 3 meta pairs, with a missing meta name written as an empty pair.
     */
    private static void sendHello(String name, boolean priority) throws IOException {
        createHello((short)2, name, (short)(properties.size() + 3));
        // game is captured here for the Cookie header in send.
        game = property(PROPERTIES[0]);
        addHelloProperty(PROPERTIES[0], game);
        addHelloProperty(PROPERTIES[1], property(PROPERTIES[1]));
        addHelloProperty(PROPERTIES[2], property(PROPERTIES[2]));
        // The device type is hardcoded.
        addHelloProperty(PROPERTIES[3], "sonye_k800");
        // Version comes from the jad attribute and the system entry from the platform property;
        // the device entry is a fixed string.
        addHelloProperty(PROPERTIES[4],
                         midlet.getAppProperty("MIDlet-Version"));
        addHelloProperty(PROPERTIES[5], System.getProperty("microedition.platform"));

        for (int i = 0; i < (properties.size() - 3); i++) {
            String name2 = property("meta-" + (i + 1));

            if (name2 == null) {
                addHelloProperty("", "");
            } else {
                addHelloProperty(name2, midlet.getAppProperty(name2));
            }
        }

        // With priority false the hello is queued; the redirect-reset and hello-required paths
        // pass true to post it at once.
        commitHello(priority);
    }

    /**
     * Queues a GOODBYE and wakes the loop; the session ends only when the server's GOODBYE reply
     * clears running.
     */
    public static void stop() throws IOException {
        if (running) {
            sendGoodbye();
            flush();
        }
    }

    /**
     * Sets the text shown for later transport failures.
     */
    public static void offline(String title, String body) {
        Client.title = title;
        Client.body = body;
    }

    public static boolean running() {
        return running;
    }

    /**
     * HTTP needs no standing connection, since each send opens its own, so the one branch does
     * nothing.
     */
    private static void connect() throws IOException {

        switch (TRANSPORT_HTTP) {
        case TRANSPORT_HTTP:
            break;
        }
    }

    /**
     * Counts envelopes still expecting a reply.
     */
    public static int waiting() {
        return acknowledge.size();
    }

    /**
     * Requeues every envelope in acknowledge with its original sequence, user field and encoding,
     * then wakes the loop; entries stay in acknowledge, so they can be retried again.
     */
    public static void retry() throws IOException {
        int size = acknowledge.size();

        for (int i = 0; i < size; i++) {
            outgoing((byte[])acknowledge.elementAt(i), false);
        }

        flush();
    }

    /**
     * Builds debug text of <sequence, type> pairs; incoming entries lack the three leading bytes,
     * so their sequence is read at index 1 instead of 4.
     */
    private static String type(Vector queue) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < queue.size(); i++) {
            byte[] entry = (byte[])queue.elementAt(i);
            buffer.append("<" + entry[queue == incoming ? SEQUENCE - 3 : SEQUENCE] + ", "
                          + entry[queue == incoming ? TYPE - 3 : TYPE] + ">");

            if (i < (queue.size() - 1)) {
                buffer.append(", ");
            }
        }

        return buffer.toString();
    }

    /**
     * Removes the newest acknowledge entry with this sequence and records it in seqin; returns
     * false when none matches.
     */
    public static boolean cancel(byte sequence) throws IOException {
        if (queue(acknowledge, QUEUE, sequence, true) != null) {
            seqin = sequence;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cancels any responses that were expecting an OK within the client protocol framework.
     **/
    public static void cancel() {
        acknowledge.removeAllElements();
    }

    /**
     * Removes and returns the oldest entry, or null when the queue is empty.
     */
    public static byte[] pop(Vector queue) throws IOException {
        return queue(queue, QUEUE, (byte)0, false);
    }

    /**
     * Returns the oldest entry without removing it, or null.
     */
    public static byte[] peek(Vector queue) throws IOException {
        return queue(queue, !QUEUE, (byte)0, false);
    }

    /**
     * With range it scans from newest to oldest for an entry whose byte at SEQUENCE matches, so
     * after seqout wraps the latest duplicate wins; otherwise it takes the first element. Removal
     * compares arrays by identity, so only that exact buffer goes.
     */
    private static byte[] queue(Vector queue, boolean remove, byte sequence, boolean range)
        throws IOException {
        byte[] buffer = null;

        if (range) {
            for (int i = queue.size(); --i >= 0; ) {
                byte[] entry = (byte[])queue.elementAt(i);

                if (sequence == entry[SEQUENCE]) {
                    buffer = entry;

                    break;
                }
            }
        } else if (queue.size() > 0) {
            buffer = (byte[])queue.firstElement();
        }

        if (remove) {
            // When nothing was found buffer is null and nothing is removed, because the queues
            // hold no null entries.
            queue.removeElement(buffer);
        }

        return buffer;
    }

    /**
     * Wakes the wait in start so queued envelopes go out without waiting out the poll interval;
     * start must have set thread first.
     */
    public static void flush() {
        synchronized (thread) {
            thread.notify();
        }
    }

    /**
     * Big-endian with a signed high byte: 0x01 0x02 gives 258 and 0xFF 0x00 gives -256.
     */
    private static short readShort(byte[] buffer, int offset) {
        return (short)((buffer[offset] << 8) | (buffer[offset + 1] & 0xff));
    }

    /**
     * Big-endian with every byte masked, so 00 00 01 00 gives 256 and FF FF FF FF gives -1.
     */
    public static int readInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
            | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    /**
     * Starts a new message buffer and discards any uncommitted one; throws until start has set
     * running and again after the session ends.
     */
    public static void create() throws IOException {
        if (!running) {
            throw new IOException("Client not running.");
        }

        synchronized (midlet) {
            array = new ByteArrayOutputStream();
            out = new DataOutputStream(array);
        }
    }

    /**
     * Assigns the next seqout and queues the message.
     */
    public static byte commit(byte type) throws IOException {
        return commit(type, false);
    }

    /**
     * Uses a sequence chosen by the caller, as sendQA does with the question byte; the message is
     * queued and seqout is unchanged.
     */
    public static byte commit(byte type, byte sequence) throws IOException {
        byte[] buffer = array.toByteArray();
        out.close();

        return envelope(type, buffer, sequence, !QUEUE);
    }

    private static byte commit(byte type, boolean priority) throws IOException {
        byte[] buffer = array.toByteArray();
        out.close();

        // Pre-increment: with seqout at 5 this envelope carries 6.
        return envelope(type, buffer, ++seqout, priority);
    }

    /**
     * Sends a type with no payload, queued and numbered from seqout.
     */
    public static byte envelope(byte type) throws IOException {
        return envelope(type, null);
    }

    private static byte envelope(byte type, byte[] message) throws IOException {
        return envelope(type, message, ++seqout, !QUEUE);
    }

    private static byte envelope(byte type, boolean priority) throws IOException {
        return envelope(type, null, ++seqout, priority);
    }

    /**
     * Wraps a payload as marker 1, length short, type, sequence, user int and payload, so a
     * 10-byte payload gives a 19-byte envelope. It calls create, which replaces out and array,
     * which is why commit takes its bytes from array first.
     */
    private static byte envelope(byte type, byte[] message, byte sequence, boolean priority)
        throws IOException {
        create();

        int size = 0;

        if (message != null) {
            size += message.length;
        }

        out.writeByte(1);
        out.writeShort(size);
        out.writeByte(type);
        out.writeByte(sequence);
        out.writeInt(user);

        if (message != null) {

            // Scrambles in place, so the caller's array is changed; the header stays readable.
            if (type == PROTOCOL_UPLOAD) {
                encode(message, sequence);
            }

            out.write(message);
        }

        byte[] buffer = array.toByteArray();
        out.close();

        outgoing(buffer, priority);

        // Make a backup of any envelope that is waiting for an OK except for the Setup Sequences.
        if ((type != PROTOCOL_POLL) && (type != PROTOCOL_OK) && (type != PROTOCOL_FAILURE)
                        && (type != PROTOCOL_PARCEL) && !priority) {
            // The stored array is the one queued, so retry resends identical bytes.
            acknowledge.addElement(buffer);
        }

        return sequence;
    }

    // Scrambles the payload in place with a keyed linear congruential stream.
    private static void encode(byte[] buffer, byte sequence) {
        // Each step advances a 48-bit linear congruential state and XORs its low byte, combined
        // with a key byte, into the payload. The state starts from seed + user + sequence, and
        // running the same steps again with those inputs restores the data.
        long modulus = 0xffffffffffffl;
        long multiplier = 0x5deece66dl;
        long increment = 0x11l;

        // The sequence byte is sign-extended, so sequence -1 lowers the start state by one.
        long seq = sequence;
        long shifty = seed + user + seq;

        for (int i = 0; i < buffer.length; i++) {
            shifty = ((shifty * multiplier) + increment) & modulus;
            long filler = shifty ^ key[i % key.length];

            buffer[i] = (byte)(buffer[i] ^ filler);
        }
    }

    /**
     * Queued envelopes wait for the loop; priority ones are posted at once on the calling thread
     * as a batch of one, and their replies still go into incoming.
     */
    private static void outgoing(byte[] buffer, boolean priority) throws IOException {
        if (!priority) {
            outgoing.addElement(buffer);
        } else {
            send(buffer, 1);
        }
    }

    /**
     * Synchronized on the class, so a priority post and the loop's batch never overlap. It posts
     * count then the bytes, reads a unit-count byte and that many packets into incoming, and
     * reports a non-200 status through failure with the response text.
     */
    private static synchronized void send(byte[] buffer, int count) throws IOException {
        switch (TRANSPORT_HTTP) {
        // Send and receive via http.
        case TRANSPORT_HTTP:
            HttpConnection connection = (HttpConnection)Connector.open(TRANSPORT[TRANSPORT_HTTP]
                            + "://" + host + ":" + port + path);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Length", Integer.toString(buffer.length));
            connection.setRequestProperty("Connection", "Keep-Alive");

            if (user > 0) {
                connection.setRequestProperty("Cookie",  "user=" + String.valueOf(user)
                                                         + "; game=" + game);
            }

            DataOutputStream out = ((OutputConnection)connection).openDataOutputStream();
            out.writeByte(count); // Unsigned byte with max queue size of 255.
            out.write(buffer);

            // Reading the status completes the request, so the whole body is written before this
            // call.
            int code = connection.getResponseCode();

            if (code == HttpConnection.HTTP_OK) {
                in = ((InputConnection)connection).openDataInputStream();

                // Packets are only queued here; start processes them once send returns.
                byte units = in.readByte();

                for (int i = 0; i < units; i++) {
                    incoming(packet(in));
                }
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream daos = new DataOutputStream(baos);
                pipe(((InputConnection)connection).openInputStream(), daos);
                failure(code + ", " + new String(baos.toByteArray()));
            }

            if (in != null) {
                in.close();
            }
            out.close();
            connection.close();
            break;
        }
    }

    private static void incoming(byte[] buffer) throws IOException {
        incoming.addElement(buffer);
    }

    /**
     * The property count is written before the pairs, so callers must add exactly that many with
     * addHelloProperty.
     */
    private static void createHello(short version, String user, short properties) throws IOException {
        create();
        out.writeShort(version);
        out.writeUTF(user);
        out.writeShort(properties);
    }

    private static void addHelloProperty(String name, String value) throws IOException {
        out.writeUTF(name);
        out.writeUTF(value);
    }

    private static byte commitHello(boolean priority) throws IOException {
        return commit(PROTOCOL_HELLO, priority);
    }

    /**
     * Begins a META message with locale and offset; key/value pairs follow through addMetaProperty
     * and commitMeta sends it, with no pair count written.
     */
    public static void createMeta(String locale, short offset) throws IOException {
        create();
        out.writeUTF(locale);
        out.writeShort(offset);
    }

    public static void addMetaProperty(String key, String value) throws IOException {
        out.writeUTF(key);
        out.writeUTF(value);
    }

    public static byte commitMeta() throws IOException {
        return commit(PROTOCOL_META);
    }

    /**
     * Reports a client-side failure; FAILURE envelopes are queued but never kept in acknowledge.
     */
    public static byte sendFailure(short error, String label, String explanation)
        throws IOException {
        create();
        out.writeShort(error);
        out.writeUTF(label);
        out.writeUTF(explanation);
        return commit(PROTOCOL_FAILURE);
    }

    /**
     * The question byte becomes the envelope sequence instead of a seqout value.
     */
    public static byte sendQA(byte query, long answer) throws IOException {
        create();
        out.writeLong(answer);
        return commit(PROTOCOL_QA, query);
    }

    /**
     * Fields are written in parameter order, with source as a short, order as a byte and the text
     * and data last.
     */
    public static byte sendScores(String category, String range, int score, short source,
                                  byte order, boolean ascending, int minimum, int maximum,
                                  String string, long data) throws IOException {
        create();
        out.writeUTF(category);
        out.writeUTF(range);
        out.writeInt(score);
        out.writeShort(source);
        out.writeByte(order);
        out.writeBoolean(ascending);
        out.writeInt(minimum);
        out.writeInt(maximum);
        out.writeUTF(string);
        out.writeLong(data);
        return commit(PROTOCOL_SCORES);
    }

    public static byte sendName(String locale) throws IOException {
        create();
        out.writeUTF(locale);
        return commit(PROTOCOL_NAME);
    }

    public static byte sendFriend(int friend, boolean add) throws IOException {
        create();
        out.writeInt(friend);
        out.writeBoolean(add);
        return commit(PROTOCOL_FRIEND);
    }

    public static byte sendOffer(String locale) throws IOException {
        create();
        out.writeUTF(locale);
        return commit(PROTOCOL_OFFER);
    }

    public static byte sendStart(String tag) throws IOException {
        create();
        out.writeUTF(tag);
        return commit(PROTOCOL_START);
    }

    /**
     * The acknowledged sequence goes in the body and the envelope gets its own seqout number; OK
     * is never kept for retry.
     */
    public static byte sendOK(byte sequence, boolean priority) throws IOException {
        create();
        out.writeByte(sequence);
        return commit(PROTOCOL_OK, priority);
    }

    /**
     * Starts an UPLOAD: header fields, then the addUploadData blocks, then commitUpload, which
     * scrambles the whole payload through envelope.
     */
    public static void createUpload(String management, String category, long data, short channels)
        throws IOException {
        create();
        out.writeUTF(management);
        out.writeUTF(category);
        out.writeLong(data);
        out.writeShort(channels);
    }

    /**
     * Writes the tag and a length-prefixed block; null and empty data both encode as length 0.
     */
    public static void addUploadData(String tag, byte[] data) throws IOException {
        out.writeUTF(tag);

        if ((data != null) && (data.length > 0)) {
            out.writeInt(data.length);
            out.write(data);
        } else {
            out.writeInt(0);
        }
    }

    public static byte commitUpload() throws IOException {
        return commit(PROTOCOL_UPLOAD);
    }

    public static byte sendInput(String text) throws IOException {
        create();
        out.writeUTF(text);
        return commit(PROTOCOL_INPUT);
    }

    /**
     * Queued and kept in acknowledge like other replies that are awaited.
     */
    private static byte sendGoodbye() throws IOException {
        return envelope(PROTOCOL_GOODBYE);
    }

    /**
     * The user argument goes into the payload, while the envelope header still carries the
     * session's own user.
     */
    public static byte sendMessage(int user, String string) throws IOException {
        create();
        out.writeInt(user);
        out.writeUTF(string);
        return commit(PROTOCOL_MESSAGE);
    }

    /**
     * Writes key byte, tag and channel in that order.
     */
    public static byte sendGetData(byte key, String tag, long channel) throws IOException {
        create();
        out.writeByte(key);
        out.writeUTF(tag);
        out.writeLong(channel);
        return commit(PROTOCOL_GETDATA);
    }

    /**
     * Same block layout as addUploadData, but this payload is not scrambled.
     */
    public static byte sendSetData(String tag, byte[] data) throws IOException {
        create();
        out.writeUTF(tag);

        if ((data != null) && (data.length > 0)) {
            out.writeInt(data.length);
            out.write(data);
        } else {
            out.writeInt(0);
        }

        return commit(PROTOCOL_SETDATA);
    }

    public static byte sendDebug(boolean debug) throws IOException {
        create();
        out.writeBoolean(debug);
        return commit(PROTOCOL_DEBUG);
    }

    /**
     * The channel is sent as a long; sendLeave uses the same layout under its own type.
     */
    public static byte sendJoin(long channel) throws IOException {
        create();
        out.writeLong(channel);
        return commit(PROTOCOL_JOIN);
    }

    public static byte sendLeave(long channel) throws IOException {
        create();
        out.writeLong(channel);
        return commit(PROTOCOL_LEAVE);
    }

    /**
     * Parses one incoming unit: type, sequence, user, then a body specific to the type, passed to
     * the Listener. Except for FAILURE and REDIRECT, a unit is handled only if its sequence
     * matches an acknowledge entry, which cancel removes, or equals seqin; otherwise it is
     * dropped.
     */
    public static void process(byte[] buffer) throws IOException {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(buffer));
        byte type = data.readByte();
        byte sequence = data.readByte();
        // This local shadows the field; only HELLO copies it into Client.user, and MESSAGE, JOIN
        // and LEAVE pass this packet value on.
        int user = data.readInt();

        if ((type != PROTOCOL_FAILURE) && (type != PROTOCOL_REDIRECT) && !cancel(sequence)
                        && (sequence != seqin)) {
            return;
        }

        switch (type) {
        // Nested counts: count entries, each with score, bonus, text, payload and payloads
        // tag/long pairs, reported between receiveScores and endScores.
        case PROTOCOL_SCORES:
            {
                int score;
                int bonus;

                String category = data.readUTF();
                String range = data.readUTF();
                short count = data.readShort();

                Listener.receiveScores(sequence, category, range, count);

                for (int i = 0; i < count; i++) {
                    score = data.readInt();
                    bonus = data.readInt();

                    String string = data.readUTF();
                    long payload = data.readLong();

                    short payloads = data.readShort();

                    Listener.receiveScore(sequence, score, bonus, string, payload, payloads);

                    for (int j = 0; j < payloads; j++) {
                        Listener.receiveData(sequence, data.readUTF(), data.readLong());
                    }
                }

                Listener.endScores(sequence);
            }
            break;
        case PROTOCOL_GETDATA:
            {
                // Length-prefixed block; the loop keeps reading until short reads have filled the
                // array.
                byte[] buffer2 = new byte[data.readInt()];
                int length = 0;

                if (buffer2.length > 0) {
                    length += data.read(buffer2);

                    while (length < buffer2.length) {
                        length += data.read(buffer2, length, buffer2.length - length);
                    }
                }

                Listener.receiveGetData(sequence, buffer2);
            }
            break;
        case PROTOCOL_OK:
            Listener.receiveOK(sequence, data.readByte());
            break;
        case PROTOCOL_HELLO:
            {
                // Sets the session state for later envelopes: the user goes into each header, and
                // the tag bytes and channel become key and seed for encode.
                String tag = data.readUTF();
                String string = data.readUTF();
                int int_value = data.readInt();
                long channel = data.readLong();
                // getBytes uses the platform's default charset, like the rebuild through new
                // String(key).
                key = tag.getBytes();
                Client.user = user;
                seed = channel;
                Listener.receiveHello(sequence, tag, string, int_value, channel);
            }
            break;
        case PROTOCOL_POLL:
            {
                // The Listener sees the new interval before sleep changes; it takes effect at the
                // loop's next wait.
                int interval = data.readInt();
                Listener.receivePoll(sequence, interval);
                sleep = interval;
            }
            break;
        case PROTOCOL_GOODBYE:
            Listener.receiveGoodbye(sequence, data.readByte(), data.readInt(), data.readInt());
            // The loop in start ends after the current pass.
            running = false;
            break;
        case PROTOCOL_MESSAGE:
            Listener.receiveMessage(sequence, user, data.readUTF());
            break;
        case PROTOCOL_INPUT:
            Listener.receiveInput(sequence, data.readByte());
            break;
        case PROTOCOL_JOIN:
            Listener.receiveJoin(sequence, user, data.readLong());
            break;
        case PROTOCOL_LEAVE:
            Listener.receiveLeave(sequence, user, data.readLong());
            break;
        case PROTOCOL_PARCEL:
            // Passes the stream positioned after the header, so the Listener reads the body itself
            // and must finish before returning, since the stream is closed after the switch; it
            // gets the session user, not the packet's.
            Listener.receiveParcel(sequence, Client.user, data);
            break;
        case PROTOCOL_QA:
            {
                byte question = data.readByte();
                String prompt = data.readUTF();
                String string = data.readUTF();
                byte[] media = new byte[data.readInt()];
                int length = 0;
                if (media.length > 0) {
                    length += data.read(media);
                    while (length < media.length) {
                        length += data.read(media, length, media.length - length);
                    }
                }

                short answers = data.readShort();

                Listener.receiveQA(sequence, question, prompt, string, media, answers);

                for (int i = 0; i < answers; i++) {
                    long id = data.readLong();
                    String name = data.readUTF();
                    byte[] buffer2 = new byte[data.readInt()];

                    if (buffer2.length > 0) {
                        int length2 = 0;
                        length2 += data.read(buffer2);

                        while (length2 < buffer2.length) {
                            length2 += data.read(buffer2, length2, buffer2.length - length2);
                        }
                    }
                    Listener.receiveAnswer(sequence, id, name, buffer2);
                }

                Listener.endQA(sequence);
            }
            break;
        case PROTOCOL_UPLOAD:
            Listener.receiveUpload(sequence, data.readInt());
            break;
        case PROTOCOL_START:
            {
                long session = data.readLong();
                short terms = data.readShort();

                Listener.receiveStart(sequence, session, terms);

                for (int i = 0; i < terms; i++) {
                    // Java evaluates arguments left to right, so the three bytes and the string
                    // are read in wire order.
                    Listener.receiveTerm(sequence, data.readByte(), data.readByte(), data.readByte(),
                                         data.readUTF());
                }

                Listener.endStart(sequence);
            }
            break;
        case PROTOCOL_REDIRECT:
            {
                // The OK goes at once to the old address, with the REDIRECT type value as its
                // body, before host, port and path change. Then CONTINUE drops pending
                // acknowledgements, RETRY requeues them for the new server, and RESET drops them
                // and posts a new hello immediately.
                byte action = data.readByte();
                String newHost = data.readUTF();
                short newPort = data.readShort();
                String newPath = data.readUTF();

                Listener.receiveRedirect(sequence, action, newHost, newPort, newPath);

                sendOK(PROTOCOL_REDIRECT, true);

                host = newHost;
                port = newPort;
                path = newPath;
                connect();

                switch (action) {
                case Client.REDIRECT_CONTINUE:
                    cancel();
                    break;

                case Client.REDIRECT_RETRY:
                    retry();
                    break;
                case Client.REDIRECT_RESET:
                    cancel();
                    // The hello name is rebuilt from the stored tag bytes.
                    sendHello(new String(key), true);
                    break;
                }
            }
            break;
        case PROTOCOL_FAILURE:
            {
                // HELLO_REQUIRED resends the hello at once and requeues every pending envelope;
                // other codes drop the matching acknowledge entry and reach the Listener, and an
                // invalid serial also stops the loop.
                short error = data.readShort();
                String name = data.readUTF();
                String string = data.readUTF();

                if (error == Client.FAILURE_MALIGNANT_HELLO_REQUIRED) {
                    sendHello(new String(key), true);
                    retry();
                } else {
                    cancel(sequence);

                    if (error == FAILURE_BENIGN_INVALID_SERIAL) {
                        running = false;
                    }

                    Listener.receiveFailure(sequence, error, name, string);
                }
            }
            break;
        case PROTOCOL_PROXY:
            {
                // Makes the requested HTTP call and returns status short, body length int, body,
                // header count and name/value pairs in a PROXY envelope with the same sequence.
                String url = data.readUTF();
                String method = data.readUTF();
                boolean getLength = data.readBoolean();
                byte[] buffer2 = new byte[data.readInt()];
                int length = 0;
                if (buffer2.length > 0) {
                    length += data.read(buffer2);
                    while (length < buffer2.length) {
                        length += data.read(buffer2, length, buffer2.length - length);
                    }
                }

                HttpConnection connection = null;

                try {
                    connection = (HttpConnection)Connector.open(url);
                    connection.setRequestMethod(method);

                    // Request headers follow the body block in the packet, so they are read only
                    // after the connection is opened.
                    short counter = data.readShort();

                    for (int i = 0; i < counter; i++) {
                        connection.setRequestProperty(data.readUTF(), data.readUTF());
                    }

                    if (buffer2.length > 0) {
                        DataOutputStream os = ((OutputConnection)connection).openDataOutputStream();
                        os.write(buffer2);
                        os.close();
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream insdata = new DataOutputStream(baos);

                    insdata.writeShort((short)connection.getResponseCode());

                    int responseBufferLength = 0;

                    // Without getLength the length stays 0 and the body is not copied; a length of
                    // -1 for unknown also skips it.
                    if (getLength) {
                        responseBufferLength = (int)((ContentConnection)connection).getLength();
                    }

                    // Get The Response Header Count
                    counter = 0;

                    // Counts headers until both key and value at an index are null.
                    while ((connection.getHeaderFieldKey(counter) != null)
                                    || (connection.getHeaderField(counter) != null)) {
                        counter++;
                    }

                    insdata.writeInt(responseBufferLength);

                    if (responseBufferLength > 0) {
                        pipe(((InputConnection)connection).openInputStream(), insdata);
                    }

                    insdata.writeShort(counter);

                    for (int i = 0; i < counter; i++) {
                        String key = connection.getHeaderFieldKey(i);
                        String value = connection.getHeaderField(i);
                        insdata.writeUTF((key == null) ? "" : key);
                        insdata.writeUTF((value == null) ? "" : value);
                    }

                    // QUEUE is passed as the priority flag, so the response is posted immediately
                    // and not kept for retry.
                    envelope(PROTOCOL_PROXY, baos.toByteArray(), sequence, QUEUE);

                    insdata.close();
                    connection.close();
                } catch (Exception e) {
                    // Any exception, including a bad URL or an I/O error, becomes a queued
                    // FORWARD_PROXY failure.
                    sendFailure(FAILURE_GAME_FORWARD_PROXY, "Forward Failure", e.getClass().getName()
                                    + ": " + e.getMessage());

                    if (connection != null) {
                        connection.close();
                    }
                }
            }
            break;
        default:
            // Unknown types get a queued failure naming the type number; an IOException while
            // building it is ignored.
            try {
                sendFailure(Client.FAILURE_GAME_PROTOCOL_NOT_FOUND, "Game Failure", "Protocol Not Found. ("
                             + type + ")");
            } catch (IOException e) { }
        }

        // Closing here ends the stream a PARCEL listener was given.
        data.close();
    }
}
