package ru.jalrerex.barsterminal;

public final class R {
    public static final class anim {
        public static final int slide_in_bottom=0x7f040000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060002;
        public static final int activity_vertical_margin=0x7f060000;
        public static final int terminal_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int bars=0x7f020000;
        public static final int button_down=0x7f020001;
        public static final int button_enter=0x7f020002;
        public static final int button_esc=0x7f020003;
        public static final int button_left=0x7f020004;
        public static final int button_plot=0x7f020005;
        public static final int button_right=0x7f020006;
        public static final int button_up=0x7f020007;
        public static final int down=0x7f020008;
        public static final int down_pressed=0x7f020009;
        public static final int enter=0x7f02000a;
        public static final int enter_pressed=0x7f02000b;
        public static final int esc=0x7f02000c;
        public static final int esc_pressed=0x7f02000d;
        public static final int group_indicator=0x7f02000e;
        public static final int group_indicator_expanded=0x7f02000f;
        public static final int group_indicator_selector=0x7f020010;
        public static final int ic_launcher=0x7f020011;
        public static final int left=0x7f020012;
        public static final int left_pressed=0x7f020013;
        public static final int plot=0x7f020014;
        public static final int plot_pressed=0x7f020015;
        public static final int right=0x7f020016;
        public static final int right_pressed=0x7f020017;
        public static final int sym_keyboard_delete=0x7f020018;
        public static final int sym_keyboard_feedback_return=0x7f020019;
        public static final int up=0x7f02001a;
        public static final int up_pressed=0x7f02001b;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f0b0005;
        public static final int bot=0x7f0b0007;
        public static final int btnDown=0x7f0b0020;
        public static final int btnEnter=0x7f0b001e;
        public static final int btnEsc=0x7f0b0014;
        public static final int btnLeft=0x7f0b0016;
        public static final int btnPlot=0x7f0b0021;
        public static final int btnRight=0x7f0b0015;
        public static final int btnScan=0x7f0b0004;
        public static final int btnUp=0x7f0b001f;
        public static final int cancel=0x7f0b0010;
        public static final int expandableListView1=0x7f0b0000;
        public static final int frags=0x7f0b0006;
        public static final int keyboard_view=0x7f0b000b;
        public static final int left_buttons_frag=0x7f0b0008;
        public static final int linearBottom=0x7f0b0001;
        public static final int linearTop=0x7f0b0002;
        public static final int menu_connect=0x7f0b0024;
        public static final int menu_exit=0x7f0b0027;
        public static final int menu_num_keyboard=0x7f0b0025;
        public static final int menu_xmodex=0x7f0b0026;
        public static final int paddingLayout=0x7f0b0017;
        public static final int pairedList=0x7f0b0013;
        public static final int plot=0x7f0b001d;
        public static final int plot_button=0x7f0b001c;
        public static final int plots_buttons=0x7f0b000c;
        public static final int plots_list=0x7f0b000d;
        public static final int progressBar=0x7f0b000e;
        public static final int progressText=0x7f0b000f;
        public static final int right_buttons_frag=0x7f0b000a;
        public static final int sendProgress=0x7f0b0022;
        public static final int state=0x7f0b0019;
        public static final int stateImage=0x7f0b001a;
        public static final int stateLayout=0x7f0b0018;
        public static final int teminalText=0x7f0b0023;
        public static final int terminal_frag=0x7f0b0009;
        public static final int text1=0x7f0b0011;
        public static final int text_intro=0x7f0b0003;
        public static final int titleManager=0x7f0b0012;
        public static final int version=0x7f0b001b;
    }
    public static final class integer {
        public static final int terminal_cols=0x7f070001;
        public static final int terminal_rows=0x7f070000;
    }
    public static final class layout {
        public static final int activity_connection=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_plots=0x7f030002;
        public static final int activity_xmodem=0x7f030003;
        public static final int child_item=0x7f030004;
        public static final int file_manager=0x7f030005;
        public static final int filemanager_row=0x7f030006;
        public static final int footer=0x7f030007;
        public static final int group_item=0x7f030008;
        public static final int left_buttons=0x7f030009;
        public static final int plot_button_item=0x7f03000a;
        public static final int plot_item=0x7f03000b;
        public static final int right_buttons=0x7f03000c;
        public static final int terminal=0x7f03000d;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int bs=0x7f080023;
        public static final int bt_devices=0x7f080011;
        public static final int bt_devices_name=0x7f080004;
        public static final int bt_not_supported=0x7f080008;
        public static final int cancel=0x7f080001;
        public static final int cannot_connect=0x7f080016;
        public static final int cannot_open_file=0x7f080017;
        public static final int choose_file=0x7f080024;
        public static final int connect=0x7f080018;
        public static final int connection_title=0x7f08002d;
        public static final int connot_open_files=0x7f080003;
        public static final int disconnect=0x7f08001a;
        public static final int discovered_devices=0x7f080012;
        public static final int down=0x7f08001b;
        public static final int enter=0x7f080020;
        public static final int err_can_not_read_file=0x7f08002f;
        public static final int err_can_not_reconnect=0x7f080026;
        public static final int err_connection_lost_tring_rc=0x7f080027;
        public static final int err_fs=0x7f080030;
        public static final int err_no_access_to_storage=0x7f08002e;
        public static final int err_no_connection=0x7f080025;
        public static final int err_transfer_failed=0x7f080031;
        public static final int esc=0x7f080021;
        public static final int filemanager_label=0x7f080007;
        public static final int keyboard=0x7f08001e;
        public static final int left=0x7f08001d;
        public static final int menu_connect=0x7f080028;
        public static final int menu_exit=0x7f08002c;
        public static final int menu_keyboard=0x7f08002a;
        public static final int menu_num_keyboard=0x7f08002b;
        public static final int menu_xmodex=0x7f080029;
        public static final int not_connected=0x7f080019;
        public static final int null_progress=0x7f080002;
        public static final int paired_devices=0x7f080010;
        public static final int plots_title=0x7f080006;
        public static final int progress_completed=0x7f08000f;
        public static final int progress_in_work=0x7f08000e;
        public static final int progress_initial=0x7f08000b;
        public static final int progress_started=0x7f08000d;
        public static final int right=0x7f08001f;
        public static final int scan=0x7f080013;
        public static final int scanning=0x7f080014;
        public static final int start_text=0x7f080009;
        public static final int state=0x7f08000c;
        public static final int tab=0x7f080022;
        public static final int up=0x7f08001c;
        public static final int version=0x7f08000a;
        public static final int xmodem_loading=0x7f080015;
        public static final int xmodem_title=0x7f080005;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
    public static final class xml {
        public static final int keyboard=0x7f050000;
    }
}
