/*
 * Records one failed friend action: the FUSE ID acted upon, the action identifier and the error,
 * all set once by the constructor. The friend-list callbacks search a response's list of these for
 * the entry whose fuseId matches the friend, and report that entry's error.
 */
package com.peltabex.mediation.login;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;

/**
 * Class containing information about a friend action error
 */
public class FriendActionError {
    /**
     * FUSE ID that was acted upon
     */
    @NonNull public final String fuseId;

    /**
     * Identifier of the action
     */
    @NonNull public final String actionId;

    /**
     * Error raised while performing the action
     */
    @NonNull public final FuseError error;

    public FriendActionError(@NonNull String newFuseId, @NonNull String newActionId,
                             @NonNull FuseError newError) {
        super();

        this.fuseId = newFuseId;
        this.actionId = newActionId;
        this.error = newError;
    }

    /**
     * Equal only for the same class with equal fuseId and actionId and the identical error object,
     * so an instance of a subclass never equals a plain one.
     */
    @Override
    public boolean equals(Object otherObject) {
        boolean areEqual = false;

        if (this == otherObject) {
            areEqual = true;
        } else if (  ( otherObject != null ) && ( getClass() == otherObject.getClass() )  ) {
            FriendActionError other = (FriendActionError) otherObject;

            if (   this.fuseId.equals(other.fuseId)
                && this.actionId.equals(other.actionId)
                && ( this.error == other.error )  ) {
                areEqual = true;
            }
        }

        return areEqual;
    }
}
