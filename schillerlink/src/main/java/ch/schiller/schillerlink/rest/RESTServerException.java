/*
 * Unchecked exception that RESTServer.start raises, wrapping whatever failed while creating or
 * starting the web server.
 */
package ch.schiller.schillerlink.rest;

public class RESTServerException extends RuntimeException {
    public RESTServerException(String message) {
        super(message);
    }

    public RESTServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
