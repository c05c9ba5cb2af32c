package se.galvolin.quizduel2.resources;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int LiveVideoTheme = 2131624104;

        private style() {
        }
    }

    public static final class drawable {
        public static final int notification_icon = 2131099901;

        private drawable() {
        }
    }

    public static final class string {
        public static final int GAME_DRAW_TEXT = 2131558400;
        public static final int GAME_FINISHED_TITLE = 2131558401;
        public static final int GAME_LOSS_TEXT = 2131558402;
        public static final int GAME_OPPONENT_GAVE_UP = 2131558403;
        public static final int GAME_WIN_TEXT = 2131558404;
        public static final int GAME_YOU_GAVE_UP = 2131558405;
        public static final int NEW_MESSAGE_PUSH_TITLE = 2131558406;
        public static final int NOTIFICATION_ACCEPT_FRIEND = 2131558407;
        public static final int NOTIFICATION_CHAT_MESSAGE = 2131558408;
        public static final int NOTIFICATION_EVENT_MULTIPLAYER_ENGINE_EVENT_ENDED = 2131558409;
        public static final int NOTIFICATION_FRIEND_REQUEST = 2131558410;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_ABOUT_TO_TIMEOUT = 2131558411;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_DECLINED_INVITE = 2131558412;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_FINISHED = 2131558413;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_OPPONENT_RESIGNED = 2131558414;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_RECEIVED_INVITE = 2131558415;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_UNLOCKED_NEXT_ROUND = 2131558416;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_YOU_TIMED_OUT = 2131558417;
        public static final int OPPONENT_TIMED_OUT = 2131558418;
        public static final int PUSH_QUIZ_INVITE = 2131558419;
        public static final int REMIND_DAY_MESS = 2131558420;
        public static final int REMIND_DAY_MESS_SPECIFIC = 2131558421;
        public static final int REMIND_HOUR_MESS = 2131558422;
        public static final int REMIND_HOUR_MESS_SPECIFIC = 2131558423;
        public static final int ROUND_FINISHED_TEXT = 2131558424;
        public static final int YOU_TIMED_OUT = 2131558425;
        public static final int a_user_installed_with_your_shared_link = 2131558426;

        private string() {
        }
    }
}
