/*
 * Callback for matched requests; true makes the server reply 200, false 440.
 */
package chunker;

import java.io.InputStream;
import java.io.OutputStream;

public interface PostServlet {
	boolean service(String uri, InputStream input, OutputStream output);
}
