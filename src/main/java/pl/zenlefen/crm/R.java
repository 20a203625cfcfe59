package pl.zenlefen.crm;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060073;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800f9;
    public static int ic_launcher_foreground = 0x7f0800fa;
    public static int ic_widget_mic = 0x7f080105;
    public static int splash = 0x7f08011e;
    public static int widget_background = 0x7f080123;
    public static int widget_dashed_border = 0x7f080124;
    public static int widget_dot = 0x7f080125;
    public static int widget_mic_button = 0x7f080126;
    public static int widget_mode_active_bg = 0x7f080127;
    public static int widget_notes_add_bg = 0x7f080128;
    public static int widget_row_background = 0x7f080129;
    public static int widget_today_circle = 0x7f08012a;
    public static int widget_week_cell_bg = 0x7f08012b;
    public static int widget_week_event_block = 0x7f08012c;

    private drawable() {}
  }

  public static final class id {
    public static int FirstFragment = 0x7f090005;
    public static int SecondFragment = 0x7f090009;
    public static int action_FirstFragment_to_SecondFragment = 0x7f09002d;
    public static int action_SecondFragment_to_FirstFragment = 0x7f09002e;
    public static int nav_graph = 0x7f0900c8;
    public static int overlay_card = 0x7f0900d4;
    public static int overlay_close = 0x7f0900d5;
    public static int overlay_meeting = 0x7f0900d6;
    public static int overlay_name = 0x7f0900d7;
    public static int overlay_note = 0x7f0900d8;
    public static int overlay_status = 0x7f0900d9;
    public static int widget_add_task = 0x7f090152;
    public static int widget_agenda_list = 0x7f090153;
    public static int widget_agenda_row = 0x7f090154;
    public static int widget_agenda_time = 0x7f090155;
    public static int widget_agenda_title = 0x7f090156;
    public static int widget_day_cell = 0x7f090157;
    public static int widget_day_label = 0x7f090158;
    public static int widget_day_mic = 0x7f090159;
    public static int widget_day_next = 0x7f09015a;
    public static int widget_day_pinned = 0x7f09015b;
    public static int widget_day_pinned_preview = 0x7f09015c;
    public static int widget_day_pinned_title = 0x7f09015d;
    public static int widget_day_prev = 0x7f09015e;
    public static int widget_day_root = 0x7f09015f;
    public static int widget_day_row = 0x7f090160;
    public static int widget_day_row_time = 0x7f090161;
    public static int widget_empty = 0x7f090162;
    public static int widget_header_label = 0x7f090163;
    public static int widget_hour_empty_text = 0x7f090164;
    public static int widget_hour_event_text = 0x7f090165;
    public static int widget_hour_events = 0x7f090166;
    public static int widget_hour_list = 0x7f090167;
    public static int widget_hour_row = 0x7f090168;
    public static int widget_hour_time = 0x7f090169;
    public static int widget_mic = 0x7f09016a;
    public static int widget_mode_day = 0x7f09016b;
    public static int widget_mode_month = 0x7f09016c;
    public static int widget_mode_week = 0x7f09016d;
    public static int widget_month_cell1 = 0x7f09016e;
    public static int widget_month_cell2 = 0x7f09016f;
    public static int widget_month_cell3 = 0x7f090170;
    public static int widget_month_cell4 = 0x7f090171;
    public static int widget_month_cell5 = 0x7f090172;
    public static int widget_month_cell6 = 0x7f090173;
    public static int widget_month_cell7 = 0x7f090174;
    public static int widget_month_cnt1 = 0x7f090175;
    public static int widget_month_cnt2 = 0x7f090176;
    public static int widget_month_cnt3 = 0x7f090177;
    public static int widget_month_cnt4 = 0x7f090178;
    public static int widget_month_cnt5 = 0x7f090179;
    public static int widget_month_cnt6 = 0x7f09017a;
    public static int widget_month_cnt7 = 0x7f09017b;
    public static int widget_month_num1 = 0x7f09017c;
    public static int widget_month_num2 = 0x7f09017d;
    public static int widget_month_num3 = 0x7f09017e;
    public static int widget_month_num4 = 0x7f09017f;
    public static int widget_month_num5 = 0x7f090180;
    public static int widget_month_num6 = 0x7f090181;
    public static int widget_month_num7 = 0x7f090182;
    public static int widget_month_row = 0x7f090183;
    public static int widget_notes_add = 0x7f090184;
    public static int widget_notes_count = 0x7f090185;
    public static int widget_notes_empty = 0x7f090186;
    public static int widget_notes_header = 0x7f090187;
    public static int widget_notes_list = 0x7f090188;
    public static int widget_notes_mic = 0x7f090189;
    public static int widget_notes_row = 0x7f09018a;
    public static int widget_notes_row_date = 0x7f09018b;
    public static int widget_notes_row_title = 0x7f09018c;
    public static int widget_root = 0x7f09018d;
    public static int widget_week = 0x7f09018e;
    public static int widget_week_add = 0x7f09018f;
    public static int widget_week_cell1 = 0x7f090190;
    public static int widget_week_cell2 = 0x7f090191;
    public static int widget_week_cell3 = 0x7f090192;
    public static int widget_week_cell4 = 0x7f090193;
    public static int widget_week_cell5 = 0x7f090194;
    public static int widget_week_cell6 = 0x7f090195;
    public static int widget_week_cell7 = 0x7f090196;
    public static int widget_week_day1 = 0x7f090197;
    public static int widget_week_day1_dot = 0x7f090198;
    public static int widget_week_day1_num = 0x7f090199;
    public static int widget_week_day2 = 0x7f09019a;
    public static int widget_week_day2_dot = 0x7f09019b;
    public static int widget_week_day2_num = 0x7f09019c;
    public static int widget_week_day3 = 0x7f09019d;
    public static int widget_week_day3_dot = 0x7f09019e;
    public static int widget_week_day3_num = 0x7f09019f;
    public static int widget_week_day4 = 0x7f0901a0;
    public static int widget_week_day4_dot = 0x7f0901a1;
    public static int widget_week_day4_num = 0x7f0901a2;
    public static int widget_week_day5 = 0x7f0901a3;
    public static int widget_week_day5_dot = 0x7f0901a4;
    public static int widget_week_day5_num = 0x7f0901a5;
    public static int widget_week_day6 = 0x7f0901a6;
    public static int widget_week_day6_dot = 0x7f0901a7;
    public static int widget_week_day6_num = 0x7f0901a8;
    public static int widget_week_day7 = 0x7f0901a9;
    public static int widget_week_day7_dot = 0x7f0901aa;
    public static int widget_week_day7_num = 0x7f0901ab;
    public static int widget_week_daynames = 0x7f0901ac;
    public static int widget_week_event_text = 0x7f0901ad;
    public static int widget_week_h1 = 0x7f0901ae;
    public static int widget_week_h2 = 0x7f0901af;
    public static int widget_week_h3 = 0x7f0901b0;
    public static int widget_week_h4 = 0x7f0901b1;
    public static int widget_week_h5 = 0x7f0901b2;
    public static int widget_week_h6 = 0x7f0901b3;
    public static int widget_week_h7 = 0x7f0901b4;
    public static int widget_week_list = 0x7f0901b5;
    public static int widget_week_mic = 0x7f0901b6;
    public static int widget_week_next = 0x7f0901b7;
    public static int widget_week_prev = 0x7f0901b8;
    public static int widget_week_root = 0x7f0901b9;
    public static int widget_week_row = 0x7f0901ba;
    public static int widget_week_row_time = 0x7f0901bb;
    public static int widget_week_sub = 0x7f0901bc;
    public static int widget_week_title = 0x7f0901bd;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001d;
    public static int overlay_caller = 0x7f0c0059;
    public static int widget_agenda_row = 0x7f0c006b;
    public static int widget_calendar = 0x7f0c006c;
    public static int widget_calendar_day = 0x7f0c006d;
    public static int widget_calendar_day_hour = 0x7f0c006e;
    public static int widget_hour_empty_block = 0x7f0c006f;
    public static int widget_hour_event_block = 0x7f0c0070;
    public static int widget_notes = 0x7f0c0071;
    public static int widget_notes_row = 0x7f0c0072;
    public static int widget_week = 0x7f0c0073;
    public static int widget_week_day_row = 0x7f0c0074;
    public static int widget_week_event = 0x7f0c0075;
    public static int widget_week_hour_row = 0x7f0c0076;
    public static int widget_week_month_row = 0x7f0c0077;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_background = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_round = 0x7f0d0003;

    private mipmap() {}
  }

  public static final class navigation {
    public static int nav_graph = 0x7f0e0000;

    private navigation() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001f;
    public static int custom_url_scheme = 0x7f110042;
    public static int default_web_client_id = 0x7f110044;
    public static int gcm_defaultSenderId = 0x7f110055;
    public static int google_api_key = 0x7f110057;
    public static int google_app_id = 0x7f110058;
    public static int google_crash_reporting_api_key = 0x7f110059;
    public static int google_storage_bucket = 0x7f11005a;
    public static int package_name = 0x7f110086;
    public static int project_id = 0x7f11008d;
    public static int title_activity_main = 0x7f110092;
    public static int widget_day_description = 0x7f110093;
    public static int widget_day_label = 0x7f110094;
    public static int widget_mini_description = 0x7f110095;
    public static int widget_mini_label = 0x7f110096;
    public static int widget_notes_description = 0x7f110097;
    public static int widget_notes_label = 0x7f110098;
    public static int widget_week_description = 0x7f110099;
    public static int widget_week_label = 0x7f11009a;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f120007;
    public static int AppTheme_NoActionBar = 0x7f120009;
    public static int AppTheme_NoActionBarLaunch = 0x7f12000a;
    public static int WidgetRow = 0x7f1202b3;
    public static int WidgetRowTime = 0x7f1202b4;
    public static int WidgetRowTitle = 0x7f1202b5;
    public static int WidgetWeekDay = 0x7f1202b6;
    public static int WidgetWeekDayDot = 0x7f1202b7;
    public static int WidgetWeekDayLabel = 0x7f1202b8;
    public static int WidgetWeekDayNum = 0x7f1202b9;

    private style() {}
  }

  public static final class xml {
    public static int calendar_day_widget_info = 0x7f140000;
    public static int calendar_week_widget_info = 0x7f140001;
    public static int calendar_widget_info = 0x7f140002;
    public static int config = 0x7f140003;
    public static int file_paths = 0x7f140004;
    public static int notes_widget_info = 0x7f140006;

    private xml() {}
  }
}
