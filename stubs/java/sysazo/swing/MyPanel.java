/*
 * Stand-in for the maker's sysazo library, which no registry serves: only the members that the
 * program calls, written from those calls.
 */
package sysazo.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A panel that paints its own background whether it is opaque or not: its background colour
 * (alpha included) in a rectangle, or a rounded one when the mask is enabled, then an optional
 * background image and a translucent colour over that image.
 */
public class MyPanel extends JPanel {
	private boolean maskEnabled = false;
	private int arcWidth;
	private int arcHeight;
	private BufferedImage backgroundImg;
	private boolean scaled;
	private boolean keepRatio;
	private boolean tiled;
	private Color bgImgMask;

	public MyPanel() {
		super.setOpaque(false);
	}

	/**
	 * Rounds the corners of the painted background with the given arc sizes.
	 */
	public void setMaskEnabled(boolean enabled, int arcWidth, int arcHeight) {
		this.maskEnabled = enabled;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
		repaint();
	}

	/**
	 * scaled: the image is drawn to the panel's width (and to its height too unless keepRatio);
	 * tiled: an unscaled image is repeated over the panel.
	 */
	public void setBackgroundImg(InputStream in, boolean scaled, boolean keepRatio, boolean tiled)
			throws IOException {
		this.backgroundImg = ImageIO.read(in);
		this.scaled = scaled;
		this.keepRatio = keepRatio;
		this.tiled = tiled;
		repaint();
	}

	/**
	 * resource names a class-path resource, such as "background02.jpg".
	 */
	public void setBackgroundImg(String resource, boolean scaled, boolean keepRatio, boolean tiled)
			throws IOException {
		String name = resource.startsWith("/") ? resource.substring(1) : resource;
		InputStream in = MyPanel.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + resource);
		}
		try {
			setBackgroundImg(in, scaled, keepRatio, tiled);
		} finally {
			in.close();
		}
	}

	/**
	 * A colour painted over the background image, so that the panel's content stays readable.
	 */
	public void setBgImgMask(Color mask) {
		this.bgImgMask = mask;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth();
			int h = getHeight();
			Shape shape = maskEnabled ? new RoundRectangle2D.Float(0, 0, w, h, arcWidth, arcHeight)
					: new Rectangle2D.Float(0, 0, w, h);
			g2.clip(shape);
			g2.setColor(getBackground());
			g2.fill(shape);
			if (backgroundImg != null) {
				paintImage(g2, w, h);
				if (bgImgMask != null) {
					g2.setColor(bgImgMask);
					g2.fill(shape);
				}
			}
		} finally {
			g2.dispose();
		}
		super.paintComponent(g);
	}

	private void paintImage(Graphics2D g2, int w, int h) {
		int iw = backgroundImg.getWidth();
		int ih = backgroundImg.getHeight();
		if (scaled) {
			int dh = keepRatio ? (int) ((long) ih * w / iw) : h;
			g2.drawImage(backgroundImg, 0, 0, w, dh, null);
		} else if (tiled) {
			for (int y = 0; y < h; y += ih) {
				for (int x = 0; x < w; x += iw) {
					g2.drawImage(backgroundImg, x, y, null);
				}
			}
		} else {
			g2.drawImage(backgroundImg, 0, 0, null);
		}
	}
}
