/*
 * Runs Chunker, DeChunker and ChunkGenerator together over loopback sockets and checks
 * Chunker.main's command-line errors. Each pipeline test starts a DeChunker thread replaying to a
 * bound UDP socket, starts a producer that posts to that DeChunker's URL, then collects replayed
 * datagrams with receive and compares them with what was expected. All threads are daemons and are
 * not stopped, so they end with the JVM.
 */
package chunker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import chunker.ChunkerBase.CmdlineException;

/**
 * The three operations joined as Chunker.main joins them, on loopback, and the command line.
 */
public class PipelineTest {

	static int freeTcpPort() throws Exception {
		// The socket is closed before returning, so the port is free but may be taken again before
		// the caller binds it.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** Collects datagrams until none arrives for timeoutMs or max have arrived. */
	static List<byte[]> receive(DatagramSocket target, int max, int timeoutMs) throws Exception {
		List<byte[]> got = new ArrayList<byte[]>();
		// The timeout applies to each receive, so the total wait may be up to max times timeoutMs;
		// the timeout exception ends the loop and a partial list is returned.
		target.setSoTimeout(timeoutMs);
		try {
			while (got.size() < max) {
				DatagramPacket p = new DatagramPacket(new byte[3000], 3000);
				target.receive(p);
				got.add(Arrays.copyOf(p.getData(), p.getLength()));
			}
		} catch (SocketTimeoutException e) {}
		return got;
	}

	/** Starts a DeChunker that replays to the returned socket's port. */
	static String startDeChunker(DatagramSocket target) throws Exception {
		int http = freeTcpPort();
		// The server listens on all interfaces while the returned URL goes through 127.0.0.1.
		DeChunker d = new DeChunker("127.0.0.1:" + target.getLocalPort(), "http://0.0.0.0:" + http + "/chunks");
		d.setDaemon(true);
		d.start();
		return "http://127.0.0.1:" + http + "/chunks";
	}

	@Test
	void chunkizeToDechunkizeReplaysTheFirstChunkInOrder() throws Exception {
		try (DatagramSocket target = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket source = new DatagramSocket()) {
			String url = startDeChunker(target);
			int udp;
			// Chunker listens on this port after the probe releases it; source sends there.
			try (DatagramSocket probe = new DatagramSocket(0)) { udp = probe.getLocalPort(); }
			Chunker c = new Chunker("127.0.0.1:" + udp, url);
			c.setDaemon(true);
			c.start();

			List<byte[]> sent = new ArrayList<byte[]>();
			for (int i = 0; i < 15; i++) {
				// Sizes grow by 7 bytes each: datagram 0 has no x, datagram 14 carries 98.
				byte[] b = ("datagram " + i + " " + "x".repeat(i * 7)).getBytes();
				sent.add(b);
				source.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), udp));
				Thread.sleep(100);
			}
			List<byte[]> got = receive(target, sent.size(), 3000);
			// Only some datagrams need to be replayed, but those replayed must match the first
			// ones sent, byte for byte and in order.
			assertTrue(got.size() > 1, "replayed " + got.size());
			for (int i = 0; i < got.size(); i++) {
				assertArrayEquals(sent.get(i), got.get(i), "datagram " + i);
			}
		}
	}

	@Test
	void generatePostsDatagramsOfTheSizeFilledWithTheChunkId() throws Exception {
		try (DatagramSocket target = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			ChunkGenerator g = new ChunkGenerator("120/20/1", startDeChunker(target));
			g.setDaemon(true);
			g.start();
			List<byte[]> got = receive(target, 5, 5000);
			assertEquals(5, got.size());
			byte[] expected = new byte[120];
			// The cast wraps 1000 to 1000 - 1024 = -24, so every byte of the 120 must equal -24.
			Arrays.fill(expected, (byte) 1000);
			for (byte[] b : got) assertArrayEquals(expected, b);
		}
		// Malformed arguments fail in the constructor, before any thread is started.
		assertThrows(CmdlineException.class, () -> new ChunkGenerator("100", "http://127.0.0.1:1/x"));
		assertThrows(CmdlineException.class, () -> new ChunkGenerator("/50/1", "http://127.0.0.1:1/x"));
	}

	@Test
	void badCommandLinePrintsUsage() {
		PrintStream old = System.out;
		ByteArrayOutputStream none = new ByteArrayOutputStream();
		ByteArrayOutputStream invalid = new ByteArrayOutputStream();
		try {
			// System.out is swapped per call to capture each message separately and restored in
			// finally even if main throws.
			System.setOut(new PrintStream(none));
			Chunker.main(new String[0]);
			System.setOut(new PrintStream(invalid));
			Chunker.main(new String[] {"-chunkize", "nocolon", "http://127.0.0.1:1/x"});
		} finally {
			System.setOut(old);
		}
		assertTrue(none.toString().contains("Usage : java -jar chunker.jar"), none.toString());
		assertTrue(invalid.toString().contains("Invalid stream: nocolon"), invalid.toString());
		// The invalid-stream message is followed by usage text, which includes the -dechunkize
		// form.
		assertTrue(invalid.toString().contains("-dechunkize http://"), invalid.toString());
	}
}
