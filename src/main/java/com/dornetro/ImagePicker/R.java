package com.dornetro.ImagePicker;

public final class R {
    private R() {}

    public static final class style {
        public static int MyTranslucentTheme = 2131689634;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }
}
