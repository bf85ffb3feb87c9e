package ch.schiller.semaserver.util.exception;

/**
 * Stands in for the maker's library: the central server answered with a status other than 2xx.
 */
public class WebServiceException extends RuntimeException {
  private final int statusCode;

  public WebServiceException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
