package asia.jigong.id;

public final class R {

    public static final class drawable {
        public static final int ic_back = 0x7f020014;
        public static final int ic_home = 0x7f020017;
        public static final int ic_apps = 0x7f020013;
        public static final int ic_user = 0x7f020018;
        public static final int ic_bell = 0x7f020015;
        public static final int ic_chevron = 0x7f020016;
        public static final int bg_quick_navy = 0x7f02000e;
        public static final int bg_quick_blue = 0x7f02000c;
        public static final int bg_quick_green = 0x7f02000d;
        public static final int bg_quick_orange = 0x7f02000f;
        public static final int bg_avatar = 0x7f020000;
        public static final int bg_hero = 0x7f020005;
        public static final int bg_card = 0x7f020002;
        public static final int bg_card_border = 0x7f020003;
        public static final int bg_stat = 0x7f020012;
        public static final int bg_pill_admin = 0x7f02000b;
        public static final int bg_nav = 0x7f02000a;
        public static final int bg_row = 0x7f020011;
        public static final int bg_btn = 0x7f020001;
        public static final int bg_login = 0x7f020007;
        public static final int bg_logo = 0x7f020009;
        public static final int bg_login_card = 0x7f020008;
        public static final int bg_input = 0x7f020006;
        public static final int bg_divider = 0x7f020004;
        public static final int bg_round_soft = 0x7f020010;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_foreground = 0x7f050001;
        public static final int ic_launcher_round = 0x7f050002;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int screen_login = 0x7f040006;
        public static final int screen_home = 0x7f040005;
        public static final int screen_apps = 0x7f040004;
        public static final int screen_mine = 0x7f040007;
        public static final int item_app = 0x7f040001;
        public static final int item_event = 0x7f040002;
        public static final int row_kv = 0x7f040003;
        public static final int web = 0x7f040008;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
    }

    public static final class id {
        public static final int web = 0x7f030035;
        public static final int progress = 0x7f03001e;
        public static final int title = 0x7f030030;
        public static final int back = 0x7f030002;
        public static final int content = 0x7f030006;
        public static final int nav = 0x7f03001d;
        public static final int tabHome = 0x7f03002e;
        public static final int tabApps = 0x7f03002d;
        public static final int tabMine = 0x7f03002f;
        public static final int iconHome = 0x7f030010;
        public static final int iconApps = 0x7f03000f;
        public static final int iconMine = 0x7f030011;
        public static final int labelHome = 0x7f030014;
        public static final int labelApps = 0x7f030013;
        public static final int labelMine = 0x7f030015;
        public static final int etId = 0x7f03000a;
        public static final int etPwd = 0x7f03000b;
        public static final int cbRemember = 0x7f030005;
        public static final int err = 0x7f030009;
        public static final int btnLogin = 0x7f030003;
        public static final int avatar = 0x7f030001;
        public static final int tvName = 0x7f030032;
        public static final int tvUid = 0x7f030033;
        public static final int tvAdmin = 0x7f030031;
        public static final int quickGrant = 0x7f030020;
        public static final int quickSecurity = 0x7f030021;
        public static final int quickSessions = 0x7f030022;
        public static final int quickAdmin = 0x7f03001f;
        public static final int statApps = 0x7f030028;
        public static final int statLinks = 0x7f030029;
        public static final int statLogin = 0x7f03002a;
        public static final int linkAllApps = 0x7f030017;
        public static final int homeApps = 0x7f03000c;
        public static final int linkSessions = 0x7f03001b;
        public static final int homeEvents = 0x7f03000d;
        public static final int appList = 0x7f030000;
        public static final int ico = 0x7f03000e;
        public static final int name = 0x7f03001c;
        public static final int desc = 0x7f030007;
        public static final int dot = 0x7f030008;
        public static final int t1 = 0x7f03002b;
        public static final int t2 = 0x7f03002c;
        public static final int when = 0x7f030036;
        public static final int rowName = 0x7f030024;
        public static final int rowUid = 0x7f030027;
        public static final int rowPhone = 0x7f030025;
        public static final int rowEmail = 0x7f030023;
        public static final int rowRole = 0x7f030026;
        public static final int linkProfile = 0x7f030019;
        public static final int linkSecurity = 0x7f03001a;
        public static final int linkGrant = 0x7f030018;
        public static final int linkAdmin = 0x7f030016;
        public static final int btnLogout = 0x7f030004;
        public static final int k = 0x7f030012;
        public static final int v = 0x7f030034;
    }

    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int card = 0x7f010003;
        public static final int line = 0x7f010006;
        public static final int text = 0x7f01000b;
        public static final int text2 = 0x7f01000c;
        public static final int muted = 0x7f010007;
        public static final int blue = 0x7f010001;
        public static final int blue_dark = 0x7f010002;
        public static final int ok = 0x7f01000a;
        public static final int danger = 0x7f010004;
        public static final int white_70 = 0x7f01000e;
        public static final int white_55 = 0x7f01000d;
        public static final int ic_bg = 0x7f010005;
        public static final int navy = 0x7f010008;
        public static final int navy2 = 0x7f010009;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int Tab = 0x7f070009;
        public static final int TabIcon = 0x7f07000a;
        public static final int TabLabel = 0x7f07000b;
        public static final int QuickIcon = 0x7f070007;
        public static final int QuickLabel = 0x7f070008;
        public static final int Quick = 0x7f070006;
        public static final int LinkText = 0x7f070004;
        public static final int LinkChevron = 0x7f070001;
        public static final int LinkRow = 0x7f070002;
        public static final int LinkTitle = 0x7f070005;
        public static final int LinkSub = 0x7f070003;
    }
}
