package com.evtatro.keyboardplugin;

public final class R {
    private R() {
    }

    public static final class drawable {

        public static int ic_send_commnet = 2131165335;

        private drawable() {
        }
    }
}
