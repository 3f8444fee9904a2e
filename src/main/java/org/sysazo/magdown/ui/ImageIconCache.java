/*
 * Turns downloaded image streams into ImageIcons for a URL resource cache that saves its entries
 * to a given file. Images taller than 100 pixels are scaled down to that height, keeping the
 * aspect ratio.
 */
package org.sysazo.magdown.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.sysazo.magdown.ctl.UrlResourceCache;
import org.sysazo.magdown.ctl.cache.FilePersistStrategy;

public class ImageIconCache extends UrlResourceCache<ImageIcon> {

	private static Logger log = Logger.getLogger(ImageIconCache.class.getName());
	private static int IMAGE_HEIGHT = 100;
	
	public ImageIconCache(File file) throws IOException {
		super();
		// persistStrategy is inherited from the cache base class; here it is backed by the file
		// passed in.
		persistStrategy = new FilePersistStrategy<ImageIcon>(file);
	}

	@Override
	protected ImageIcon createResouce(InputStream in) throws Exception {
		BufferedImage image = ImageIO.read(in);
		// Images 100 pixels high or less are wrapped at their own size.
		if(image.getHeight()>IMAGE_HEIGHT) {
			float scale = ((float)image.getHeight())/image.getWidth();
			// For a 300 wide, 400 high image, scale is 1.333 and width is (int)(100 / 1.333) = 75,
			// giving 75 by 100.
			int width = (int)(IMAGE_HEIGHT/scale);
			// A custom type cannot be created, so that image is drawn into ARGB.
			int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
			BufferedImage newImg = new BufferedImage(width, IMAGE_HEIGHT, type);
			Graphics2D g = newImg.createGraphics();
			g.drawImage(image, 0, 0, width, IMAGE_HEIGHT, null);
			g.dispose();
			image = newImg;
		}
		return new	ImageIcon(image);
	}

}
