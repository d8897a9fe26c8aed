package com.personal.tiempo;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int app_background = 0x7f05001d;
        public static int ic_launcher_background = 0x7f050044;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070078;
        public static int ic_launcher_foreground = 0x7f070079;
        public static int ic_stat_tiempo = 0x7f07007a;
        public static int splash = 0x7f070089;
        public static int widget_bg = 0x7f07008d;
        public static int widget_bg_preview = 0x7f07008e;
        public static int widget_medium_preview = 0x7f07008f;
        public static int widget_small_preview = 0x7f070090;
        public static int widget_warn_icon = 0x7f070091;
        public static int wx_clear_day = 0x7f070092;
        public static int wx_clear_night = 0x7f070093;
        public static int wx_drizzle = 0x7f070094;
        public static int wx_extreme_rain = 0x7f070095;
        public static int wx_extreme_snow = 0x7f070096;
        public static int wx_fog_day = 0x7f070097;
        public static int wx_fog_night = 0x7f070098;
        public static int wx_mostly_clear_day = 0x7f070099;
        public static int wx_mostly_clear_night = 0x7f07009a;
        public static int wx_overcast = 0x7f07009b;
        public static int wx_partly_cloudy_day = 0x7f07009c;
        public static int wx_partly_cloudy_day_drizzle = 0x7f07009d;
        public static int wx_partly_cloudy_day_rain = 0x7f07009e;
        public static int wx_partly_cloudy_day_snow = 0x7f07009f;
        public static int wx_partly_cloudy_night = 0x7f0700a0;
        public static int wx_partly_cloudy_night_drizzle = 0x7f0700a1;
        public static int wx_partly_cloudy_night_rain = 0x7f0700a2;
        public static int wx_partly_cloudy_night_snow = 0x7f0700a3;
        public static int wx_rain = 0x7f0700a4;
        public static int wx_sleet = 0x7f0700a5;
        public static int wx_snow = 0x7f0700a6;
        public static int wx_thunderstorms_day_hail = 0x7f0700a7;
        public static int wx_thunderstorms_day_rain = 0x7f0700a8;
        public static int wx_thunderstorms_night_hail = 0x7f0700a9;
        public static int wx_thunderstorms_night_rain = 0x7f0700aa;
    }
    public static final class id {
        private id() {}
        public static int d_icon = 0x7f080053;
        public static int d_name = 0x7f080054;
        public static int d_range = 0x7f080055;
        public static int h_icon = 0x7f080066;
        public static int h_temp = 0x7f080067;
        public static int h_time = 0x7f080068;
        public static int w_bg = 0x7f0800cf;
        public static int w_clock = 0x7f0800d0;
        public static int w_content = 0x7f0800d1;
        public static int w_date = 0x7f0800d2;
        public static int w_days = 0x7f0800d3;
        public static int w_empty = 0x7f0800d4;
        public static int w_hours = 0x7f0800d5;
        public static int w_icon = 0x7f0800d6;
        public static int w_label = 0x7f0800d7;
        public static int w_name = 0x7f0800d8;
        public static int w_place = 0x7f0800d9;
        public static int w_range = 0x7f0800da;
        public static int w_root = 0x7f0800db;
        public static int w_rule = 0x7f0800dc;
        public static int w_rule2 = 0x7f0800dd;
        public static int w_temp = 0x7f0800de;
        public static int w_warn = 0x7f0800df;
        public static int w_weekday = 0x7f0800e0;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int widget_day = 0x7f0b002d;
        public static int widget_day_shadow = 0x7f0b002e;
        public static int widget_hour = 0x7f0b002f;
        public static int widget_hour_shadow = 0x7f0b0030;
        public static int widget_large = 0x7f0b0031;
        public static int widget_large_preview = 0x7f0b0032;
        public static int widget_large_shadow = 0x7f0b0033;
        public static int widget_medium = 0x7f0b0034;
        public static int widget_medium_preview = 0x7f0b0035;
        public static int widget_medium_shadow = 0x7f0b0036;
        public static int widget_small = 0x7f0b0037;
        public static int widget_small_preview = 0x7f0b0038;
        public static int widget_small_shadow = 0x7f0b0039;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0036;
        public static int package_name = 0x7f0d0038;
        public static int title_activity_main = 0x7f0d003b;
        public static int widget_empty = 0x7f0d003c;
        public static int widget_large_desc = 0x7f0d003d;
        public static int widget_medium_desc = 0x7f0d003e;
        public static int widget_small_desc = 0x7f0d003f;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int widget_large_info = 0x7f100003;
        public static int widget_medium_info = 0x7f100004;
        public static int widget_small_info = 0x7f100005;
    }
}
