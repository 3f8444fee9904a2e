/*
 * Stand-in for the maker's sysazo library, which no registry serves: only the members that the
 * program calls, written from those calls.
 */
package sysazo.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class UiWidgetUtility {

	/**
	 * Sets the opaque flag of comp and of every component inside it.
	 */
	public static void setOpaque(Component comp, boolean opaque) {
		if (comp instanceof JComponent) {
			((JComponent) comp).setOpaque(opaque);
		}
		if (comp instanceof Container) {
			for (Component child : ((Container) comp).getComponents()) {
				setOpaque(child, opaque);
			}
		}
	}

	/**
	 * A width x height icon shown while an image loads: a grey frame with three dots.
	 */
	public static ImageIcon createLoadingIcon(int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(128, 128, 128, 160));
		g.setStroke(new BasicStroke(2));
		g.drawRect(1, 1, width - 3, height - 3);
		int d = Math.max(2, width / 10);
		for (int i = -1; i <= 1; i++) {
			g.fillOval(width / 2 + i * 2 * d - d / 2, height / 2 - d / 2, d, d);
		}
		g.dispose();
		return new ImageIcon(img);
	}
}
