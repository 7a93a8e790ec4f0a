package bg.pelranex.speedometer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int pelranex_logo = 2130837504;
        public static int car_gray = 2130837505;
        public static int car_pink = 2130837506;
        public static int gps_gray = 2130837507;
        public static int gps_green = 2130837508;
        public static int ic_speedometer = 2130837509;
    }
}
