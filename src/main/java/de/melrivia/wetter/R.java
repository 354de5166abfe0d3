package de.melrivia.wetter;

public final class R {
    private R() {}

    public static final class xml {
        public static int filepaths = 2131820544;
        public static int map_widget_info = 2131820546;
        public static int one_regen_info = 2131820547;
        public static int one_wind_info = 2131820548;
        public static int one_wolken_info = 2131820549;
        public static int shortcuts = 2131820550;
        public static int wetter_widget_info = 2131820551;

        private xml() {}
    }

    public static final class string {
        public static int appName = 2131623964;
        public static int assetStatements = 2131623966;
        public static int fallbackType = 2131623993;
        public static int fullScopeUrl = 2131623997;
        public static int generatorApp = 2131623998;
        public static int hostName = 2131623999;
        public static int launchUrl = 2131624000;
        public static int launcherName = 2131624001;
        public static int orientation = 2131624005;
        public static int providerAuthority = 2131624006;
        public static int webManifestUrl = 2131624010;
        public static int widget_map_desc = 2131624011;
        public static int widget_map_label = 2131624012;
        public static int widget_regen_desc = 2131624013;
        public static int widget_regen_label = 2131624014;
        public static int widget_wetter_desc = 2131624015;
        public static int widget_wetter_label = 2131624016;
        public static int widget_wind_desc = 2131624017;
        public static int widget_wind_label = 2131624018;
        public static int widget_wolken_desc = 2131624019;
        public static int widget_wolken_label = 2131624020;

        private string() {}
    }

    public static final class raw {
        public static int keep = 2131558400;
        public static int web_app_manifest = 2131558401;

        private raw() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_maskable = 2131492865;

        private mipmap() {}
    }

    public static final class layout {
        public static int widget_map = 2131427371;
        public static int widget_map_config = 2131427372;
        public static int widget_one = 2131427373;
        public static int widget_wetter = 2131427374;
        public static int widget_wetter_config = 2131427375;

        private layout() {}
    }

    public static final class integer {
        public static int splashScreenFadeOutDuration = 2131296261;

        private integer() {}
    }

    public static final class id {
        public static int cCancel = 2131230794;
        public static int cGps = 2131230795;
        public static int cL1 = 2131230796;
        public static int cL2 = 2131230797;
        public static int cL3 = 2131230798;
        public static int cLight = 2131230799;
        public static int cOrt = 2131230800;
        public static int cSave = 2131230801;
        public static int cSuchen = 2131230802;
        public static int cT1 = 2131230803;
        public static int cT2 = 2131230804;
        public static int cT3 = 2131230805;
        public static int cTitle = 2131230806;
        public static int mCard1 = 2131230844;
        public static int mCard2 = 2131230845;
        public static int mCard3 = 2131230846;
        public static int mGear = 2131230847;
        public static int mLabel1 = 2131230848;
        public static int mLabel2 = 2131230849;
        public static int mLabel3 = 2131230850;
        public static int mMap1 = 2131230851;
        public static int mMap2 = 2131230852;
        public static int mMap3 = 2131230853;
        public static int mRoot = 2131230854;
        public static int oCard = 2131230864;
        public static int oLabel = 2131230865;
        public static int oMap = 2131230866;
        public static int oRoot = 2131230867;
        public static int wArt = 2131230938;
        public static int wBg = 2131230939;
        public static int wClock = 2131230940;
        public static int wGear = 2131230941;
        public static int wMsg = 2131230942;
        public static int wRoot = 2131230943;

        private id() {}
    }

    public static final class drawable {
        public static int config_bg = 2131165303;
        public static int config_btn_primary = 2131165304;
        public static int config_card = 2131165305;
        public static int config_field = 2131165306;
        public static int config_seg_item = 2131165307;
        public static int config_seg_track = 2131165308;
        public static int ic_notification_icon = 2131165317;
        public static int ic_rain_status = 2131165318;
        public static int ic_stat_humidity = 2131165320;
        public static int ic_stat_rain = 2131165321;
        public static int ic_stat_uv = 2131165322;
        public static int ic_stat_wind = 2131165323;
        public static int ic_sun_rise = 2131165324;
        public static int ic_sun_set = 2131165325;
        public static int ic_widget_refresh = 2131165326;
        public static int ic_widget_settings = 2131165327;
        public static int ic_widget_theme_moon = 2131165328;
        public static int ic_widget_theme_sun = 2131165329;
        public static int ic_wx_clear_day = 2131165330;
        public static int ic_wx_clear_night = 2131165331;
        public static int ic_wx_cloudy = 2131165332;
        public static int ic_wx_fog = 2131165333;
        public static int ic_wx_na = 2131165334;
        public static int ic_wx_partly = 2131165335;
        public static int ic_wx_rain = 2131165336;
        public static int ic_wx_snow = 2131165337;
        public static int ic_wx_thunder = 2131165338;
        public static int shortcut_0 = 2131165352;
        public static int shortcut_1 = 2131165353;
        public static int shortcut_2 = 2131165354;
        public static int shortcut_legacy_background = 2131165355;
        public static int splash = 2131165356;
        public static int widget_bg = 2131165360;
        public static int widget_bg_clear_day = 2131165361;
        public static int widget_bg_cloudy = 2131165362;
        public static int widget_bg_fog = 2131165363;
        public static int widget_bg_golden = 2131165364;
        public static int widget_bg_night = 2131165365;
        public static int widget_bg_rain = 2131165366;
        public static int widget_bg_snow = 2131165367;
        public static int widget_bg_thunder = 2131165368;
        public static int widget_bg_tinted = 2131165369;
        public static int widget_bg_transparent = 2131165370;
        public static int widget_chip = 2131165371;
        public static int widget_chip_light = 2131165372;
        public static int widget_divider = 2131165373;
        public static int widget_dot = 2131165374;
        public static int widget_hour_block = 2131165375;
        public static int widget_map_bg = 2131165376;
        public static int widget_map_bg_light = 2131165377;
        public static int widget_preview = 2131165378;

        private drawable() {}
    }

    public static final class color {
        public static int backgroundColor = 2131034141;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int config_seg_text = 2131034173;
        public static int navigationColor = 2131034196;
        public static int navigationColorDark = 2131034197;
        public static int navigationDividerColor = 2131034198;
        public static int navigationDividerColorDark = 2131034199;
        public static int shortcut_background = 2131034216;

        private color() {}
    }

    public static final class bool {
        public static int enableNotification = 2130968578;
        public static int enableSiteSettingsShortcut = 2130968579;

        private bool() {}
    }
}
