package org.sysazo.magdown.ctl;

import java.util.EventObject;

/**
 * Announces a list's cover image, saved under the given name in archive/.
 */
public class BookListEvent extends EventObject {
	private String name;
	private byte[] coverImage;

	public BookListEvent(Object source, String name, byte[] coverImage) {
		super(source);
		this.name = name;
		this.coverImage = coverImage;
	}

	public byte[] getCoverImage() {
		return coverImage;
	}
}
