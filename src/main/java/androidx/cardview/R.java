package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int cardBackgroundColor = 0x7f030061;
        public static int cardCornerRadius = 0x7f030062;
        public static int cardElevation = 0x7f030063;
        public static int cardMaxElevation = 0x7f030064;
        public static int cardPreventCornerOverlap = 0x7f030065;
        public static int cardUseCompatPadding = 0x7f030066;
        public static int cardViewStyle = 0x7f030067;
        public static int contentPadding = 0x7f03009f;
        public static int contentPaddingBottom = 0x7f0300a0;
        public static int contentPaddingLeft = 0x7f0300a1;
        public static int contentPaddingRight = 0x7f0300a2;
        public static int contentPaddingTop = 0x7f0300a3;

        private attr() {
        }
    }

    public static final class color {
        public static int cardview_dark_background = 0x7f050029;
        public static int cardview_light_background = 0x7f05002a;
        public static int cardview_shadow_end_color = 0x7f05002b;
        public static int cardview_shadow_start_color = 0x7f05002c;

        private color() {
        }
    }

    public static final class dimen {
        public static int cardview_compat_inset_shadow = 0x7f060053;
        public static int cardview_default_elevation = 0x7f060054;
        public static int cardview_default_radius = 0x7f060055;

        private dimen() {
        }
    }

    public static final class style {
        public static int Base_CardView = 0x7f11000c;
        public static int CardView = 0x7f1100af;
        public static int CardView_Dark = 0x7f1100b0;
        public static int CardView_Light = 0x7f1100b1;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CardView = new int[]{0x0101013f, 0x01010140, 0x7f030061, 0x7f030062, 0x7f030063, 0x7f030064, 0x7f030065, 0x7f030066, 0x7f03009f, 0x7f0300a0, 0x7f0300a1, 0x7f0300a2, 0x7f0300a3};
        public static int CardView_android_minHeight = 0x00000001;
        public static int CardView_android_minWidth = 0x00000000;
        public static int CardView_cardBackgroundColor = 0x00000002;
        public static int CardView_cardCornerRadius = 0x00000003;
        public static int CardView_cardElevation = 0x00000004;
        public static int CardView_cardMaxElevation = 0x00000005;
        public static int CardView_cardPreventCornerOverlap = 0x00000006;
        public static int CardView_cardUseCompatPadding = 0x00000007;
        public static int CardView_contentPadding = 0x00000008;
        public static int CardView_contentPaddingBottom = 0x00000009;
        public static int CardView_contentPaddingLeft = 0x0000000a;
        public static int CardView_contentPaddingRight = 0x0000000b;
        public static int CardView_contentPaddingTop = 0x0000000c;

        private styleable() {
        }
    }
}
