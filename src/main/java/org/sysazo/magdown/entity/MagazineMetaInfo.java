package org.sysazo.magdown.entity;

/**
 * What a download needs to know of one magazine or chapter: its page count, and where known the
 * image folder, the image file suffix and the title. Unknown values are null.
 */
public class MagazineMetaInfo {
	private int pageCount;
	private String dir;
	private String imageSuffix;
	private String title;

	public MagazineMetaInfo(int pageCount) {
		this(pageCount, null, null, null);
	}

	public MagazineMetaInfo(int pageCount, String dir, String imageSuffix) {
		this(pageCount, dir, imageSuffix, null);
	}

	public MagazineMetaInfo(int pageCount, String dir, String imageSuffix, String title) {
		this.pageCount = pageCount;
		this.dir = dir;
		this.imageSuffix = imageSuffix;
		this.title = title;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getDir() {
		return dir;
	}

	public String getImageSuffix() {
		return imageSuffix;
	}

	public String getTitle() {
		return title;
	}
}
