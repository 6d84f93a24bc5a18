/*
 * A checked exception that carries an integer error code with its message; TuringSMI.start
 * declares it.
 */
package com.tencent.turingsmi.sdk;

public class TuringSMIException extends Exception {
    private final int errorCode;

    public TuringSMIException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
