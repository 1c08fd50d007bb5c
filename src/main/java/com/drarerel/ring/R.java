package com.drarerel.ring;

/* AUTO-GENERATED Resources */
public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int ic_bg = 2130837515;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_fg = 2130968597;

    public static int ic_stat = 2130968598;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {

    private string() {}

    public static int ago_days = 2131361792;

    public static int ago_hours = 2131361793;

    public static int ago_min = 2131361794;

    public static int ago_now = 2131361795;

    public static int app_name = 2131361796;

    public static int ch_check = 2131361797;

    public static int ch_ring = 2131361798;

    public static int checks_text = 2131361799;

    public static int checks_title = 2131361800;

    public static int chk_battery = 2131361801;

    public static int chk_dnd = 2131361802;

    public static int chk_full = 2131361803;

    public static int chk_google = 2131361804;

    public static int chk_notif = 2131361805;

    public static int create_button = 2131361824;

    public static int create_text = 2131361825;

    public static int create_title = 2131361826;

    public static int err_already_sent = 2131361827;

    public static int err_bad_code = 2131361828;

    public static int err_code = 2131361829;

    public static int err_full = 2131361830;

    public static int err_generic = 2131361831;

    public static int err_name = 2131361832;

    public static int err_network = 2131361833;

    public static int err_not_found = 2131361834;

    public static int err_removed = 2131361835;

    public static int err_too_often = 2131361836;

    public static int family_full_text = 2131361837;

    public static int family_hint = 2131361838;

    public static int family_size = 2131361839;

    public static int fix = 2131361841;

    public static int found_button = 2131361842;

    public static int gcm_defaultSenderId = 2131361843;

    public static int google_api_key = 2131361844;

    public static int google_app_id = 2131361845;

    public static int google_crash_reporting_api_key = 2131361846;

    public static int google_storage_bucket = 2131361847;

    public static int hint_name = 2131361848;

    public static int invite_button = 2131361849;

    public static int invite_how = 2131361850;

    public static int invite_new = 2131361851;

    public static int invite_share = 2131361852;

    public static int invite_title = 2131361853;

    public static int join_button = 2131361854;

    public static int join_intro = 2131361855;

    public static int join_text = 2131361856;

    public static int join_title = 2131361857;

    public static int launcher_name = 2131361858;

    public static int leave = 2131361859;

    public static int leave_confirm = 2131361860;

    public static int missed_text = 2131361861;

    public static int missed_title = 2131361862;

    public static int nobody_to_remove = 2131361863;

    public static int not_reachable = 2131361864;

    public static int notif_checking = 2131361865;

    public static int plan_big = 2131361866;

    public static int plan_free = 2131361867;

    public static int plan_pro = 2131361868;

    public static int privacy = 2131361869;

    public static int project_id = 2131361870;

    public static int remove_confirm = 2131361871;

    public static int remove_other = 2131361872;

    public static int remove_yes = 2131361873;

    public static int rename = 2131361874;

    public static int req_approved = 2131361875;

    public static int req_button = 2131361876;

    public static int req_denied = 2131361877;

    public static int req_hint_number = 2131361878;

    public static int req_hint_reason = 2131361879;

    public static int req_send = 2131361880;

    public static int req_sent = 2131361881;

    public static int req_text = 2131361882;

    public static int req_waiting = 2131361883;

    public static int ring_button = 2131361884;

    public static int ring_default_text = 2131361885;

    public static int ring_selftest_text = 2131361886;

    public static int ring_title = 2131361887;

    public static int seen = 2131361888;

    public static int settings_title = 2131361889;

    public static int share_text = 2131361890;

    public static int st_failed = 2131361891;

    public static int st_found = 2131361892;

    public static int st_no_answer = 2131361893;

    public static int st_no_fcm = 2131361894;

    public static int st_ringing = 2131361895;

    public static int st_sending = 2131361896;

    public static int st_timeout = 2131361897;

    public static int st_waiting = 2131361898;

    public static int st_wake_fail = 2131361899;

    public static int test_button = 2131361901;

    public static int this_phone = 2131361902;

    public static int title_main = 2131361903;

    public static int version = 2131361904;
  }
}
