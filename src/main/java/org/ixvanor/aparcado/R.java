package org.ixvanor.aparcado;

/** Application resource IDs. */
public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f040015;
        public static int ic_pin = 0x7f040016;

        private drawable() {}
    }

    public static final class color {
        public static int azul = 0x7f020000;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }
}
