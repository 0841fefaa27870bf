/*
 * Relays a UDP stream over HTTP: run receives datagrams from a unicast or multicast address and
 * groups them into batches of roughly one second. Each batch is posted by its own URLSender thread
 * to urlprefix followed by a rising chunk number. main reads the command line and starts one
 * thread per operation (receiving, replaying or generating), then blocks on standard input until
 * 'q' is typed.
 */
package chunker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Chunker extends ChunkerBase {
	String urlprefix;
	int	   chunkID = 1000;
	String addr;
	int	   port;
	DatagramSocket s;
	InetAddress    group;
	
	Chunker() {}
	
	Chunker(String stream, String url) 
		throws UnknownHostException, CmdlineException, IOException {
		urlprefix = url;
		int colon_pos = stream.indexOf(':');
		if (colon_pos >= 1 && colon_pos <= stream.length()-1) {
			addr = stream.substring(0, colon_pos);
			port = Integer.parseInt(stream.substring(colon_pos+1));
			group = InetAddress.getByName(addr);
			if (group.isMulticastAddress()) {
				s = new MulticastSocket(port);
			}
			else {
				s = new DatagramSocket(port);
			}
		}
		else {
			throw new CmdlineException("Invalid stream: "+stream);
		}
	}

	class PacketList {
		long time;
		List<DatagramPacket> plist = new ArrayList<DatagramPacket>(300);
		int sumlen = 0;
	}

	class URLSender extends Thread {
		PacketList packets;
		URLSender(PacketList ll) {
			packets  = ll;
		}
		
		/**
		 * Writes the chunk body: a "CHUNK TIMESTAMP(t) COUNT(n)#" header, then for each datagram
		 * "PACKET(len)#", exactly len payload bytes and "END#", then "CHUNK_END#". Only the
		 * received length of each packet buffer is sent. Any status above 200 is reported as an
		 * error; on failure the exception is logged and the batch is dropped.
		 */
		public void run() {
			HttpURLConnection http = null;
			try {
				URL url = new URL(urlprefix+"/"+(chunkID++));
				System.out.println(url.toString());
		        http = (HttpURLConnection) url.openConnection();
		        http.setRequestMethod("POST");
		        http.setDoOutput(true);
		        OutputStream os = http.getOutputStream();
		        String header = "CHUNK TIMESTAMP(" + packets.time + ")";
		        header += " COUNT(" + packets.plist.size() + ")#";
		        os.write(header.getBytes());

		        for (DatagramPacket p : packets.plist) {
		        	String marker = "PACKET(" + p.getLength() + ")#";
		        	os.write(marker.getBytes());
		        	os.write(p.getData(), 0, p.getLength());
		        	os.write("END#".getBytes());
		        }
		        
		        os.write("CHUNK_END#".getBytes());
		        os.close();
		        
		        int res = http.getResponseCode();
		        if (res > 200) {
		        	System.out.println("Error code: " + res);		        	
		        }
		        else {
			        System.out.println("HTTP OK");
		        }
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			} finally {
				if (http != null) http.disconnect();
				http = null;
			}
			System.out.println("HTTP Done");
		}
	}
	
	public void run() {
		try {
			if (group.isMulticastAddress()) ((MulticastSocket)s).joinGroup(group);
			PacketList packets = new PacketList();
			for(;;) {
				DatagramPacket recv;
				// A fresh 2000-byte buffer per datagram is needed because the list keeps the
				// packet objects until upload; longer datagrams are truncated to the buffer.
				byte[] buf = new byte[2000];
				recv = new DatagramPacket(buf, buf.length);
				s.receive(recv);
				
				if (packets.plist.size() == 0) {
					packets.time = System.currentTimeMillis();
				}
				packets.plist.add(recv);
				packets.sumlen += recv.getLength();

				// The batch closes on the first datagram that arrives more than a second after the
				// batch's first one, so a quiet stream holds its last packets until more traffic
				// arrives.
				if (System.currentTimeMillis() > packets.time + 1000) {
					System.out.println("Posting " + packets.plist.size() +
							" packets (len: " + packets.sumlen + ")");
					
					new URLSender(packets).start();
					
					packets = new PacketList();
				}
			}
		}
		catch(Exception e) {
			System.out.println("Exception on thread "+urlprefix+": "+e);
			// On any failure the group is left before the thread ends.
			try {
				if (group.isMulticastAddress()) {
					((MulticastSocket)s).leaveGroup(group);
				}
			} catch(Exception e2) {}
			System.out.println("Send process exit");
		}
	}
	
	public static void main(String args[]) {
		try {
			int argc = args.length;
			int argn = 0;
			
			// Each operation takes exactly two arguments. An unknown flag, or a flag short of
			// arguments, resets argn to 0 so the usage text is printed; an empty command line does
			// the same.
			while (argn < argc) {
				if (args[argn].equals("-chunkize") && argc >= argn+3) {
					(new Chunker(args[argn+1], args[argn+2])).start();
					argn+= 3;
				}
				else if (args[argn].equals("-dechunkize") && argc >= argn+3) {
					(new DeChunker(args[argn+2], args[argn+1])).start();
					argn+= 3;
				}
				else if (args[argn].equals("-generate") && argc >= argn+3) {
					(new ChunkGenerator(args[argn+1], args[argn+2])).start();
					argn+= 3;
				}
				else {
					argn = 0;
					break;
				}
			}
			if (argn == 0) throw new CmdlineException("Command line");

			// wait for a char.
			while (true) {
				// Only 'q' ends the process; other input is ignored.
				int k = System.in.read();
				if(k == 'q') { 
					System.exit(0);
				}
			}
		}
		catch (CmdlineException e) {
			if (e.getMessage() != null) System.out.println ("Exception: " + e.getMessage());
			System.out.println("Usage : java -jar chunker.jar <operation1> [<operation2> ...]");
			System.out.println("    Operations:");
			System.out.println("    -chunkize   <udpaddress>:<udpport> http://<serveraddr>:<port>[/<urlprefix>]");
			System.out.println("    -dechunkize http://[<listenaddr>:]<port>[/<urlprefix>]   <udpaddress>:<udpport>");
			System.out.println("    -generate <size>/<delaymsec>[/<count>] http://<serveraddr>:<port>[/<urlprefix>]");
		}
		catch(Exception e) {
			System.out.println("Generic exception: " + e);
			e.printStackTrace();
		}
	}
}
