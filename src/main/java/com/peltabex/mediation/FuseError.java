package com.peltabex.mediation;

/** The error codes the server and the SDK report to the game. */
public enum FuseError {
    NONE(0),
    SERVER_ERROR(1),
    BAD_DATA(2),
    INVALID_REQUEST(3);

    public final int value;

    FuseError(int value) {
        this.value = value;
    }

    /** The error with this code; an unknown code is a server error. */
    public static FuseError fromValue(int value) {
        for (FuseError error : values()) {
            if (error.value == value) return error;
        }
        // A code not listed above, negative ones included, maps to SERVER_ERROR and never to null.
        return SERVER_ERROR;
    }
}
