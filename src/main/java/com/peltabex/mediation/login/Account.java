package com.peltabex.mediation.login;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Represents an account and its current state.
 */
public class Account {
    /**
     * A unique identifier for the currently managed account
     */
    @NonNull public String accountId;

    /**
     * The alias for the account
     */
    @NonNull public String alias;

    /**
     * The FUSE id allocated to the player upon its first connection to FUSE
     */
    @NonNull public String fuseId;

    /**
     * The account type of the player (Facebook, Twitter, Game Center, Open Feint or FUSE)
     */
    @NonNull public AccountType accountType;

    /**
     * The Error Code of an action completed within this account
     */
    @NonNull public FuseError errorCode;

    /**
     * List of friends
     */
    @NonNull public ArrayList<Player> friends;

    /**
     * The last fuseId targeted by an action
     */
    @NonNull public String friendActionFuseId;

    /**
     * Account constructor holding the account id, FUSE id, account type and error code.
     */
    public Account(@NonNull String accountId, @NonNull String fuseId, @NonNull AccountType accountType,
                   @NonNull FuseError code) {
        this.accountId = accountId;
        this.fuseId = fuseId;
        this.accountType = accountType;
        this.errorCode = code;
        this.alias = "";
        this.friends = new ArrayList<Player>();
        this.friendActionFuseId = "";
    }

    /**
     * Account constructor to be used with friends errors
     *
     * @param fuseId       The friend's FUSE ID
     * @param friendsErrorCode The error code of the friend action
     */
    public Account(@NonNull String fuseId, @NonNull FuseError friendsErrorCode) {
        this.friendActionFuseId = fuseId;
        this.errorCode = friendsErrorCode;
        this.accountId = "";
        this.alias = "";
        this.fuseId = "";
        this.accountType = AccountType.NONE;
        this.friends = new ArrayList<Player>();
    }

    /**
     * friendsList is stored as given, not copied, so the caller's later changes show up in this
     * account.
     */
    public Account(@NonNull ArrayList<Player> friendsList, @NonNull FuseError errorVal) {
        this.friends = friendsList;
        this.errorCode = errorVal;

        this.accountId = "";
        this.fuseId = "";
        this.accountType = AccountType.NONE;
        this.alias = "";
        this.friendActionFuseId = "";
    }

    public void setAlias(@NonNull String alias) {
        this.alias = alias;
    }

    /**
     * Friends are compared as sets with containsAll in both directions, so order and duplicates
     * are ignored. For example, [a,a,b] equals [b,a].
     */
    @Override
    public boolean equals(Object otherUnknown) {
        boolean areEqual = false;

        if (this == otherUnknown) {
            areEqual = true;
        } else if ((otherUnknown != null) && (this.getClass() == otherUnknown.getClass())) {
            Account other = (Account) otherUnknown;

            if (this.accountId.equals(other.accountId) &&
                    this.alias.equals(other.alias) &&
                    this.fuseId.equals(other.fuseId) &&
                    (this.accountType.value() == other.accountType.value()) &&
                    this.friends.containsAll(other.friends) &&
                    other.friends.containsAll(this.friends) &&
                    this.friendActionFuseId.equals(other.friendActionFuseId) &&
                    (this.errorCode == other.errorCode)) {
                areEqual = true;
            }
        }

        return areEqual;
    }

    @Override
    public int hashCode() {
        int result;

        result = this.accountId.hashCode();
        result = 31 * result + this.alias.hashCode();
        result = 31 * result + this.fuseId.hashCode();
        result = 31 * result + this.accountType.value();
        result = 31 * result + this.errorCode.value;
        // Hashed as a set, as equals compares them: order and duplicates do not count.
        result = 31 * result + new HashSet<Player>(this.friends).hashCode();
        result = 31 * result + this.friendActionFuseId.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "Account{" +
                "accountId='" + accountId + '\'' +
                ", alias='" + alias + '\'' +
                ", fuseId='" + fuseId + '\'' +
                ", accountType=" + accountType.value() +
                ", errorCode=" + errorCode.value +
                ", friends=" + friends.toString() +
                ", friendActionFuseId=" + friendActionFuseId +
                '}';
    }
}
