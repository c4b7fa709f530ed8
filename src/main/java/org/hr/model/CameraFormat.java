/*
 * Pairs each capture format with a numeric id and a file extension.
 */
package org.hr.model;

public enum CameraFormat {
    JPEG_PHOTO(1, "jpg"), MPEG4_VIDEO(2, "mp4");
    
    public final int id;
    public final String extension;
    
	private CameraFormat(int id, String extension) {
		this.id = id;
		this.extension = extension;
	}
	
	/**
	 * Linear scan over both constants, so any id other than 1 or 2 gives null.
	 */
	public static CameraFormat getById(int id) {
		for (CameraFormat format : CameraFormat.values()) {
			if (format.id == id)
				return format;
		}
		return null;
	}
}
