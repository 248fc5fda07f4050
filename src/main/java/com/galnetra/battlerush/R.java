package com.galnetra.battlerush;

public final class R {
    public static final class animator {
        public static final int slide_in_left=0x7f040000;
        public static final int slide_in_right=0x7f040001;
        public static final int slide_out_left=0x7f040002;
        public static final int slide_out_right=0x7f040003;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060000;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int close_btn=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icons_spright_backallow=0x7f020003;
        public static final int icons_spright_backapp=0x7f020004;
        public static final int icons_spright_forwardallow=0x7f020005;
        public static final int icons_spright_reload=0x7f020006;
        public static final int notification_icon=0x7f020007;
        public static final int unity_static_splash=0x7f020008;
        public static final int webview_border=0x7f020009;
    }
    public static final class id {
        public static final int backwardBtn=0x7f0a0004;
        public static final int closeBtn=0x7f0a0008;
        public static final int footer=0x7f0a0002;
        public static final int forwardBtn=0x7f0a0006;
        public static final int header=0x7f0a0003;
        public static final int refleshBtn=0x7f0a0005;
        public static final int root=0x7f0a0000;
        public static final int titleView=0x7f0a0007;
        public static final int webView=0x7f0a0001;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f090000;
    }
    public static final class layout {
        public static final int webview=0x7f030000;
        public static final int webviewdialog=0x7f030001;
    }
    public static final class raw {
        public static final int agreement_template=0x7f050000;
        public static final int notification_sound=0x7f050001;
        public static final int template=0x7f050002;
    }
    public static final class string {
        public static final int apiKey=0x7f070007;
        public static final int app_name=0x7f070014;
        public static final int applicationId=0x7f070001;
        public static final int bridgeMode=0x7f070005;
        public static final int customUrlScheme=0x7f070004;
        public static final int encrypted=0x7f07000a;
        public static final int gcmApiKey=0x7f070009;
        public static final int gcmSenderId=0x7f070008;
        public static final int loadingIndicatorText=0x7f070013;
        public static final int providerId=0x7f070003;
        public static final int region=0x7f070006;
        public static final int splashDesc=0x7f07000c;
        public static final int store=0x7f070002;
        public static final int terms_activity=0x7f07000d;
        public static final int useKinesis=0x7f07000b;
        public static final int version=0x7f070000;
        public static final int webview_activity=0x7f07000e;
        public static final int webview_backwardbtn=0x7f07000f;
        public static final int webview_forwardbtn=0x7f070010;
        public static final int webview_refleshbtn=0x7f070011;
        public static final int webview_closebtn=0x7f070012;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int Animation=0x7f080002;
        public static final int Animation_Activity=0x7f080003;
        public static final int slideAnim=0x7f080004;
        public static final int UnityThemeSelector=0x7f080005;
    }
}
