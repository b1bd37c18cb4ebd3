package com.mirino.appmart;

public final class R {
    public static final class anim {
        public static final int shake=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int icons_wh=0x7f060001;
        public static final int textbox_rounded_background_wh=0x7f060000;
    }
    public static final class drawable {
        public static final int all_apps=0x7f020000;
        public static final int app_container_box=0x7f020001;
        public static final int appicon=0x7f020002;
        public static final int appstores=0x7f020003;
        public static final int blank_button_big_space=0x7f020004;
        public static final int bluestacks_icon=0x7f020005;
        public static final int btn_black=0x7f020006;
        public static final int btn_orange=0x7f020007;
        public static final int btn_red=0x7f020008;
        public static final int button_big=0x7f020009;
        public static final int button_big_focus=0x7f02000a;
        public static final int button_big_pressed=0x7f02000b;
        public static final int button_big_selector=0x7f02000c;
        public static final int button_small=0x7f02000d;
        public static final int button_small_focus=0x7f02000e;
        public static final int button_small_pressed=0x7f02000f;
        public static final int button_small_selector=0x7f020010;
        public static final int category_bg_gradient=0x7f020011;
        public static final int close3=0x7f020012;
        public static final int cloudconnect=0x7f020013;
        public static final int custom_btn=0x7f020014;
        public static final int custom_btn_color=0x7f020015;
        public static final int custom_ratingbar=0x7f020016;
        public static final int custom_ratingbar_empty=0x7f020017;
        public static final int custom_ratingbar_filled=0x7f020018;
        public static final int delete_item_pressed_wh=0x7f020019;
        public static final int delete_item_wh=0x7f02001a;
        public static final int edittext_rounded_bg_wh=0x7f02001b;
        public static final int fashion=0x7f02001c;
        public static final int games=0x7f02001d;
        public static final int gamesbkp=0x7f02001e;
        public static final int grid_bottom_line=0x7f02001f;
        public static final int icon=0x7f020020;
        public static final int kids=0x7f020021;
        public static final int loader=0x7f020022;
        public static final int messaging=0x7f020023;
        public static final int music=0x7f020024;
        public static final int musicbkp=0x7f020025;
        public static final int myapps=0x7f020026;
        public static final int news=0x7f020027;
        public static final int optimized_amd_logo=0x7f020028;
        public static final int options=0x7f020029;
        public static final int photos=0x7f02002a;
        public static final int rounded_edittext=0x7f02002b;
        public static final int rounded_edittext_focused=0x7f02002c;
        public static final int scroll_area=0x7f02002d;
        public static final int scroll_button=0x7f02002e;
        public static final int scroll_thumb=0x7f02002f;
        public static final int search_bar_bg_gradient=0x7f020030;
        public static final int search_icon=0x7f020031;
        public static final int search_icon_right_aligned=0x7f020032;
        public static final int selector_delete_item_wh=0x7f020033;
        public static final int selector_edittext_rounded=0x7f020034;
        public static final int shadow_line=0x7f020035;
        public static final int social=0x7f020036;
        public static final int star_half=0x7f020037;
        public static final int star_off=0x7f020038;
        public static final int star_on=0x7f020039;
        public static final int tile_shape=0x7f02003a;
        public static final int tools=0x7f02003b;
        public static final int top_search_bar=0x7f02003c;
        public static final int topcharts=0x7f02003d;
        public static final int topchartsbkp=0x7f02003e;
    }
    public static final class id {
        public static final int RelativeLayout01=0x7f090007;
        public static final int appHolder=0x7f090000;
        public static final int btn_appStores=0x7f090018;
        public static final int btn_fashion=0x7f090025;
        public static final int btn_games=0x7f090022;
        public static final int btn_kids=0x7f090015;
        public static final int btn_messaging=0x7f090030;
        public static final int btn_music=0x7f09002e;
        public static final int btn_myapps=0x7f090012;
        public static final int btn_news=0x7f09001e;
        public static final int btn_photos=0x7f090028;
        public static final int btn_social=0x7f09002b;
        public static final int btn_tools=0x7f09001b;
        public static final int btn_topcharts=0x7f090020;
        public static final int buttonBar=0x7f09000e;
        public static final int categoryBarHolder=0x7f090011;
        public static final int close=0x7f090005;
        public static final int coverWebview=0x7f09000c;
        public static final int gameWarningCheckBox=0x7f09000b;
        public static final int gameWarningMsgTextView=0x7f09000a;
        public static final int gridAppIcon=0x7f090001;
        public static final int gridAppRating=0x7f090003;
        public static final int gridAppTitle=0x7f090002;
        public static final int gridInstallStatus=0x7f090004;
        public static final int horizontalScrollView1=0x7f09000d;
        public static final int loadingImage=0x7f090010;
        public static final int marketGrid=0x7f09000f;
        public static final int menu_setting=0x7f090034;
        public static final int newBtn=0x7f090006;
        public static final int oem_logo=0x7f090033;
        public static final int relativeLayoutSmallButtonFashion=0x7f090024;
        public static final int relativeLayoutSmallButtonKids=0x7f090014;
        public static final int relativeLayoutSmallButtonMusic=0x7f09002d;
        public static final int relativeLayoutSmallButtonNews=0x7f09001d;
        public static final int relativeLayoutSmallButtonPhotos=0x7f090027;
        public static final int relativeLayoutSmallButtonSocial=0x7f09002a;
        public static final int relativeLayoutSmallButtonTools=0x7f09001a;
        public static final int relativeLayoutSmallButtonappstores=0x7f090017;
        public static final int searchAppsButton=0x7f090032;
        public static final int titleLeft=0x7f090008;
        public static final int titleRight=0x7f090009;
        public static final int title_appStores=0x7f090019;
        public static final int title_fashion=0x7f090026;
        public static final int title_games=0x7f090023;
        public static final int title_kids=0x7f090016;
        public static final int title_messaging=0x7f090031;
        public static final int title_music=0x7f09002f;
        public static final int title_myapps=0x7f090013;
        public static final int title_news=0x7f09001f;
        public static final int title_photos=0x7f090029;
        public static final int title_social=0x7f09002c;
        public static final int title_tools=0x7f09001c;
        public static final int title_topcharts=0x7f090021;
    }
    public static final class layout {
        public static final int app_icon_grid=0x7f030000;
        public static final int app_icon_tile=0x7f030001;
        public static final int custombutton=0x7f030002;
        public static final int customtitlebar=0x7f030003;
        public static final int game_perf_warning=0x7f030004;
        public static final int market_page_grid=0x7f030005;
        public static final int market_tile_apps=0x7f030006;
    }
    public static final class menu {
        public static final int settingmenu=0x7f080000;
    }
    public static final class string {
        public static final int all=0x7f05000d;
        public static final int app_name=0x7f050001;
        public static final int app_name_left=0x7f050002;
        public static final int app_name_right=0x7f050003;
        public static final int app_version_build_number=0x7f050004;
        public static final int appStores=0x7f050013;
        public static final int cancel=0x7f05000c;
        public static final int cloudconnect=0x7f050019;
        public static final int downloading=0x7f050023;
        public static final int fashion=0x7f05001d;
        public static final int fasion=0x7f050015;
        public static final int foto=0x7f050017;
        public static final int gamePerfCheckBoxMsg=0x7f050007;
        public static final int gamePerfWarning=0x7f050006;
        public static final int games=0x7f05000e;
        public static final int hello=0x7f050000;
        public static final int installed=0x7f050008;
        public static final int kids=0x7f05000f;
        public static final int messaging=0x7f05001a;
        public static final int music=0x7f05001f;
        public static final int musicMoviesAndFun=0x7f050016;
        public static final int myapps=0x7f050018;
        public static final int network_issue=0x7f050009;
        public static final int network_issue_desc=0x7f05000a;
        public static final int news=0x7f05001c;
        public static final int newsAndEnt=0x7f050010;
        public static final int photos=0x7f05001e;
        public static final int prodAndTools=0x7f050011;
        public static final int productivity=0x7f050014;
        public static final int retry=0x7f05000b;
        public static final int search=0x7f050024;
        public static final int search_app_hint=0x7f050022;
        public static final int setting=0x7f050005;
        public static final int social=0x7f050012;
        public static final int system_locale=0x7f050021;
        public static final int tools=0x7f05001b;
        public static final int topcharts=0x7f050020;
    }
    public static final class style {
        public static final int ButtonNew=0x7f070001;
        public static final int CustomRatingBar=0x7f070004;
        public static final int GridStyle=0x7f070000;
        public static final int categoryLargeButtonText=0x7f070002;
        public static final int categorySmallButtonText=0x7f070003;
    }
}
