/*
 * Serves just enough HTTP for the chunk uploads. Each bound port gets a Listener thread that
 * accepts connections and starts a Servlet thread per socket. The Servlet parses the request line,
 * skips the headers, and passes the raw socket streams to the first registered filter whose path
 * prefix and method match. It then writes a 200 reply with body "OK\r\n" when the handler returns
 * true, or an error page otherwise.
 */
package chunker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HTTPServer {
	boolean running = true;
	
	/**
	 * Reads one line of at most 100 characters, without its terminator; a CR ends the line and the
	 * byte after it is consumed as its LF. End of stream or an overlong line returns an empty
	 * string.
	 */
	String ReadLine(InputStream inr) throws IOException {
		StringBuffer sb = new StringBuffer(100);
		sb.setLength(sb.capacity());
		int ch = 0;
		for(int p = 0; p < sb.capacity(); p++) {
			ch = inr.read();
			if (ch ==-1) break;
			sb.setCharAt(p, (char)ch);
			if (ch == '\r') {
				inr.read();
				ch = '\n';
			}
			if (ch == '\n') {
				sb.setLength(p);
				return new String(sb);
			}
		}
		return "";
	}

	class ServiceFilter {
		String prefix;
		String op;
		PostServlet servlet;
		public ServiceFilter(String prefix, String op, PostServlet servlet) {
			this.prefix = prefix;
			this.op = op;
			this.servlet = servlet;
		}
	}
	
	List<ServiceFilter> filters = new ArrayList<ServiceFilter>(5);

	/**
	 * The status text is always "OK" whatever the code, and Content-Length is omitted when
	 * contentLength is -1.
	 */
	public static void sendHeader(BufferedOutputStream out, int code, String contentType, long contentLength, long lastModified) throws IOException {
		out.write(
				("HTTP/1.0 "+code+" OK\r\n" +
						"Date: "+new Date().toString()+"\r\n"+
						"Server: ChunkWebServer/1.0\r\n" +
						"Last-modified: "+new Date(lastModified).toString()+"\r\n"+ 
						"Content-Type: "+contentType+"\r\n" +
						((contentLength != -1)?("Content-Length: "+contentLength+"\r\n"):"") +
						"\r\n").getBytes()
		);
	}
	
	private static void sendError(BufferedOutputStream out,
			int code,
			String message) throws IOException{
		
		message += "<hr> HTTP Server";
		
		sendHeader(out, code, "text/html", message.length(), System.currentTimeMillis());
		
		out.write(message.getBytes());
		out.flush();
		// Closing out closes the socket, so nothing can be written after an error page.
		out.close();
	}

	class Servlet extends Thread {
		Socket sock;
		Servlet(Socket s) {
			sock = s;
		}
		
		public void run() {
			InputStream inr = null;
			BufferedOutputStream out = null;
			try
			{
				int ver = 0;
				String op = null;
				String uri = null;
				
				// Reads block for at most 30 seconds; after that the exception is logged and the
				// socket closed.
				sock.setSoTimeout(30000);

				inr = sock.getInputStream();
				out = new BufferedOutputStream(sock.getOutputStream());

				String request = ReadLine(inr);
				int c = 0;
				
				if (request != null) c = request.indexOf(' ');
				
				if (c > 0) {
					op = request.substring(0, c);
					if (request.endsWith(" HTTP/1.0")) ver = 10;
					else if (request.endsWith(" HTTP/1.1")) ver = 11;

					if (ver > 0)
						uri = request.substring(c+1, request.lastIndexOf(" HTTP"));
				}

				int pathbeg = -1;
				if (uri != null) {
					if (uri.startsWith("http://")) pathbeg = uri.indexOf('/', 7);
					else pathbeg = 0;
				}
				
				if (op == null || ver == 0 || pathbeg < 0) {
					sendError(out, 500, "Invalid Method");
					return;
				}
				else {
					uri = uri.substring(pathbeg);
				}

				// Skip the header lines of the http request
				for(;;) {
					String s = ReadLine(inr);
					if (s == null) {
						sendError(out, 300, "Broken Input at header");
						return;
					}
					if (s.length() == 0) break; // empty line (only CR/LF) means the beginning of the data
				}
				
				// execute the requested API
				for(ServiceFilter sf : filters) {
					if (uri.startsWith(sf.prefix) && op.equals(sf.op)) {
						// The handler reads the body straight from the socket. This works because
						// ReadLine consumes the unbuffered input one byte at a time, so the stream
						// stands exactly at the body.
						if (sf.servlet.service(uri, sock.getInputStream(), sock.getOutputStream())) {
							sendHeader(out, 200, "text/html", 4, System.currentTimeMillis());
							out.write("OK\r\n".getBytes());
							out.flush();
						}
						else {
							sendError(out, 440, "Bad data");
						}
						return;
					}
				}
				sendError(out, 404, "Not Found");
				return;
			}
			catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			finally {
				try {
					if (inr != null) inr.close();
					if (out != null) out.close();
					sock.close();
				}
				catch (Exception e) {}
			}
		}
	}
	
	class Listener extends Thread {
		ServerSocket ssock;
		Listener(ServerSocket s){
			ssock = s;			
		}
		
		public void run() {
			while (running) {
				try {
					Socket socket = ssock.accept();
					System.out.println("Accepted from " + socket.getRemoteSocketAddress());

					(new Servlet(socket)).start();
				} catch (IOException e) {
					// A failed accept ends the whole process with status 1.
					System.exit(1);
				}
			}
		}
	}
	
	void AddListenPort(String addr, int port) throws UnknownHostException, IOException {
		ServerSocket s = new ServerSocket();
		
		try {
			if (addr != null && !addr.equals("0.0.0.0")) {
				InetAddress iaddr = InetAddress.getByName(addr);
				if (NetworkInterface.getByInetAddress(iaddr) == null) throw new UnknownHostException("Only local addresses are accepted");
				s.bind(new InetSocketAddress(iaddr,port));
			}
			else {
				s.bind(new InetSocketAddress(port));
			}
		}
		catch (IOException e) {
			s.close();
			throw e;
		}
		
		(new Listener(s)).start();
	}
	
	public HTTPServer(){
	}
	
	public HTTPServer(int port) throws UnknownHostException, IOException {
		AddListenPort("0.0.0.0", port);
	}

	public HTTPServer(String addr, int port) throws UnknownHostException, IOException {
		AddListenPort(addr, port);
	}

	void addFilter(String prefix, String op, PostServlet p) {
		filters.add(new ServiceFilter(prefix, op, p));
	}
}
