/*
 * Tests DeChunker through two entry points: calls to service with an in-memory body, which check
 * that chunks are parsed into the queued datagrams list or rejected, and raw HTTP requests over
 * loopback to the server each DeChunker opens for its listen URL. One DeChunker is built before
 * all tests and shared by them, replaying to a loopback UDP socket that is closed afterwards. The
 * last test starts its own DeChunker's thread to see replay continue after a failed send.
 */
package chunker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chunk protocol as DeChunker.service parses it, and the HTTP server in front of it. The
 * DeChunker's replay thread is not started, so parsed datagrams stay queued.
 */
public class DeChunkerTest {
	/**
	 * Replay target of the shared DeChunker; bound so its port is known, but never read here.
	 */
	static DatagramSocket target;
	static int http;
	static DeChunker d;

	@BeforeAll
	static void start() throws Exception {
		target = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		http = PipelineTest.freeTcpPort();
		d = new DeChunker("127.0.0.1:" + target.getLocalPort(), "http://0.0.0.0:" + http + "/chunks");
	}

	@AfterAll
	static void stop() {
		target.close();
	}

	/**
	 * Posts body to the shared DeChunker under a path below its /chunks prefix and returns whether
	 * the chunk was accepted; the response bytes are discarded.
	 */
	boolean service(String body) {
		return d.service("/chunks/1", new ByteArrayInputStream(body.getBytes()), new ByteArrayOutputStream());
	}

	@Test
	void goodChunkIsQueued() {
		// The size is compared relative to before because the shared queue is never drained and
		// keeps datagrams from other tests.
		int before = d.datagrams.size();
		assertTrue(service("CHUNK TIMESTAMP(5) COUNT(2)#PACKET(3)#abcEND#PACKET(0)#END#CHUNK_END#"));
		assertEquals(before + 2, d.datagrams.size());
		assertTrue(service("CHUNK COUNT(9)#PACKET(2)#xyEND#CHUNK_END#"), "a count mismatch is only logged");
	}

	@Test
	void malformedChunksAreRejected() {
		// Each body breaks the good format in one place: a wrong keyword, PACK for PACKET, a
		// length of 65536, a body that stops three bytes into a five-byte packet, and a packet
		// trailer of EN instead of END.
		assertFalse(service("CHUNKY#CHUNK_END#"));
		assertFalse(service("CHUNK#PACK(3)#abcEND#CHUNK_END#"));
		assertFalse(service("CHUNK#PACKET(65536)#CHUNK_END#"));
		assertFalse(service("CHUNK#PACKET(5)#abc"));
		assertFalse(service("CHUNK#PACKET(3)#abcEN#CHUNK_END#"));
	}

	/**
	 * Sends text as a whole request and reads until the server closes the connection; the 5000 ms
	 * read timeout makes a server that never closes fail the test instead of hanging it.
	 */
	String request(int port, String text) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(5000);
			OutputStream os = s.getOutputStream();
			os.write(text.getBytes());
			os.flush();
			return new String(s.getInputStream().readAllBytes());
		}
	}

	@Test
	void httpServerAnswersErrors() throws Exception {
		// A path outside /chunks and a GET both give 404, a request line with no method and path
		// gives 500, and only a POST under /chunks gives 200; every status line is HTTP/1.0
		// whatever version the request used.
		assertTrue(request(http, "POST /other/1 HTTP/1.0\r\n\r\nCHUNK#CHUNK_END#").startsWith("HTTP/1.0 404"));
		assertTrue(request(http, "GET /chunks/1 HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("HTTP/1.0 404"));
		assertTrue(request(http, "NONSENSE\r\n\r\n").startsWith("HTTP/1.0 500"));
		assertTrue(request(http, "POST /chunks/1 HTTP/1.1\r\n\r\nCHUNK#CHUNK_END#").startsWith("HTTP/1.0 200"));
	}

	@Test
	void listenUrlMayGiveALoopbackAddressNoPathOrOnlyAPort() throws Exception {
		// Reuses the shared target socket only as a valid host:port for the three extra
		// DeChunkers, whose replay threads are not started.
		String stream = "127.0.0.1:" + target.getLocalPort();
		int loopback = PipelineTest.freeTcpPort();
		new DeChunker(stream, "http://127.0.0.1:" + loopback + "/chunks");
		int nopath = PipelineTest.freeTcpPort();
		new DeChunker(stream, "http://127.0.0.1:" + nopath);
		int portonly = PipelineTest.freeTcpPort();
		new DeChunker(stream, "http://" + portonly + "/chunks");
		assertTrue(request(loopback, "POST /chunks/1 HTTP/1.0\r\n\r\nCHUNK#CHUNK_END#").startsWith("HTTP/1.0 200"));
		// With no path in the listen URL, a path with no /chunks prefix is accepted.
		assertTrue(request(nopath, "POST /1000 HTTP/1.0\r\n\r\nCHUNK#CHUNK_END#").startsWith("HTTP/1.0 200"));
		assertTrue(request(portonly, "POST /chunks/1 HTTP/1.0\r\n\r\nCHUNK#CHUNK_END#").startsWith("HTTP/1.0 200"));
	}

	@Test
	void replayGoesOnAfterPortUnreachable() throws Exception {
		int udp;
		// The socket is closed at once, so the port is free and nothing receives on it until late
		// binds it.
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) { udp = probe.getLocalPort(); }
		DeChunker r = new DeChunker("127.0.0.1:" + udp, "http://0.0.0.0:" + PipelineTest.freeTcpPort() + "/chunks");
		r.setDaemon(true);
		r.start();
		// Nothing listens yet: the second send fails with port unreachable.
		r.service("/chunks/1", new ByteArrayInputStream("CHUNK#PACKET(1)#aEND#PACKET(1)#bEND#CHUNK_END#".getBytes()), null);
		// Gives the started replay thread time to attempt both sends before a receiver exists.
		Thread.sleep(1000);
		try (DatagramSocket late = new DatagramSocket(udp, InetAddress.getLoopbackAddress())) {
			r.service("/chunks/2", new ByteArrayInputStream("CHUNK#PACKET(2)#okEND#CHUNK_END#".getBytes()), null);
			// Only "ok" may arrive, so the replay thread must still be running after the failed
			// send.
			List<byte[]> got = PipelineTest.receive(late, 1, 3000);
			assertEquals(1, got.size());
			assertEquals("ok", new String(got.get(0)));
		}
	}
}
