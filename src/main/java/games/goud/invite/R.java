package games.goud.invite;

public final class R {
    private R() {
    }

    public static final class color {
        public static int goud_push = 2131099711;

        private color() {
        }
    }

    public static final class drawable {
        public static int goud_push = 2131230839;

        private drawable() {
        }
    }

    public static final class string {
        public static int circle_message = 2131689509;
        public static int friend_message = 2131689543;
        public static int invite_gift = 2131689550;
        public static int support_answer = 2131689554;

        private string() {
        }
    }
}
