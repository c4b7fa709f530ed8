/*
 * Defines 47 photo positions: seven fixed views followed by forty numbered extra slots, each with
 * a photoId, label, widget names and overlay drawables. Declaration order sets page order, so
 * ordinal is the page index in the full version, while photoId is stored separately. The two
 * differ for the first seven entries and match from OTHER1 on. Version 5 drops the two entries
 * whose flag is false, leaving 45 pages, and getValues, count and getPageForPhotoId all apply that
 * same filter.
 */
package org.hr.model;

import com.hr.damageid.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists all generic photo positions and other photos
 * 
 */
public enum PhotoPositions {
	
	/**
	 * Columns are photoId, limited-version flag, label, widget, limited widget, then maskLimited
	 * before mask. DASHBOARD comes first, so page 0 holds photoId 6.
	 */
	DASHBOARD(			6, 	true,  "Dashboard",        		    "thumb_dashboard",    	  "thumb_dashboard", 		     0,  										0),
	/**
	 * FRONT and REAR have the flag false, so getValues(5) omits them; they have no limited widget
	 * and a 0 limited mask.
	 */
	FRONT(     			0, 	false, "Front",           			    "thumb_driver_frontal",   	  null, 					 		 0, 										R.drawable.mask_driver_frontal),
	PASS_FRONT(			1, 	true,  "Pass - Front",              	"thumb_pass_front",      	  "thumb_pass_front_five",       R.drawable.mask_pass_front_five, 			R.drawable.mask_pass_front),
	PASS_REAR(	 		2, 	true,  "Pass - Rear",               	"thumb_pass_rear",       	  "thumb_pass_rear_five",        R.drawable.mask_pass_rear_five, 			R.drawable.mask_pass_rear),
	REAR(     			3, 	false, "Rear",                		    "thumb_rear",           	  null, 							 0, 										R.drawable.mask_rear),
	DRIVER_REAR(		4, 	true,  "Driver - Rear",            		"thumb_driver_rear",     	  "thumb_driver_rear_five",      R.drawable.mask_driver_rear_five, 			R.drawable.mask_driver_rear),
	DRIVER_FRONT(		5, 	true,  "Driver - Front",           		"thumb_driver_front",    	  "thumb_driver_front_five",     R.drawable.mask_driver_front_five, 			R.drawable.mask_driver_front),
	
	/**
	 * Extra slots take photoIds 7 to 46, equal to their ordinals, and carry null widgets and 0 for
	 * both masks.
	 */
	OTHER1(				7, 	true,  "Other 1",                  		null,  					  null, 						             0,  										0),
	OTHER2(				8,	true,  "Other 2",	 				   	null,  					  null, 						             0,  										0),
	OTHER3(				9,  true,  "Other 3",					 	null,  					  null, 					    		 0,  										0),
	OTHER4(				10, true,  "Other 4",				 	   	null,  					  null, 						             0,  										0),
	OTHER5(				11, true,  "Other 5",				       	null,  					  null, 						             0,  										0),	
	OTHER6(				12, true,  "Other 6",					 	null,  					  null, 						             0,  										0),
	OTHER7(				13, true,  "Other 7",					  	null,  					  null, 						             0,  										0),
	OTHER8(				14, true,  "Other 8",				        null,  					  null, 						             0,  										0),
	OTHER9(				15, true,  "Other 9",				        null,  					  null, 						             0,  										0),
	OTHER10(			16, true,  "Other 10",					    null,  					  null, 						             0,  										0),
	OTHER11(			17, true,  "Other 11",				        null,  					  null, 						             0,  										0),
	OTHER12(			18, true,  "Other 12",				  		null,  					  null, 						             0,  										0),
	OTHER13(			19, true,  "Other 13",				  		null,  					  null, 					    		     0,  										0),
	OTHER14(			20, true,  "Other 14",				  	   	null,  					  null, 					    		     0,  										0),
	OTHER15(			21, true,  "Other 15",				        null,  					  null, 							     0,  										0),
	OTHER16(			22, true,  "Other 16",				        null,  					  null, 							     0,  										0),
	OTHER17(			23, true,  "Other 17",				        null,  					  null, 					    		     0,  										0),
	OTHER18(			24, true,  "Other 18",				  	    null,  					  null, 					 			 0,  										0),
	OTHER19(			25, true,  "Other 19",				 	    null,  					  null, 							    	 0,									        0),
	OTHER20(			26, true,  "Other 20",				     	null,  					  null, 							 	 0,  										0),
	OTHER21(			27, true,  "Other 21",					 	null,  					  null, 							     0,  										0),
	OTHER22(			28, true,  "Other 22",					 	null,  					  null, 							     0,  										0),
	OTHER23(			29, true,  "Other 23",					    null,  					  null, 						         0,  										0),
	OTHER24(			30, true,  "Other 24",				        null,  					  null, 							     0,  										0),
	OTHER25(			31, true,  "Other 25",					    null,  					  null, 						         0,  										0),
	OTHER26(			32, true,  "Other 26",					    null,  					  null, 						         0, 	 										0),
	OTHER27(			33,	true,  "Other 27",					  	null,  					  null, 							     0, 	 									    0),
	OTHER28(			34, true,  "Other 28",					    null,  					  null, 							     0, 	 									    0),
	OTHER29(			35,	true,  "Other 29",			      		null,  					  null, 						         0, 	 									    0),
	OTHER30(			36, true,  "Other 30",						null,  					  null 								 , 0, 	 									    0),
	OTHER31(			37,	true,  "Other 31",						null,  					  null 								 , 0, 	 									    0),
	OTHER32(			38,	true,  "Other 32",						null,  					  null 								 , 0, 	 									    0),
	OTHER33(			39,	true,  "Other 33",						null,  					  null 								 , 0, 	 									    0),
	OTHER34(			40,	true,  "Other 34",						null,  					  null 								 , 0, 	 									    0),
	OTHER35(			41,	true,  "Other 35",						null,  					  null 								 , 0, 	 									    0),
	OTHER36(			42,	true,  "Other 36",						null,  					  null 								 , 0, 	 									    0),
	OTHER37(			43,	true,  "Other 37",						null,  					  null 								 , 0, 	 									    0),
	OTHER38(			44,	true,  "Other 38",						null,  					  null 								 , 0, 	 									    0),
	OTHER39(			45,	true,  "Other 39",						null,  					  null 								 , 0, 	 									    0),
	OTHER40(			46,	true,  "Other 40",						null,  					  null 								 , 0, 	 									    0);
	
	/**
	 * Only 5 is compared anywhere in this enum; every other value, 7 included, is treated as full.
	 */
	public static final int PHOTO_VERSION_LIMITED = 5, PHOTO_VERSION_FULL = 7;
	
	public final int photoId;
	public final String shortName;
	/**
	 * True for every entry except FRONT and REAR. It decides membership in the limited list only;
	 * the full list takes every entry.
	 */
	private final boolean photoVersionFull;
	public final String widget;
	/** Widget for limited version clients **/
	public final String pathLimited;
	/** drawable reference to the mask aka overlay for cameraview **/
	public final int mask;
	/** drawable reference to the mask aka overlay for cameraview on limited **/
	public final int maskLimited;
	/**
	 * Counts OTHER1 to OTHER40 by ordinal: 46 - 7 + 1 = 40. Enum constants are created before this
	 * static field, so both getters already return real entries.
	 */
	public final static int MAX_OTHER_PHOTOS = PhotoPositions.getLastOther().ordinal() - PhotoPositions.getFirstOther().ordinal() + 1;

	/**
	 * 7 fixed positions in full and 5 in limited give 47 and 45. These must stay declared after
	 * MAX_OTHER_PHOTOS, or they would read it as 0 during static initialization.
	 */
	private final static int sizeFull = MAX_OTHER_PHOTOS + 7;
	private final static int sizeLimited = MAX_OTHER_PHOTOS + 5;

	/**
	 * The sixth argument goes to maskLimited and the seventh to mask, so table columns must follow
	 * this order, not the field order.
	 */
	PhotoPositions(int photoId, boolean photoVersionFull, String shortName, String widget, String pathLimited, int maskLimited, int mask) {
		this.photoId = photoId;
		this.shortName = shortName;
		this.photoVersionFull = photoVersionFull;
		this.widget = widget;
		this.pathLimited = pathLimited;
		this.mask = mask;
		this.maskLimited = maskLimited;
	}
	
	/**
	 * Gives 45 for version 5 and 47 for any other value, matching the length getValues returns.
	 */
	public static int count(int photoVersion) {
		if (photoVersion == PHOTO_VERSION_LIMITED)
			return sizeLimited;
		else
			return sizeFull;
	}
	
	/**
	 * Default page length and order poses differently depending on what photo version the user has access to
	 * 
	 * @param photoVersion PHOTO_VERSION_LIMITED for limited, anything else for full
	 */
	public static PhotoPositions[] getValues(int photoVersion) {
		// Keeps declaration order, so an array index is a page. For version 5, later pages shift
		// left when FRONT and REAR are skipped; for example, PASS_FRONT moves from 2 to 1. Each
		// call builds a new array.
		ArrayList<PhotoPositions> list = new ArrayList<>();
		for (PhotoPositions pos : PhotoPositions.values()) {
			if (photoVersion != PHOTO_VERSION_LIMITED || pos.photoVersionFull)
				list.add(pos);
		}
		return list.toArray(new PhotoPositions[list.size()]);
	}

	/**
	 * Searches only that version's list, so photoId 0 or 3 gives null for version 5.
	 */
	private static PhotoPositions getForPhotoId(int photoVersion, int photoId) {
		for (PhotoPositions pos : PhotoPositions.getValues(photoVersion)) {
			if (pos.photoId == photoId)
				return pos;
		}
		return null;
	}

	/**
	 * Searches all 47 entries whatever the version; an unknown photoId gives null.
	 */
	public static PhotoPositions getForPhotoId(int photoId) {
		for (PhotoPositions pos : PhotoPositions.values()) {
			if (pos.photoId == photoId) {
				return pos;
			}
		}
		return null;
	}
	
	/**
	 * Returns the index in the page list of this photoVersion. For example, photoId 6 gives 0, and
	 * photoId 1 gives 2 in full and 1 in limited. It returns null for an id the version lacks.
	 */
	public static Integer getPageForPhotoId(int photoVersion, int photoId) {
		// pos came from the same version's list, so indexOf always finds it, with a linear scan
		// over a freshly built array.
		PhotoPositions pos = PhotoPositions.getForPhotoId(photoVersion, photoId);
		if (pos == null)
			return null;
		else
			return Arrays.asList(PhotoPositions.getValues(photoVersion)).indexOf(pos);
	}

    /**
     * Inverse of getPageForPhotoId in the full version: page 0 gives photoId 6 and page 7 gives
     * 7. Pages outside 0 to 46 give null.
     */
    public static Integer getPhotoIdForPage(int page) {
	    // The conditional boxes photoId, so an unknown page yields null rather than a
	    // NullPointerException.
	    PhotoPositions pos = PhotoPositions.getForPage(page);
	    return pos != null ? pos.photoId : null;
    }

    /**
     * Linear scan matching ordinal, so a negative page or one above 46 gives null.
     */
    public static PhotoPositions getForPage(int page) {
	    for (PhotoPositions pos : PhotoPositions.values()) {
	    	if (pos.ordinal() == page)
			    return pos;
	    }
		return null;
    }

	/**
	 * Lower bound used by MAX_OTHER_PHOTOS; it must stay the first extra slot in declaration
	 * order.
	 */
	public static PhotoPositions getFirstOther() {
		return PhotoPositions.OTHER1;
	}
	
	/**
	 * Upper bound used by MAX_OTHER_PHOTOS; slots added after OTHER40 are not counted unless this
	 * returns the new last one.
	 */
	public static PhotoPositions getLastOther() {
		return PhotoPositions.OTHER40;
	}
}
