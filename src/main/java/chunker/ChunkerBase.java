/*
 * Thread base shared by every operation, carrying the command-line error type.
 */
package chunker;

public abstract class ChunkerBase extends Thread{

	static class CmdlineException extends Exception {
		private static final long serialVersionUID = 1L;
		CmdlineException(String e) {super (e);}
	}

	ChunkerBase() {}
}
