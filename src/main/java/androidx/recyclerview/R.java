package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130903075;
        public static int fastScrollHorizontalThumbDrawable = 2130903076;
        public static int fastScrollHorizontalTrackDrawable = 2130903077;
        public static int fastScrollVerticalThumbDrawable = 2130903078;
        public static int fastScrollVerticalTrackDrawable = 2130903079;
        public static int layoutManager = 2130903095;
        public static int recyclerViewStyle = 2130903101;
        public static int reverseLayout = 2130903104;
        public static int spanCount = 2130903121;
        public static int stackFromEnd = 2130903122;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131034154;
        public static int fastscroll_margin = 2131034155;
        public static int fastscroll_minimum_range = 2131034156;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131034157;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131034158;
        public static int item_touch_helper_swipe_escape_velocity = 2131034159;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131230915;

        private id() {
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903075, 2130903076, 2130903077, 2130903078, 2130903079, 2130903095, 2130903104, 2130903121, 2130903122};

        private styleable() {
        }
    }
}
