/*
 * Numbers each kind of request the SDK can send, from 1 to 58 in declaration order with no gaps,
 * and maps a number from the server back to its type.
 */
package com.peltabex.mediation.api;

import android.support.annotation.Nullable;

/**
 * The kinds of request the SDK sends. The number is what goes over the wire as "action" and what
 * the server's action settings name (ActionsConfigParser).
 */
public enum ActionType {
    SESSION_START(1),
    SESSION_END(2),
    SUSPEND_SESSION(3),
    RESUME_SESSION(4),
    FETCH_SERVER_UTC_TIME(5),
    REGISTER_ID(6),
    ADD_FRIEND(7),
    ACCEPT_FRIEND(8),
    REJECT_FRIEND(9),
    REMOVE_FRIEND(10),
    MIGRATE_FRIENDS(11),
    GET_FRIENDS_LIST(12),
    SEND_PUSH_USER(13),
    SEND_PUSH_LIST(14),
    TOKEN_RECEIVED(15),
    PUSH_NOTIFICATION_VIEW(16),
    NOTIFICATION_VIEW(17),
    NOTIFICATION_CLICK(18),
    GET_GAME_DATA(19),
    SET_GAME_DATA(20),
    ANALYTICS(21),
    REGISTER_CUSTOM_EVENT(22),
    REGISTER_RESOURCE(23),
    INAPP_PURCHASE(24),
    REGISTER_VIRTUAL_GOODS_PURCHASE(25),
    AGE_UPDATE(26),
    GENDER_UPDATE(27),
    USER_OPT_OUT(28),
    REGISTER_PARENTAL_CONSENT(29),
    GAME_CRASH(30),
    REGISTER_RESPONSE_TIME(31),
    GET_AD(32),
    REQUEST_AD_BODY(33),
    NETWORK_AD_REQUEST(34),
    NETWORK_NOT_READY(35),
    NETWORK_PROVIDER_LOADED(36),
    NETWORK_PROVIDER_FAILED(37),
    NETWORK_CHECKAD_SUCCESS(38),
    NETWORK_CHECKAD_FAIL(39),
    NETWORK_AD_VIEW(40),
    NETWORK_AD_VIEW_FAILED(41),
    NETWORK_AD_CLICK(42),
    NETWORK_AD_CLOSE(43),
    NETWORK_AD_COMPLETE(44),
    NETWORK_VIDEO_SKIP(45),
    OFFER_VIEW(46),
    OFFER_CLICK(47),
    OFFER_CANCEL(48),
    REWARDED_OFFER_ACCEPTED(49),
    REWARDED_OFFER_DECLINED(50),
    REWARDED_VIDEO_COMPLETED(51),
    REGISTER_VAST_ERROR(52),
    REGISTER_VAST_PROGRESS(53),
    REGISTER_VAST_REPLAY(54),
    REGISTER_VAST_SKIP(55),
    VAST_STATUS(56),
    VAST_DELETE(57),
    CONTENT_EXPIRED(58);

    /**
     * Fixed per constant; changing one changes what is sent for that action and which type a
     * server setting with that number switches.
     */
    private final int value;

    ActionType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The type with this number, or null for a number no type has. */
    @Nullable
    public static ActionType fromValue(int value) {
        // Scans all 58 constants in order on each call, and values() returns a new array each
        // time.
        for (ActionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // A number outside 1 to 58, such as 0 or 59, matches no type, so callers must check for
        // null before using the result.
        return null;
    }
}
