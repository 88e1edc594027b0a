package com.onesignal.onesignalsdk;

public final class R {
    public static final class xml {
        public static final int file_paths = 0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
        public static final int UnityThemeSelector = 0x7f070002;
    }
    public static final class string {
        public static final int action_settings = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int perm_read = 0x7f060002;
        public static final int perm_read_label = 0x7f060003;
    }
    public static final class menu {
        public static final int main = 0x7f090000;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int basiclistview_row = 0x7f030001;
        public static final int newsfeedview = 0x7f030002;
        public static final int videoplayer = 0x7f030003;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f080000;
    }
    public static final class id {
        public static final int RelativeLayout01 = 0x7f0a0005;
        public static final int action_settings = 0x7f0a0007;
        public static final int basicLV_logo = 0x7f0a0000;
        public static final int basicLV_text = 0x7f0a0001;
        public static final int nf_close = 0x7f0a0004;
        public static final int nf_webview = 0x7f0a0003;
        public static final int rl_relativeLayout = 0x7f0a0002;
        public static final int videoView = 0x7f0a0006;
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int demo_image01 = 0x7f020001;
        public static final int demo_image02 = 0x7f020002;
        public static final int demo_image03 = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int ic_onesignal_large_icon_default = 0x7f020005;
        public static final int ic_stat_onesignal_default = 0x7f020006;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
    }
    public static final class attr {
    }
}
