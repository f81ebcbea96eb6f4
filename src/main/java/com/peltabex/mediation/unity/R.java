package com.peltabex.mediation.unity;

public final class R {
    public static final class drawable {
        public static final int close_button_normal = 0x7f020046;
        public static final int close_button_pressed = 0x7f020047;
        public static final int ic_launcher = 0x7f02005e;
    }
    
    public static final class string {
        public static final int app_name = 0x7f05002f;
    }
}
