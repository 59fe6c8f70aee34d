package eu.galvivo.creator.mobile;

/** Android-resource-ids van de app. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090003;
    }

    public static final class id {
        private id() {}
        public static int app_navigation = 0x7f050030;
        public static int app_projects_tab = 0x7f050031;
        public static int app_chat_tab = 0x7f05002e;
        public static int app_more_tab = 0x7f05002f;
        public static int app_account_tab = 0x7f05002d;
        public static int app_theme = 0x7f050032;
        public static int app_updates = 0x7f050033;
        public static int updates_page = 0x7f050074;
        public static int updates_status = 0x7f050075;
        public static int updates_checked_at = 0x7f050070;
        public static int updates_check = 0x7f05006f;
        public static int updates_download = 0x7f050071;
        public static int updates_install = 0x7f050073;
        public static int updates_automatic = 0x7f05006e;
        public static int updates_history = 0x7f050072;
    }

    public static final class style {
        private style() {}
        public static int HiveChatDialog = 0x7f0a0004;
        public static int HiveChatDialogLight = 0x7f0a0005;
        public static int HiveChatTheme = 0x7f0a0007;
        public static int HiveChatLight = 0x7f0a0006;
        public static int HivePopupBase = 0x7f0a0008;
        public static int HivePopupDark = 0x7f0a000a;
        public static int HivePopupBlue = 0x7f0a0009;
        public static int HivePopupWargames = 0x7f0a000e;
        public static int HivePopupText = 0x7f0a000d;
        public static int HivePopupItem = 0x7f0a000b;
        public static int HivePopupMenu = 0x7f0a000c;
    }

    public static final class drawable {
        private drawable() {}
        public static int hive_popup_surface = 0x7f040003;
        public static int hive_launcher = 0x7f040000;
        public static int hive_launcher_foreground = 0x7f040001;
        public static int hive_launcher_monochrome = 0x7f040002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int hive_icon_background = 0x7f020004;
    }
}
