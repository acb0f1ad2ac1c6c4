package androidx.cardview;

public final class R {
	private R() {}

	public static final class attr {
		private attr() {}

		public static int cardBackgroundColor = 0x7f040085;
		public static int cardCornerRadius = 0x7f040086;
		public static int cardElevation = 0x7f040087;
		public static int cardMaxElevation = 0x7f040089;
		public static int cardPreventCornerOverlap = 0x7f04008a;
		public static int cardUseCompatPadding = 0x7f04008b;
		public static int cardViewStyle = 0x7f04008c;
		public static int contentPadding = 0x7f0400fb;
		public static int contentPaddingBottom = 0x7f0400fc;
		public static int contentPaddingLeft = 0x7f0400fe;
		public static int contentPaddingRight = 0x7f0400ff;
		public static int contentPaddingTop = 0x7f040101;
	}

	public static final class color {
		private color() {}

		public static int cardview_dark_background = 0x7f06003c;
		public static int cardview_light_background = 0x7f06003d;
		public static int cardview_shadow_end_color = 0x7f06003e;
		public static int cardview_shadow_start_color = 0x7f06003f;
	}

	public static final class dimen {
		private dimen() {}

		public static int cardview_compat_inset_shadow = 0x7f07005f;
		public static int cardview_default_elevation = 0x7f070060;
		public static int cardview_default_radius = 0x7f070061;
	}

	public static final class style {
		private style() {}

		public static int Base_CardView = 0x7f12000e;
		public static int CardView = 0x7f1200ea;
		public static int CardView_Dark = 0x7f1200eb;
		public static int CardView_Light = 0x7f1200ec;
	}

	public static final class styleable {
		private styleable() {}

		public static int[] CardView = {
				0x0101013f, 0x01010140, 0x7f040085, 0x7f040086,
				0x7f040087, 0x7f040089, 0x7f04008a, 0x7f04008b,
				0x7f0400fb, 0x7f0400fc, 0x7f0400fe, 0x7f0400ff,
				0x7f040101
		};
		public static int CardView_android_minHeight = 1;
		public static int CardView_android_minWidth = 0;
		public static int CardView_cardBackgroundColor = 2;
		public static int CardView_cardCornerRadius = 3;
		public static int CardView_cardElevation = 4;
		public static int CardView_cardMaxElevation = 5;
		public static int CardView_cardPreventCornerOverlap = 6;
		public static int CardView_cardUseCompatPadding = 7;
		public static int CardView_contentPadding = 8;
		public static int CardView_contentPaddingBottom = 9;
		public static int CardView_contentPaddingLeft = 10;
		public static int CardView_contentPaddingRight = 11;
		public static int CardView_contentPaddingTop = 12;
	}
}
