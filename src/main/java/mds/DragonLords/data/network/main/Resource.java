/*
 * The fields are final and set once. The constructor checks nothing; HomeViewModel passes null for
 * whichever of data and error its status does not use.
 */
package mds.dragonlords.data.network.main;

/**
 * The state of a request: LOADING, then SUCCESS with its data or ERROR with its cause.
 */
public class Resource<T> {

    public enum Status { LOADING, SUCCESS, ERROR }

    public final Status status;
    public final T data;
    public final Throwable error;

    public Resource(Status status, T data, Throwable error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }
}
