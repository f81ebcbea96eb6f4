/*
 * Holds a player's account details. Equality and hashing use all six fields, with the account type
 * compared by its integer code, and toString and toJSONString render the same fields.
 */
package com.peltabex.mediation.player;

import android.support.annotation.NonNull;

import com.peltabex.mediation.login.AccountType;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Holds the account details of a player
 */
public class Player {
    @NonNull
    public String fuseId;        // FUSE ID of the player
    @NonNull
    public String alias;         // Display name for the user in the app
    @NonNull
    public AccountType type;       // Type of account they are logged in with
    @NonNull
    public String accountId;     // ID of the user's account
    public int level;          // Players current level
    public boolean pending;

    public Player(String fuseId, String alias, AccountType type, String accountId, int level, boolean pending) {
        this.fuseId = fuseId;
        this.alias = alias;
        this.type = type;
        this.accountId = accountId;
        this.level = level;
        this.pending = pending;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass check, an instance of a subclass is never equal to a plain
        // Player.
        if (o == null || getClass() != o.getClass()) return false;
        Player player = (Player) o;
        // The account type is compared by value() rather than by identity, so two types with the
        // same code count as equal.
        return this.fuseId.equals(player.fuseId)
                && this.alias.equals(player.alias)
                && this.type.value() == player.type.value()
                && this.accountId.equals(player.accountId)
                && this.level == player.level
                && this.pending == player.pending;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the multiplier 31, so equal players hash alike;
        // a null fuseId, alias, type or accountId throws a NullPointerException here.
        int result = (this.fuseId.hashCode());
        result = 31 * result + this.alias.hashCode();
        result = 31 * result + this.type.value();
        result = 31 * result + this.accountId.hashCode();
        result = 31 * result + this.level;
        result = 31 * result + (this.pending ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Player{" +
                "fuseId='" + this.fuseId + '\'' +
                ", alias='" + this.alias + '\'' +
                ", type=" + this.type.value() +
                ", accountId='" + this.accountId + '\'' +
                ", level=" + this.level +
                ", pending=" + this.pending +
                '}';
    }

    public String toJSONString() {

        try {
            // Produces a nested object, {"Player":{...}}, with type written as its integer code.
            return new JSONStringer().object().key("Player").object()
                    .key("fuseId").value(this.fuseId)
                    .key("alias").value(this.alias)
                    .key("type").value(this.type.value())
                    .key("accountId").value(this.accountId)
                    .key("level").value(this.level)
                    .key("pending").value(this.pending)
                    .endObject().endObject().toString();
        } catch (JSONException e) {
            // If JSON building fails, it returns a placeholder that keeps the Player key instead
            // of throwing.
            return "{ \"Player\" : \"\" }";
        }
    }
}
