package com.lantatra.safarismash.resources;

public final class R {
    public static final class drawable {
        public static final int ic_gcm_notification = 0x7f02007e;

        public static final int large_icon = 0x7f020080;

        public static final int small_icon = 0x7f02008a;
    }

    public static final class string {
        public static final int app_name = 0x7f060046;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f050000;
    }

}
