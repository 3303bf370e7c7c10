package com.valrorio.meridian.locationsharing;

/**
 * A failed location-sharing call; a refusal from the server carries its error code.
 */
public class LocationSharingException extends Exception {

    private String errorCode;

    /**
     * A transport or parse failure; the error code stays null.
     */
    public LocationSharingException(Throwable cause) {
        super(cause);
    }

    /**
     * A refusal from the server, carrying its code and message.
     */
    public LocationSharingException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
