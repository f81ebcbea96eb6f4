package com.peltabex.mediation.login;

import java.util.Locale;

/**
 * Enumeration representing the different account types
 */
public enum AccountType {
    NONE(0),
    /**
     * These numbers are what value() returns and what fromValue maps back, so changing one changes
     * the value that is sent.
     */
    FUSE_GAMECENTER(1),
    FUSE_FACEBOOK(2),
    FUSE_TWITTER(3),
    FUSE_OPENFEINT(4),
    FUSE_USER(5),
    FUSE_EMAIL(6),
    FUSE_DEVICE_ID(7),
    FUSE_GOOGLE_PLAY(8);

    private int value;
    /**
     * Cached once, because values() creates a new array on every call.
     */
    private static final AccountType[] values = AccountType.values();

    private AccountType(int newValue) {
        value = newValue;
    }

    /**
     * Returns the AccountType of a given value
     */
    public static AccountType fromValue(int value) {
        // Any unknown number maps to NONE instead of throwing.
        AccountType result = NONE;

        for (int i = 0; i < values.length; i++) {
            if (values[i].value() == value) {
                result = values[i];
                break;
            }
        }

        return result;
    }

    /**
     * Return the enum value as a JSON Object name ("Enum: { "EnumName" : enum value}")
     */
    public String toJSONString() {
        // Locale.US keeps the number in ASCII digits whatever the device locale. super.toString()
        // gives the constant name, for example { "AccountType" : { "FUSE_USER" : 5} }.
        return String.format(Locale.US,
                "{ \"AccountType\" : { \"%s\" : %d} }",
                super.toString(), value);
    }

    /**
     * Return the value of the enum
     */
    public int value() {
        return value;
    }
}
