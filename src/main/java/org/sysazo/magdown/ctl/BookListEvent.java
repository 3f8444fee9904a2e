package org.sysazo.magdown.ctl;

import java.util.EventObject;

/**
 * Announces a list's cover image, saved under the given name in archive/. Its one reader, the list
 * panel, paints the bytes, so the name is not kept.
 */
public class BookListEvent extends EventObject {
	private byte[] coverImage;

	public BookListEvent(Object source, String name, byte[] coverImage) {
		super(source);
		this.coverImage = coverImage;
	}

	public byte[] getCoverImage() {
		return coverImage;
	}
}
