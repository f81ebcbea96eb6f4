package com.peltabex.mediation.analytics;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.API;
import com.peltabex.mediation.player.Gender;
import com.peltabex.mediation.util.PersistentStorage;

/**
 * What the game tells the SDK about its player: age, birthday, gender, parental consent and
 * whether the player has opted out of sharing data. The opt-out is kept across runs.
 */
public class UserInfoManager {
    @NonNull private final API mApi;
    @NonNull private final PersistentStorage mPersistentStorage;

    public UserInfoManager(@NonNull API api, @NonNull PersistentStorage persistentStorage) {
        mApi = api;
        mPersistentStorage = persistentStorage;
    }

    /**
     * @return true when the player has opted out of sharing data
     */
    public boolean getOptOut() {
        // Only the stored string "true" counts, so a missing value reads as not opted out.
        return "true".equals(mPersistentStorage.getValue(PersistentStorage.OPT_OUT));
    }

    public void setOptOut(boolean optOut) {
        // Stored before the server is told, so the choice holds even if the request fails.
        mPersistentStorage.setValue(PersistentStorage.OPT_OUT, optOut);
        mApi.registerUserOptOut(optOut, null);
    }

    public void registerAge(int age) {
        mApi.registerUserAge(age, null);
    }

    /**
     * @param birthday the player's birthday, sent as given
     */
    public void registerBirthday(@NonNull String birthday) {
        mApi.registerUserBirthday(birthday, null);
    }

    public void registerGender(@NonNull Gender gender) {
        mApi.registerUserGender(gender.value(), null);
    }

    public void registerParentalConsent(boolean consent) {
        mApi.registerParentalConsent(consent, null);
    }
}
