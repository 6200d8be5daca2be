package ralrebex.com.common;

public final class R {

	public static final class string {
		public static final int app_name=0x7f080074;
	}

	public static final class raw {
		public static final int beep=0x7f070000;
		public static final int beepbeep=0x7f070001;
		public static final int droid=0x7f070002;
		public static final int neo=0x7f070004;
		public static final int robot=0x7f070005;
	}

}
