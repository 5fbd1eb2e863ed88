package com.pax.allinpay.trans;

public final class R {

    public static final class attr {
    }


    public static final class dimen {
        public static int activity_horizontal_margin = 2130968576;
        public static int activity_vertical_margin = 2130968577;
    }


    public static final class drawable {
        public static int ic_launcher = 2130837504;
    }

    public static final class id {
        public static int container = 2131099648;
    }

    public static final class layout {
        public static int activity_main = 2130903040;
        public static int fragment_main = 2130903041;
    }

    public static final class string {
        public static int action_settings = 2131034114;
        public static int app_name = 2131034112;
        public static int hello_world = 2131034113;
    }
}
