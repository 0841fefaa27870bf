/*
 * Generates synthetic datagrams instead of receiving them, and uploads them in the same chunk
 * format as Chunker. The run loop builds a packet of dgramlen bytes every sleeptime milliseconds.
 * It collects packets into a PacketList until a second has passed since the list's first packet,
 * then hands the list to a new URLSender thread and starts a fresh list. When cycles is positive
 * the loop ends after that many batches; zero keeps it running.
 */
package chunker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChunkGenerator extends Chunker {
	String urlprefix;
	int	   chunkID = 1000;
	String addr;
	int	   port;
	
	/**
	 * Parses size/delay[/count]: "100/20/5" gives dgramlen 100, sleeptime 20 and cycles 5, while
	 * "100/20" leaves cycles at 0. A missing or leading slash throws CmdlineException.
	 */
	ChunkGenerator(String genparams, String url) 
		throws UnknownHostException, CmdlineException, IOException {
		urlprefix = url;
		int p = genparams.indexOf('/');
		if (p > 0) {
			dgramlen = Integer.parseInt(genparams.substring(0, p));
			String rest = genparams.substring(p+1);
			p = rest.indexOf('/');
			if (p > 0) {
				cycles = Integer.parseInt(rest.substring(p+1));
			}
			else {
				p = rest.length();
			}
			sleeptime = Integer.parseInt(rest.substring(0,p));
		}
		else {
			throw new CmdlineException("Bad pars for generate");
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
	

	int dgramlen = 50;

	int cycles = 0;

	int sleeptime = 50;

	public void run() {
		DatagramPacket recv;
		try {
			PacketList packets = new PacketList();
			
			for(;;) {
				byte[] buf = new byte[dgramlen];
				// Every byte holds the low byte of the current chunk number, so 1000 fills packets
				// with 232, and each posted chunk shifts the value.
				Arrays.fill(buf, (byte)(chunkID & 0xFF));
				recv = new DatagramPacket(buf, buf.length);
				sleep(sleeptime);
				
				if (packets.plist.size() == 0) {
					packets.time = System.currentTimeMillis();
				}
				packets.plist.add(recv);
				packets.sumlen += recv.getLength();

				// The packet that crosses the one-second mark still joins the current batch before
				// it is posted.
				if (System.currentTimeMillis() > packets.time + 1000) {
					System.out.println("Posting " + packets.plist.size() +
							"DUMMY packets (len: " + packets.sumlen + ")");
					
					new URLSender(packets).start();
					
					packets = new PacketList();
					// The count is checked only after a post, so cycles 3 ends the thread right
					// after starting the third upload.
					if (cycles > 0) {
						if (--cycles == 0) return;
					}
				}
			}
		}
		catch(Exception e) {
			System.out.println("Exception on thread "+urlprefix+": "+e);			
		}
	}
}
