package chunker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chunk protocol as DeChunker.service parses it, and the HTTP server in front of it. The
 * DeChunker's replay thread is not started, so parsed datagrams stay queued.
 */
public class DeChunkerTest {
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

	boolean service(String body) {
		return d.service("/chunks/1", new ByteArrayInputStream(body.getBytes()), new ByteArrayOutputStream());
	}

	@Test
	void goodChunkIsQueued() {
		int before = d.datagrams.size();
		assertTrue(service("CHUNK TIMESTAMP(5) COUNT(2)#PACKET(3)#abcEND#PACKET(0)#END#CHUNK_END#"));
		assertEquals(before + 2, d.datagrams.size());
		assertTrue(service("CHUNK COUNT(9)#PACKET(2)#xyEND#CHUNK_END#"), "a count mismatch is only logged");
	}

	@Test
	void malformedChunksAreRejected() {
		assertFalse(service("CHUNKY#CHUNK_END#"));
		assertFalse(service("CHUNK#PACK(3)#abcEND#CHUNK_END#"));
		assertFalse(service("CHUNK#PACKET(65536)#CHUNK_END#"));
		assertFalse(service("CHUNK#PACKET(5)#abc"));
		assertFalse(service("CHUNK#PACKET(3)#abcEN#CHUNK_END#"));
	}

	String request(String text) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), http)) {
			s.setSoTimeout(5000);
			OutputStream os = s.getOutputStream();
			os.write(text.getBytes());
			os.flush();
			return new String(s.getInputStream().readAllBytes());
		}
	}

	@Test
	void httpServerAnswersErrors() throws Exception {
		assertTrue(request("POST /other/1 HTTP/1.0\r\n\r\nCHUNK#CHUNK_END#").startsWith("HTTP/1.0 400"));
		assertTrue(request("GET /chunks/1 HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("HTTP/1.0 400"));
		assertTrue(request("NONSENSE\r\n\r\n").startsWith("HTTP/1.0 500"));
		assertTrue(request("POST /chunks/1 HTTP/1.1\r\n\r\nCHUNK#CHUNK_END#").startsWith("HTTP/1.0 200"));
	}
}
