package org.hr.verc;

public class Constants {
	public static final boolean DEBUG = false;

	/**
	 * This stays false unless DEBUG is also true, since both must be true.
	 */
	public static final boolean RANDOM_UPLOAD_FAIL = DEBUG&&false;

	public static final String TAG = "DAMAGEIDAPP";

	/*
	 * bucket name to use
	 */
	public final static String bucket = "damagecase";

	public static final String serviceUrl = "https://app.vendor.example/";

	public final static String website8bytesalt = "SALTSALT";

	/**
	 * Values stored under "beforeAfter". ContextImp returns "-1" when nothing is stored yet.
	 */
	public final static String BEFORE = "0";

	public final static String AFTER = "1";

	/**
	 * Min number of Photos before allowing check in
	 */
	public final static int photosMin = 1;

	/**
	 * Age (hours) of a marked case before it may be check in.
	 */
	public final static int markedCaseIntervalHours = 1;

	protected static final String UTF8 = "utf-8";

	public final static String folderName = "1.5/";

	public final static String oldFolderName = "/damageid/1.4.9";

	public final static String ocrAssetsFolderName = "ocr";

	public final static String DEVELOPER_MODE_PREFKEY = "developerMode";

	/**
	 * number of cases to upload at one time
	 */
	public final static int caseUploadCount = 50;
}
