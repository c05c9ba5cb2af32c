package se.galvolin.quizduel2.resources;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static final int GAME_DRAW_TEXT=0x7f0c0000;
        public static final int GAME_FINISHED_TITLE=0x7f0c0001;
        public static final int GAME_LOSS_TEXT=0x7f0c0002;
        public static final int GAME_OPPONENT_GAVE_UP=0x7f0c0003;
        public static final int GAME_WIN_TEXT=0x7f0c0004;
        public static final int GAME_YOU_GAVE_UP=0x7f0c0005;
        public static final int NEW_MESSAGE_PUSH_TITLE=0x7f0c0006;
        public static final int NOTIFICATION_ACCEPT_FRIEND=0x7f0c0007;
        public static final int NOTIFICATION_CHAT_MESSAGE=0x7f0c0008;
        public static final int NOTIFICATION_EVENT_MULTIPLAYER_ENGINE_EVENT_ENDED=0x7f0c0009;
        public static final int NOTIFICATION_FRIEND_REQUEST=0x7f0c000a;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_ABOUT_TO_TIMEOUT=0x7f0c000b;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_DECLINED_INVITE=0x7f0c000c;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_FINISHED=0x7f0c000d;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_OPPONENT_RESIGNED=0x7f0c000e;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_RECEIVED_INVITE=0x7f0c000f;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_UNLOCKED_NEXT_ROUND=0x7f0c0010;
        public static final int NOTIFICATION_ROUND_BASED_ENGINE_YOU_TIMED_OUT=0x7f0c0011;
        public static final int OPPONENT_TIMED_OUT=0x7f0c0012;
        public static final int PUSH_QUIZ_INVITE=0x7f0c0013;
        public static final int REMIND_DAY_MESS=0x7f0c0014;
        public static final int REMIND_DAY_MESS_SPECIFIC=0x7f0c0015;
        public static final int REMIND_HOUR_MESS=0x7f0c0016;
        public static final int REMIND_HOUR_MESS_SPECIFIC=0x7f0c0017;
        public static final int ROUND_FINISHED_TEXT=0x7f0c0018;
        public static final int YOU_TIMED_OUT=0x7f0c0019;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_icon=0x7f0600bb;
    }

    public static final class style {
        private style() {}

        public static final int LiveVideoTheme=0x7f0d00a6;
    }
}
