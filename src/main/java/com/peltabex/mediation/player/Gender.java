/*
 * Maps player genders to fixed integer codes 0 to 4 and back, and renders one as a small JSON
 * string.
 */
package com.peltabex.mediation.player;

import java.util.Locale;

public enum Gender {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2),
    UNDECIDED(3),
    WITHHELD(4);

    private int value;

    Gender(int value) {
        this.value = value;
    }

    /**
     * Cached once, because values() returns a new array on every call.
     */
    private static final Gender[] values = Gender.values();

    public static Gender fromValue(int anInt) {
        for (int i = 0; i < values.length; i++) {
            Gender gender = values[i];
            if (gender.value == anInt) {
                return gender;
            }
        }
        // Codes outside 0 to 4, for example 7, fall back to UNKNOWN instead of failing.
        return UNKNOWN;
    }

    public int value() {
        return this.value;
    }

    public String toJSONString() {
        return String.format(Locale.US, "{ \"Gender\" : { \"%s\" : %d} }", super.toString(), value);
    }
}
