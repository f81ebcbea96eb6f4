package com.peltabex.mediation.login;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.player.Gender;

/**
 * Manages a FUSE accounts login
 */
public class LoginManager {

    @NonNull
    private final API mApi;
    @NonNull
    private final FuseSDKListener mListener;

    private Account mLoggedInAccount = null;


    /**
     * Both dependencies are kept for the manager's lifetime; every login outcome is reported
     * through listener.
     */
    public LoginManager(@NonNull API api, @NonNull final FuseSDKListener listener) {
        mApi = api;
        mListener = listener;
    }

    /**
     * Gets the account for the current login
     *
     * @return current Peltabex account
     */
    @Nullable
    public Account getAccount() {
        return mLoggedInAccount;
    }

    /**
     * Gets the FUSE ID of the logged-in user
     *
     * @return The FUSE ID of the logged in user, or null if no user is logged in
     */
    @Nullable
    public String getLoggedInFuseID() {
        return mLoggedInAccount != null ? mLoggedInAccount.fuseId : null;
    }

    /**
     * Gives the alias for the users original account
     *
     * @return The alias for the users original account
     */
    @Nullable
    public String getOriginalAccountAlias() {
        return mLoggedInAccount != null ? mLoggedInAccount.alias : null;
    }

    /**
     * Gives the accountId for the users entered account.
     *
     * @return The accountId for the users original login account
     */
    @Nullable
    public String getOriginalAccountID() {
        return mLoggedInAccount != null ? mLoggedInAccount.accountId : null;
    }

    /**
     * Gives the type of account the user logged in with
     */
    @Nullable
    public AccountType getOriginalAccountType() {
        return mLoggedInAccount != null ? mLoggedInAccount.accountType : null;
    }

    /**
     * Call this method to attempt to login a player and if they do not exist create them
     *
     * @param accountId    ID of the account
     * @param alias        Alias of the account (UI Display)
     * @param gender       Gender of the player
     * @param session      Session Token
     * @param accountType Account Type
     */
    void login(@NonNull String accountId, @NonNull final String alias,
               @NonNull Gender gender, @NonNull String session, @NonNull AccountType accountType) {
        // The listener binds this manager and hands it back as loginManager in both callbacks;
        // alias is captured so it can overwrite whatever alias the server returns.
        mApi.registerLoginID(accountId, accountType.value(), alias, gender.value(), session, new Action.ActionListener<LoginManager>(this) {
            @Override
            public void onActionRequestCompleted(LoginManager loginManager, Response response) {
                Account account = response.userAccount;
                // A response with no account counts as a server error, with no account ID to
                // report.
                if (account == null){
                    // If we failed to login AND didn't get any information in the server response, let's treat it as a server error
                    mListener.accountLoginError(null,FuseError.SERVER_ERROR);
                    return;
                }
                // Only a success replaces the stored account; on any error the previous login, if
                // any, stays in place.
                if (account.errorCode == FuseError.NONE) {
                    // The alias passed in wins over the server's value, so getOriginalAccountAlias
                    // returns what the caller supplied.
                    account.setAlias(alias);
                    loginManager.setLoggedInAccount(account);
                    // The account is stored before the listener fires, so the getters already see
                    // it inside accountLoginComplete.
                    mListener.accountLoginComplete(account.accountType.value(),account.accountId);
                } else {
                    mListener.accountLoginError(account.accountId, account.errorCode);
                }
            }

            @Override
            public void onActionRequestFailed(LoginManager loginManager, @NonNull FuseError error) {
                // A failed request gives no account ID, so null is passed, as for bad input.
                mListener.accountLoginError(null,error);
            }
        });
    }

    /**
     * Login using a device account (base FUSE Records)
     * @param session Alias of the device account
     */
    public void loginWithDevice(@Nullable String session) {
        // Null input never reaches the API; the error is reported synchronously to the same
        // listener as server failures.
        if (session == null) {
            mListener.accountLoginError(null,FuseError.BAD_DATA);
            return;
        }
        // Device logins send an empty account ID and session, and the session argument travels as
        // the alias.
        this.login("", session, Gender.UNKNOWN, "", AccountType.FUSE_DEVICE_ID);
    }

    /**
     * Login a FUSE account using an email address
     *
     * @param email email address
     * @param alias This will be displayed as the marketing social name through FUSE
     */
    public void loginWithEmail(@Nullable String email, @Nullable String alias) {
        if (email == null || alias == null) {
            mListener.accountLoginError(null,FuseError.BAD_DATA);
            return;
        }

        // Email logins need no session token, so an empty string is sent.
        this.login(email, alias, Gender.UNKNOWN, "", AccountType.FUSE_EMAIL);
    }

    /**
     * Login a FUSE account using a Facebook account
     *
     * @param facebookID    The user's facebook ID
     * @param alias        This will be displayed as the marketing social name through FUSE
     * @param session Facebook session token
     */
    public void loginWithFacebook(@Nullable String facebookID, @Nullable String alias, @Nullable String session) {
        if (facebookID == null || alias == null || session == null) {
            mListener.accountLoginError(null,FuseError.BAD_DATA);
            return;
        }

        this.login(facebookID, alias, Gender.UNKNOWN, session, AccountType.FUSE_FACEBOOK);
    }

    /**
     * Login a FUSE account
     *
     * @param fuseID ID of the FUSE user to identify the current user
     * @param alias This will be displayed as the marketing social name through FUSE
     */
    public void loginWithFuse(@Nullable String fuseID, @Nullable String alias) {
        if (fuseID == null || alias == null) {
            mListener.accountLoginError(null,FuseError.BAD_DATA);
            return;
        }

        this.login(fuseID, alias, Gender.UNKNOWN, "", AccountType.FUSE_USER);
    }

    /**
     * Login a FUSE account using a Google account
     *
     * @param session String session data obtained from GoogleAPI
     * @param accountId account identifier to uniquely identify the user
     */
    public void loginWithGooglePlay(@Nullable String session, @Nullable String accountId) {
        if (session == null || accountId == null) {
            mListener.accountLoginError(null,FuseError.BAD_DATA);
            return;
        }
        // The Google Play account identifier travels as the alias, while the account ID field is
        // left empty.
        this.login("", accountId, Gender.UNKNOWN, session, AccountType.FUSE_GOOGLE_PLAY);
    }

    /**
     * Login a FUSE account using a Twitter account
     *
     * @param accountId  account identifier to uniquely identify the user
     * @param alias name given to the account
     */
    public void loginWithTwitter(@Nullable String accountId, @Nullable String alias) {
        if (accountId == null || alias == null) {
            mListener.accountLoginError(null,FuseError.BAD_DATA);
            return;
        }
        this.login(accountId, alias, Gender.UNKNOWN, "", AccountType.FUSE_TWITTER);
    }


    /**
     * Sets the logged in player
     *
     * @param account account for player who is logged in
     */
    public void setLoggedInAccount(@NonNull Account account) {
        // No network call or listener callback happens here; it only replaces the stored account.
        mLoggedInAccount = account;
    }
}
