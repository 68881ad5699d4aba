package day.meetings.widgets;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int widget_preview_ink = 0x7f0603f1;
        public static int widget_preview_surface = 0x7f0603f2;
    }

    public static final class drawable {
        private drawable() {}

        public static int meetings_symbol = 0x7f080109;
        public static int meetings_wordmark = 0x7f08010a;
        public static int provider_google = 0x7f080141;
        public static int provider_goto = 0x7f080142;
        public static int provider_icloud = 0x7f080143;
        public static int provider_jitsi = 0x7f080144;
        public static int provider_meet = 0x7f080145;
        public static int provider_microsoft = 0x7f080146;
        public static int provider_teams = 0x7f080147;
        public static int provider_webex = 0x7f080148;
        public static int provider_zoom = 0x7f080149;
        public static int widget_preview_background = 0x7f080152;
    }

    public static final class id {
        private id() {}

        public static int widget_content = 0x7f0904b0;
    }

    public static final class layout {
        private layout() {}

        public static int agenda_widget_preview = 0x7f0c001c;
        public static int day_widget_preview = 0x7f0c0144;
        public static int tasks_widget_preview = 0x7f0c0503;
        public static int widget_direction_container = 0x7f0c0504;
    }

    public static final class string {
        private string() {}

        public static int agenda_widget_description = 0x7f11001d;
        public static int agenda_widget_name = 0x7f11001e;
        public static int day_widget_description = 0x7f110073;
        public static int tasks_widget_description = 0x7f110174;
        public static int tasks_widget_name = 0x7f110175;
    }

    public static final class xml {
        private xml() {}

        public static int agenda_widget_info = 0x7f140000;
        public static int day_widget_info = 0x7f140002;
        public static int tasks_widget_info = 0x7f14000e;
    }
}
