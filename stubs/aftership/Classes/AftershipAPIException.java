// Stands in for the parcel-tracking service's Java client (package Classes): the error it throws
// when the service answers a request with an error.
package Classes;

/**
 * The service refused a request; the message is the one the service gave (for example "Tracking
 * does not exist.").
 */
public class AftershipAPIException extends Exception {

    public AftershipAPIException(String message) {
        super(message);
    }
}
