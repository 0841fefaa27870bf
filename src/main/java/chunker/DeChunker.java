/*
 * Replays chunks posted over HTTP back onto a UDP address. The constructor starts an HTTPServer
 * whose POST filter calls service, which parses the chunk format written by the uploaders and
 * queues each datagram. run, on its own thread, takes datagrams from that queue and sends them,
 * with notify and wait on the queue linking the two threads. Chunks can arrive before run starts;
 * they simply wait in the queue.
 */
package chunker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.Queue;

public class DeChunker extends ChunkerBase implements PostServlet {
	String urlprefix;
	String addr;
	int	   port;
	DatagramSocket s;
	InetAddress group;
	
	class Recdat {
		int len;
		byte packet[];
	}
	
	/**
	 * stream is the UDP destination and url the listen address. A unicast destination uses an
	 * unbound socket connected to it, while multicast sends from a socket bound to the port.
	 */
	DeChunker(String stream, String url)
		throws UnknownHostException, CmdlineException, IOException {
		urlprefix = url;
		
		int colon_pos = stream.indexOf(':');
		if (colon_pos >= 1 && colon_pos <= stream.length()-1) {
			addr = stream.substring(0, colon_pos);
			port = Integer.parseInt(stream.substring(colon_pos+1));

			group  = InetAddress.getByName(addr);
			
			if (group.isMulticastAddress()) {
				s = new MulticastSocket(port);
			}
			else	{
				s = new DatagramSocket();
				s.connect(group, port);
			}
			
			if (!urlprefix.startsWith("http://")) {
				s.close();
				throw new CmdlineException("Invalid URL"); 
			}
			
			int p = urlprefix.indexOf('/', 7);
			if (p < 0) {
				// Without a path, the empty prefix selects every POST.
				p = urlprefix.length();
			}
			String urladdr = urlprefix.substring(7, p);
			String urlpath = urlprefix.substring(p);
			int urlport;

			p = urladdr.indexOf(':');
			if (p >= 0) {
				urlport = Integer.parseInt(urladdr.substring(p+1));
				urladdr = urladdr.substring(0, p);				
			}
			else {
				// Only a port: listen on all addresses.
				urlport = Integer.parseInt(urladdr);
				urladdr = null;
			}

			HTTPServer hs = new HTTPServer(urladdr, urlport);
			hs.addFilter(urlpath, "POST", this);
		}
		else {
			throw new CmdlineException("Invalid stream: "+stream);
		}
	}
	
	Queue<DatagramPacket> datagrams = new LinkedList<DatagramPacket>();
	long send_delay = 100;
	
	// largest payload a single UDP datagram can carry
	private static final int MAX_DATAGRAM_LENGTH = 65535;
	
	/**
	 * Reads bytes up to and including '#', at most 100 characters. Reaching end of stream or the
	 * limit without a '#' returns an empty string, which every caller rejects.
	 */
	String ReadString(InputStream inr) throws IOException {
		StringBuffer sb = new StringBuffer(100);
		sb.setLength(sb.capacity());
		int ch = 0;
		for(int p = 0; p < sb.capacity(); p++) {
			ch = inr.read();
			if (ch ==-1) break;
			sb.setCharAt(p, (char)ch);
			if (ch == '#') {
				sb.setLength(p+1);
				return new String(sb);
			}
		}
		return "";
	}
	
	public boolean service(String uri, InputStream input, OutputStream output) {
		try {
			
			long timestamp = 0;
			int chunkcount = -1;
			String header = ReadString(input);
			if (!header.startsWith("CHUNK")) {
				throw new ProtocolException("Illegal Header");				
			}
			// The fields follow "CHUNK" at index 5 and are optional but ordered: "CHUNK
			// TIMESTAMP(42) COUNT(3)#" yields timestamp 42 and count 3. "CHUNK#" is also accepted;
			// it leaves the count at -1, which skips the count check.
			int pos = 5;
			if (header.startsWith(" TIMESTAMP(", pos)) {
				pos += 11;
				int pos2 = header.indexOf(')', pos);
				if (pos2 < 0) {
					throw new ProtocolException("Illegal Header");					
				}
				timestamp = Long.parseLong(header.substring(pos, pos2));
				pos = pos2 + 1;
			}
			if (header.startsWith(" COUNT(", pos)) {
				pos += 7;
				int pos2 = header.indexOf(')', pos);
				if (pos2 < 0) {
					throw new ProtocolException("Illegal Header");					
				}
				chunkcount = Integer.parseInt(header.substring(pos, pos2));
				pos = pos2 + 1;
			}
			if (header.charAt(pos) != '#') {
				throw new ProtocolException("Illegal Header End");								
			}
			int chunkcount2=0;
			int sumlen = 0;
			for(;;) {
				String marker = ReadString(input);
				// A count mismatch is only logged; the datagrams already queued are kept.
				if (marker.endsWith("CHUNK_END#")) {
					if (chunkcount >= 0) {
						if (chunkcount != chunkcount2) {
							System.out.println("Chunk count mismatch");
						}
					}
					
					System.out.println("Received " + chunkcount2 + " packets via HTTP (len: " + sumlen + ")");
					break;
				}
				
				if (!marker.startsWith("PACKET(") || !marker.endsWith(")#")) {
					throw new ProtocolException("Illegal Packet #"+chunkcount2);
				}
				
				// The text between "PACKET(" and ")#" is the payload length, limited to 0 through
				// 65535.
				int length = Integer.parseInt(marker.substring(7, marker.length()-2));
				if (length < 0 || length > MAX_DATAGRAM_LENGTH) {
					throw new ProtocolException("Illegal length for Packet #"+chunkcount2);
				}
				
				byte[] buf = new byte[length];
				// read may return fewer bytes than asked, so the loop repeats until length bytes
				// are in; end of stream fails the packet.
				for(int l = 0; l != length;) {
					int k = input.read(buf, l, length-l);
					if (k <= 0) {
						throw new ProtocolException("Out of data for packet #"+chunkcount2);
					}
					l+= k;
				}
				
				String endmarker = ReadString(input);
				if (!endmarker.equals("END#")) {
					throw new ProtocolException("Illegal END for Packet #"+chunkcount2);
				}
				
				DatagramPacket dp = new DatagramPacket(buf, length);
				
				synchronized(datagrams) {
					datagrams.add(dp);
					datagrams.notify();
				}
				
				sumlen += dp.getLength();
				chunkcount2++;
				
			}
		}
		catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
			return false;
		}

		System.out.println("Send buffer lengh: " + datagrams.size());
		// The pause between sends shrinks as the backlog grows: 9 queued datagrams give 50 ms, and
		// an empty queue gives 500 ms.
		send_delay = 500 / (datagrams.size()+1);
		
		return true;
	}

	
	public void run() {
		int sent = 0;
		try {
			for(;;) {
				DatagramPacket dp;
				
				synchronized (datagrams) {
					if (datagrams.size() == 0) {
						// buffer empty, wait for data
						System.out.println("Sent: " + sent);
						// Woken by the notify in service after a datagram is queued.
						datagrams.wait();
					}

					dp = datagrams.remove();
				}
				
				// The destination is set on every packet, and each send is followed by the
				// send_delay pause.
				dp.setAddress(group);
				dp.setPort(port);
				try {
					s.send(dp);
					sent += dp.getLength();
				}
				catch (IOException e) {
					// A failed send loses only this datagram; the replay goes on.
					System.out.println("Exception:" + e);
				}
				
				sleep(send_delay);
			}
		}
		catch (Exception e) {
			System.out.println("Exception:" + e);
			e.printStackTrace();
		}
	}
}
