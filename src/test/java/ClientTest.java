import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The game server client against a small local server on port 80 that keeps each request. */
public class ClientTest
{
	private HttpServer server;
	private final Vector<byte[]> requests = new Vector<byte[]>();

	@After
	public void stop() throws Exception
	{
		Emu.stop();
		server.stop(0);
	}

	@Test
	public void unknownLanguageShortReplyAndMessageBuiltAcrossASend() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/session", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; )
				body.write(b);
			requests.add(body.toByteArray());
			// the first reply announces a unit of 6 + 10 bytes and ends after 3 of them
			byte[] reply = requests.size() == 1 ? new byte[] { 1, 1, 0, 10, 20, 1, 0 } : new byte[] { 0 };
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		Emu.start("target/game.jad", "client-" + System.nanoTime());

		// a language missing from /online.dat keeps the locale of /play
		Client.override("xx");
		assertEquals("1", Client.property("locale"));

		// a reply that ends inside a unit is a failure, and the client goes on
		Emu.choose(MainStage.rootMenu, Engine.text[2]);
		QuestionPacksTest.waitTextBox("Connection Failed");

		// a message built while the client sends the queue is sent whole
		Client.sendName("ann");
		// The meta is begun before one flush and finished after it, and must still arrive whole in
		// the third request.
		Client.createMeta("en", (short) 0);
		Client.flush();
		Emu.waitFor("the name", () -> requests.size() == 2, 10000);
		Client.addMetaProperty("key", "value");
		Client.commitMeta();
		Client.flush();
		Emu.waitFor("the meta", () -> requests.size() == 3, 10000);

		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(meta);
		data.writeUTF("en");
		data.writeShort(0);
		data.writeUTF("key");
		data.writeUTF("value");
		byte[] request = requests.get(2);
		// The first byte is 1 and byte 4 is the protocol; the payload starts at offset 1 + 9 = 10.
		assertEquals(1, request[0]);
		assertEquals(Client.PROTOCOL_META, request[4]);
		assertArrayEquals(meta.toByteArray(), Arrays.copyOfRange(request, 1 + 9, request.length));
	}
}
