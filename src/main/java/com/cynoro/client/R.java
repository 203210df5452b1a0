package com.cynoro.client;

/**
 * Static resource ids for the resources referenced from code.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_cynoro = 0x7f08007c;
        private drawable() {}
    }

    public static final class xml {
        public static int cynoro_widget_info = 0x7f100000;
        public static int attachment_paths = 0x7f100001;
        private xml() {}
    }

    public static final class string {
        public static int widget_description = 0x7f0d0086;
        private string() {}
    }
}
