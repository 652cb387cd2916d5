package com.obvaza.webcontainer;

/**
 * A class referencing application's resources assigned at compile time. The
 * Android build tools automatically generate the class and maintain it whenever
 * the app is built. Do not modify this file manually.
 */
public final class R {
	private R() {
	}

	/**
	 * Color resources.
	 */
	public static final class color {
		public static int black = 2131034145;
		public static int white = 2131034886;

		private color() {
		}
	}

	/**
	 * Drawable resources.
	 */
	public static final class drawable {
		public static int ic_launcher_background = 2131165329;
		public static int ic_launcher_foreground = 2131165330;

		private drawable() {
		}
	}

	/**
	 * Identifier resources.
	 */
	public static final class id {
		public static int webview_root = 2131231211;

		private id() {
		}
	}

	/**
	 * Layout resources.
	 */
	public static final class layout {
		public static int activity_main = 2131427356;

		private layout() {
		}
	}

	/**
	 * Mipmap resources.
	 */
	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_foreground = 2131558401;
		public static int ic_launcher_round = 2131558402;

		private mipmap() {
		}
	}

	/**
	 * String resources.
	 */
	public static final class string {
		public static int app_name = 2131689500;

		private string() {
		}
	}

	/**
	 * Style resources.
	 */
	public static final class style {
		public static int Base_Theme_MyApplication = 2131755128;
		public static int Theme_MyApplication = 2131755637;

		private style() {
		}
	}

	/**
	 * XML resources.
	 */
	public static final class xml {
		public static int backup_rules = 2131886080;
		public static int data_extraction_rules = 2131886081;
		public static int file_paths = 2131886082;

		private xml() {
		}
	}
}
