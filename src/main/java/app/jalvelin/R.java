package app.jalvelin;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_bg = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_back_arrow = 2130968576;
        public static int ic_bell = 2130968577;
        public static int ic_fg = 2130968584;
        public static int ic_settings = 2130968585;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int about = 2131296256;
        public static int about_tagline = 2131296257;
        public static int act_add_student = 2131296258;
        public static int act_alarm = 2131296259;
        public static int act_cancel = 2131296260;
        public static int act_cancel_title = 2131296261;
        public static int act_delete_oneoff = 2131296262;
        public static int act_edit_oneoff = 2131296263;
        public static int act_edit_weekly = 2131296264;
        public static int act_remove_student = 2131296265;
        public static int act_reschedule = 2131296266;
        public static int act_restore = 2131296267;
        public static int act_shift = 2131296268;
        public static int add_lesson = 2131296269;
        public static int add_oneoff = 2131296270;
        public static int add_weekly = 2131296271;
        public static int al_global = 2131296272;
        public static int al_off = 2131296273;
        public static int al_rings = 2131296274;
        public static int al_rings_forced = 2131296275;
        public static int al_rule = 2131296276;
        public static int al_user = 2131296277;
        public static int alr_always = 2131296278;
        public static int alr_before = 2131296279;
        public static int alr_change = 2131296280;
        public static int alr_for = 2131296281;
        public static int alr_general = 2131296282;
        public static int alr_general_other = 2131296283;
        public static int alr_intro = 2131296284;
        public static int alr_none = 2131296285;
        public static int app_name = 2131296287;
        public static int av_add_window = 2131296288;
        public static int av_address = 2131296289;
        public static int av_address_built = 2131296290;
        public static int av_every_week = 2131296291;
        public static int av_frame = 2131296292;
        public static int av_frame_empty = 2131296293;
        public static int av_frame_note = 2131296294;
        public static int av_img_title = 2131296295;
        public static int av_key = 2131296296;
        public static int av_key_built = 2131296297;
        public static int av_name = 2131296298;
        public static int av_no_address = 2131296299;
        public static int av_no_folder = 2131296300;
        public static int av_note = 2131296301;
        public static int av_now_title = 2131296302;
        public static int av_one_date = 2131296303;
        public static int av_open_btn = 2131296304;
        public static int av_open_btn_note = 2131296305;
        public static int av_open_new = 2131296306;
        public static int av_open_new_note = 2131296307;
        public static int av_preview = 2131296308;
        public static int av_pub_note = 2131296309;
        public static int av_publish = 2131296310;
        public static int av_publish_fail = 2131296311;
        public static int av_published = 2131296312;
        public static int av_publishing = 2131296313;
        public static int av_removed = 2131296314;
        public static int av_see_others = 2131296315;
        public static int av_share = 2131296316;
        public static int av_share_title = 2131296317;
        public static int av_title = 2131296318;
        public static int av_unpublish = 2131296319;
        public static int av_unpublish_note = 2131296320;
        public static int av_unpublish_ok = 2131296321;
        public static int av_unpublish_q = 2131296322;
        public static int av_usual_title = 2131296323;
        public static int av_where = 2131296324;
        public static int av_win_bad = 2131296325;
        public static int av_win_days = 2131296326;
        public static int av_win_delete = 2131296327;
        public static int av_win_edit = 2131296328;
        public static int av_win_every_week = 2131296329;
        public static int av_win_from = 2131296330;
        public static int av_win_new = 2131296331;
        public static int av_win_one_date = 2131296332;
        public static int av_win_to = 2131296333;
        public static int av_zone_note = 2131296334;
        public static int cancel = 2131296342;
        public static int chan_desc = 2131296343;
        public static int chan_name = 2131296344;
        public static int choose_students = 2131296345;
        public static int close = 2131296346;
        public static int contact_email = 2131296347;
        public static int delete = 2131296348;
        public static int delete_oneoff_q = 2131296349;
        public static int ed_edit_oneoff = 2131296350;
        public static int ed_edit_weekly = 2131296351;
        public static int ed_new_oneoff = 2131296352;
        public static int ed_new_weekly = 2131296353;
        public static int end_ok = 2131296354;
        public static int end_q = 2131296355;
        public static int end_weekly = 2131296356;
        public static int fld_date = 2131296357;
        public static int fld_from = 2131296358;
        public static int fld_from_note = 2131296359;
        public static int fld_len = 2131296360;
        public static int fld_start = 2131296361;
        public static int fld_students = 2131296362;
        public static int fld_title = 2131296363;
        public static int fmt_min = 2131296364;
        public static int help = 2131296365;
        public static int help_text = 2131296366;
        public static int help_title = 2131296367;
        public static int next_alarm = 2131296368;
        public static int next_none = 2131296369;
        public static int next_off = 2131296370;
        public static int no_lessons = 2131296371;
        public static int no_student = 2131296372;
        public static int note_dismiss = 2131296373;
        public static int note_snooze = 2131296374;
        public static int note_test = 2131296375;
        public static int note_title = 2131296376;
        public static int off = 2131296377;
        public static int off_add = 2131296378;
        public static int off_banner = 2131296379;
        public static int off_edit = 2131296380;
        public static int off_empty = 2131296381;
        public static int off_from = 2131296382;
        public static int off_label = 2131296383;
        public static int off_new = 2131296384;
        public static int off_noname = 2131296385;
        public static int off_note = 2131296386;
        public static int off_now = 2131296387;
        public static int off_to = 2131296388;
        public static int ok = 2131296389;
        public static int on = 2131296390;
        public static int pick_one_student = 2131296391;
        public static int pick_students = 2131296392;
        public static int resched_always_note = 2131296393;
        public static int resched_once_note = 2131296394;
        public static int rule_always = 2131296395;
        public static int rule_general_other = 2131296396;
        public static int save = 2131296397;
        public static int scope_always = 2131296398;
        public static int scope_always_short = 2131296399;
        public static int scope_end = 2131296400;
        public static int scope_once = 2131296401;
        public static int screen_auto = 2131296402;
        public static int screen_note = 2131296403;
        public static int screen_phone = 2131296404;
        public static int screen_tablet = 2131296405;
        public static int screen_title = 2131296406;
        public static int set_alarm = 2131296407;
        public static int set_alarm_note = 2131296408;
        public static int set_gap = 2131296409;
        public static int set_gap_note = 2131296410;
        public static int set_lead = 2131296411;
        public static int set_lead_note = 2131296412;
        public static int set_len = 2131296413;
        public static int set_notif = 2131296414;
        public static int set_notif_note = 2131296415;
        public static int set_test = 2131296416;
        public static int set_upcoming = 2131296417;
        public static int set_update_note = 2131296418;
        public static int set_update_title = 2131296419;
        public static int settings = 2131296420;
        public static int shift_by = 2131296421;
        public static int shift_earlier = 2131296422;
        public static int shift_later = 2131296423;
        public static int shift_line = 2131296424;
        public static int shift_note = 2131296425;
        public static int shift_s_all = 2131296426;
        public static int shift_s_from = 2131296427;
        public static int shift_s_one = 2131296428;
        public static int shift_scope = 2131296429;
        public static int shift_title = 2131296430;
        public static int shift_undo = 2131296431;
        public static int shift_what_all = 2131296432;
        public static int shift_what_from = 2131296433;
        public static int shift_what_one = 2131296434;
        public static int st_add = 2131296435;
        public static int st_delete_q = 2131296436;
        public static int st_edit = 2131296437;
        public static int st_empty = 2131296438;
        public static int st_in_n = 2131296439;
        public static int st_in_none = 2131296440;
        public static int st_name = 2131296441;
        public static int st_need_name = 2131296442;
        public static int st_new = 2131296443;
        public static int st_new_short = 2131296444;
        public static int st_note = 2131296445;
        public static int st_notes = 2131296446;
        public static int st_phone = 2131296447;
        public static int st_private = 2131296448;
        public static int tab_day = 2131296450;
        public static int tab_day_title = 2131296451;
        public static int tab_off = 2131296452;
        public static int tab_off_title = 2131296453;
        public static int tab_students = 2131296454;
        public static int tab_students_title = 2131296455;
        public static int tab_week = 2131296456;
        public static int tab_week_title = 2131296457;
        public static int tag_cancelled = 2131296458;
        public static int tag_extra = 2131296459;
        public static int tag_moved_from = 2131296460;
        public static int tag_moved_to = 2131296461;
        public static int tag_shifted = 2131296462;
        public static int tag_time_changed = 2131296463;
        public static int terms = 2131296464;
        public static int this_week = 2131296465;
        public static int today = 2131296466;
        public static int tz_conv = 2131296467;
        public static int tz_dst = 2131296468;
        public static int tz_editor_hd = 2131296469;
        public static int tz_entered = 2131296470;
        public static int tz_from_phone = 2131296471;
        public static int tz_in_zone = 2131296472;
        public static int tz_mine = 2131296473;
        public static int tz_my_time = 2131296474;
        public static int tz_none = 2131296475;
        public static int tz_note = 2131296476;
        public static int tz_now = 2131296477;
        public static int tz_other = 2131296478;
        public static int tz_phone = 2131296479;
        public static int tz_search = 2131296480;
        public static int tz_title = 2131296481;
        public static int week_empty = 2131296482;
        public static int week_ends = 2131296483;
        public static int week_note = 2131296484;
        public static int week_starts = 2131296485;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492864;
    }
}
