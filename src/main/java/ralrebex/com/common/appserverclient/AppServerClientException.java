/*
 * Checked exception that carries an HTTP status along with the message and optional cause; the
 * constructors without a status store -1, so callers can tell a missing status from a real
 * response code.
 */
package ralrebex.com.common.appserverclient;

public class AppServerClientException extends Exception {

	final int httpStatus;

	public AppServerClientException(int httpStatus, String msg) {
		super(msg);
		this.httpStatus = httpStatus;
	}

	public AppServerClientException(int httpStatus, String msg, Throwable t) {
		super(msg, t);
		this.httpStatus = httpStatus;
	}

	public AppServerClientException(String msg) {
		super(msg);
		httpStatus = -1;
	}

	public AppServerClientException(String msg, Throwable t) {
		super(msg, t);
		httpStatus = -1;
	}

	public int getHttpStatus() {
		return httpStatus;
	}
}
