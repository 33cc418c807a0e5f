package com.dm.zbar.android.scanner;

public final class R {
	public static final class string {
		public static final int camera_unavailable = 0x7f0c0019;
		public static final int app_name = 0x7f0c0011;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f020198;
	}
	public static final class color {
		public static final int viewfinder_laser = 0x7f080016;
		public static final int viewfinder_mask = 0x7f080017;
	}
}
