package bg.pelranex.speedometer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int pelranex_logo = 2130771968;
        public static int car_gray = 2130771969;
        public static int car_pink = 2130771970;
        public static int gps_gray = 2130771971;
        public static int gps_green = 2130771972;
        public static int ic_speedometer = 2130771973;
    }
}
