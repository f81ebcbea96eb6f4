package com.peltabex.mediation.login;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.ActionType;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;

public class FriendsListManager {
    /**
     * Stays null until the first successful update or setFriends call. getFriendsList returns null
     * until then.
     */
    @Nullable private ArrayList<Player> mFriends;
    @NonNull private final FuseSDKListener mListener;
    @NonNull private final API mApi;

    public FriendsListManager(@NonNull API api, @NonNull FuseSDKListener listener) {
        super();

        mApi = api;
        mListener = listener;
    }

    /**
     * Adds a friend to the current user's list based on their FUSE ID
     * @param account  The account of the person adding the friend
     * @param friendID A String containing the FUSE ID of the user to add.
     */
    public void addFriend(@Nullable final Account account, @NonNull final String friendID) {
        // Calls friendAdded callback withe returned data

        if ((account != null) && (friendID != null)) {
            mApi.addFriend(account.accountId, account.accountType.value(), friendID,
                    new Action.ActionListener<FriendsListManager>(this) {

                @Override
                        public void onActionRequestCompleted(FriendsListManager sender, Response response) {

                            // The server may complete the request but report a per-friend error.
                            // Only the entry whose fuseId matches friendID is used.
                            if (response.friendActionErrors != null) {

                                for (FriendActionError actionError : response.friendActionErrors) {

                                    if (actionError.fuseId.equals(friendID)) {
                                        sender.mListener.friendAdded(friendID, actionError.error);
                                        // Return here so the success callback below does not also
                                        // fire. The listener gets exactly one call per request.
                                        return;
                                    }
                                }
                            }

                            // Reached when no error entry matches this friend, so the action is
                            // reported as successful.
                            sender.mListener.friendAdded(friendID, FuseError.NONE);
                        }

                        @Override
                        public void onActionRequestFailed(FriendsListManager sender, @NonNull FuseError errorCode) {
                            sender.mListener.friendAdded(friendID, errorCode);
                        }
                    });
            } else
            mListener.friendAdded(friendID, FuseError.INVALID_REQUEST);
    }

    /**
     * Accepts a friend on the current user's list based on their FUSE ID
     * @param account  The account of the person accepting the friend
     * @param friendID A String containing the FUSE ID of the user to add.
     */
    public void acceptFriend(@Nullable final Account account, @NonNull final String friendID) {
        // Calls friendAccepted callback withe returned data

        if ((account != null) && (friendID != null)) {
            mApi.acceptFriend(account.accountId, account.accountType.value(), friendID,
                    new Action.ActionListener<FriendsListManager>(this) {

                @Override
                        public void onActionRequestCompleted(FriendsListManager sender, Response response) {

                            if (response.friendActionErrors != null) {

                                for (FriendActionError actionError : response.friendActionErrors) {

                                    if (actionError.fuseId.equals(friendID)) {
                                        sender.mListener.friendAccepted(friendID, actionError.error);
                                        return;
                                    }
                                }
                            }

                            sender.mListener.friendAccepted(friendID, FuseError.NONE);
                        }

                        @Override
                        public void onActionRequestFailed(FriendsListManager sender, @NonNull FuseError errorCode) {
                            sender.mListener.friendAccepted(friendID, errorCode);
                        }
                    });
            } else
            mListener.friendAccepted(friendID, FuseError.INVALID_REQUEST);
    }

    /**
     * Removes a friend from the current user's list based on their FUSE ID
     * @param account  The account of the person removing the friend
     * @param friendID A String containing the FUSE ID of the user to remove.
     */
    public void removeFriend(@Nullable final Account account, @NonNull final String friendID) {
        // Calls friendRemoved callback with returned data

        if ((account != null) && (friendID != null)) {
            mApi.removeFriend(account.accountId, account.accountType.value(), friendID,
                    new Action.ActionListener<FriendsListManager>(this) {

                @Override
                        public void onActionRequestCompleted(FriendsListManager sender, Response response) {

                            if (response.friendActionErrors != null) {

                                for (FriendActionError actionError : response.friendActionErrors) {

                                    if (actionError.fuseId.equals(friendID)) {
                                        sender.mListener.friendRemoved(friendID, actionError.error);
                                        return;
                                    }
                                }
                            }

                            sender.mListener.friendRemoved(friendID, FuseError.NONE);
                        }

                        @Override
                        public void onActionRequestFailed(FriendsListManager sender, @NonNull FuseError errorCode) {
                            sender.mListener.friendRemoved(friendID, errorCode);
                        }
                    });
            } else
            mListener.friendRemoved(friendID, FuseError.INVALID_REQUEST);
    }

    /**
     * Rejects a friend on the current user's list based on their FUSE ID
     * @param account  The account of the person rejecting the friend
     * @param friendID A String containing the FUSE ID of the user to reject.
     */
    public void rejectFriend(@Nullable final Account account, @NonNull final String friendID) {
        // Calls friendRejected callback with returned data

        if ((account != null) && (friendID != null)) {
            mApi.rejectFriend(account.accountId, account.accountType.value(), friendID,
                    new Action.ActionListener<FriendsListManager>(this) {

                @Override
                        public void onActionRequestCompleted(FriendsListManager sender, Response response) {

                            if (response.friendActionErrors != null) {

                                for (FriendActionError actionError : response.friendActionErrors) {

                                    if (actionError.fuseId.equals(friendID)) {
                                        sender.mListener.friendRejected(friendID, actionError.error);
                                        return;
                                    }
                                }
                            }

                            sender.mListener.friendRejected(friendID, FuseError.NONE);
                        }

                        @Override
                        public void onActionRequestFailed(FriendsListManager sender, @NonNull FuseError errorCode) {
                            sender.mListener.friendRejected(friendID, errorCode);
                        }
                    });
            } else
            mListener.friendRejected(friendID, FuseError.INVALID_REQUEST);
    }

    /**
     * Migrates the current user's friend list from their oldFuseID to the newFuseID
     * @param account  The account whose friends are migrated
     * @param newFuseID A String containing the FUSE ID to migrate the friends to.
     */
    public void migrateFriends(@Nullable final Account account, @NonNull final String newFuseID) {
        // Calls friendsMigrated callback with returned data

        if ((account != null) && (newFuseID != null)) {
            mApi.migrateFriends(account.accountId, account.accountType.value(), newFuseID,
                    new Action.ActionListener<FriendsListManager>(this) {

                @Override
                        public void onActionRequestCompleted(FriendsListManager sender, Response response) {

                            if (response.friendActionErrors != null) {

                                for (FriendActionError actionError : response.friendActionErrors) {

                                    if (actionError.fuseId.equals(newFuseID)) {
                                        sender.mListener.friendsMigrated(newFuseID, actionError.error);
                                        return;
                                    }
                                }
                            }

                            sender.mListener.friendsMigrated(newFuseID, FuseError.NONE);

                        }

                        @Override
                        public void onActionRequestFailed(FriendsListManager sender, @NonNull FuseError errorCode) {
                            sender.mListener.friendsMigrated(newFuseID, errorCode);
                        }
                    });
            } else
            mListener.friendsMigrated(newFuseID, FuseError.INVALID_REQUEST);
    }

    /**
     * Sends a notification to ALL friends in the current users active friends list
     * @param account The account of the person notifying the friends
     * @param pushMessage A String containing the message that will be sent to the selected friends
     */
    public void sendNotificationToAllFriends(@Nullable Account account, @NonNull String pushMessage) {
        // Unlike the friend actions, invalid input is dropped silently and no callback fires. The
        // send itself is fire-and-forget, with a null listener.
        if ((account != null) && (pushMessage != null)) {
            mApi.sendPushNotificationToAllFriends(account.accountId, account.accountType.value(), pushMessage, null);
        }
    }

    /**
     * Sends a notification to a single specific friend in the current user's active friends list by
     * the specified FUSE ID
     * @param account  The account of the person notifying the friend
     * @param recipientFuseID A String containing the FUSE ID of the user to send to.
     * @param pushMessage A String containing the message that will be sent to the selected friends
     */
    public void sendNotificationToFriend(@Nullable Account account, @NonNull String recipientFuseID, @NonNull String pushMessage) {
        // Invalid input is ignored silently here too, and the result of the send is never
        // reported.
        if ((account != null) && (recipientFuseID != null) && (pushMessage != null)) {
            mApi.sendPushNotificationToFriend(account.accountId, account.accountType.value(), recipientFuseID, pushMessage, null);
        }
    }

    /**
     * Get a list of currently active friends
     * @return A copy of the friends list, or null if it has not been set
     */
    @Nullable
    public ArrayList<Player> getFriendsList() {
        ArrayList<Player> result;

        if (mFriends != null) {
            // Returns a shallow copy, so callers cannot change the stored list, but they share the
            // Player objects.
            result = new ArrayList<>(mFriends);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Retrieve updated data from the server and internally update the mFriends with the data and
     * then return the updated list.
     *
     * @param account The account of the person requesting updated friends list
     */
    public void updateFriendsList(@Nullable Account account) {
        // Calls friendsListUpdated callback with returned data

        if (account == null) {  // Guards against a NullPointerException
            mListener.friendsListError(FuseError.INVALID_REQUEST);
        } else {
            mApi.getUpdatedFriendsList(account.accountId, account.accountType.value(),
                    new Action.ActionListener<FriendsListManager>(this) {

                @Override
                        public void onActionRequestCompleted(FriendsListManager sender, Response response) {
                            // A server error stored under GET_FRIENDS_LIST takes priority, even
                            // when a list came back as well.
                            if ( (response.errors != null) && (response.errors.containsKey(ActionType.GET_FRIENDS_LIST)) ) {
                                // Request for an updated friends list resulted in an error passed back from the server

                                sender.mListener.friendsListError(response.errors.get(ActionType.GET_FRIENDS_LIST));
                            } else if (response.friends == null) {
                                // List of friends came back null
                                sender.mListener.friendsListError(FuseError.SERVER_ERROR);
                            } else {
                                // Got the updated friends list
                                sender.setFriends(response.friends);
                                // Passes a copy, so listener changes do not alter the stored list.
                                sender.mListener.friendsListUpdated(sender.getFriendsList());
                            }
                        }

                        @Override
                        public void onActionRequestFailed(FriendsListManager sender, @NonNull FuseError errorCode) {
                            sender.mListener.friendsListError(errorCode);
                        }
                    });
        }
    }

    /**
     * Used to set the internal list of users
     *
     * @param friendsList List of friends to set
     */
    public void setFriends(ArrayList<Player> friendsList) {
        // Stores the list itself, not a copy. A null value makes getFriendsList return null again.
        this.mFriends = friendsList;
    }
}
