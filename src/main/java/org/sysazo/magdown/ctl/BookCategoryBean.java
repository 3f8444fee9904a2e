package org.sysazo.magdown.ctl;

import java.io.InputStream;

/**
 * One category button of the portal: its label, colour, optional cover image, height and the
 * list address it opens. A category is enabled unless set otherwise.
 */
public class BookCategoryBean {
	private String name;
	private int color;
	private InputStream image;
	private int height;
	private boolean enabled = true;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public InputStream getImage() {
		return image;
	}

	public void setImage(InputStream image) {
		this.image = image;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
