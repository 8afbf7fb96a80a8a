package com.ralnonix.apk.gjjquery;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010001;
        public static final int backgroundTransparent=0x7f010007;
        public static final int changeAdAnimation=0x7f010006;
        public static final int isGoneWithoutAd=0x7f010005;
        public static final int keywords=0x7f010003;
        public static final int refreshInterval=0x7f010004;
        public static final int testing=0x7f010000;
        public static final int textColor=0x7f010002;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int Button01=0x7f050006;
        public static final int LinearLayout01=0x7f050003;
        public static final int LinearLayout02=0x7f050008;
        public static final int ScrollView01=0x7f050007;
        public static final int bt_back=0x7f050014;
        public static final int bt_exit=0x7f050015;
        public static final int et_account=0x7f050001;
        public static final int et_code=0x7f050004;
        public static final int et_name=0x7f050000;
        public static final int et_pw=0x7f050002;
        public static final int iv_code=0x7f050005;
        public static final int iv_line1=0x7f05000c;
        public static final int iv_line2=0x7f05000e;
        public static final int iv_line3=0x7f050010;
        public static final int iv_line4=0x7f050012;
        public static final int ll_resultbutton=0x7f050013;
        public static final int tv_html=0x7f050009;
        public static final int tv_line1=0x7f05000b;
        public static final int tv_line2=0x7f05000d;
        public static final int tv_line3=0x7f05000f;
        public static final int tv_line4=0x7f050011;
        public static final int tv_resulttitle=0x7f05000a;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int queryresult=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int def_tips=0x7f060003;
        public static final int hello=0x7f060000;
        public static final int res_title=0x7f060002;
    }
    public static final class styleable {
        public static final int[] net_youmi_android_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int net_youmi_android_AdView_backgroundColor = 1;
        public static final int net_youmi_android_AdView_backgroundTransparent = 7;
        public static final int net_youmi_android_AdView_changeAdAnimation = 6;
        public static final int net_youmi_android_AdView_isGoneWithoutAd = 5;
        public static final int net_youmi_android_AdView_keywords = 3;
        public static final int net_youmi_android_AdView_refreshInterval = 4;
        public static final int net_youmi_android_AdView_testing = 0;
        public static final int net_youmi_android_AdView_textColor = 2;
    };
}
