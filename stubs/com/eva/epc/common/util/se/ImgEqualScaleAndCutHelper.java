/* Stand-in for the maker's in-house framework (com.eva.epc): scales an image with its aspect ratio kept
 * until it covers width x height, cuts the middle out and saves it as JPEG. */
package com.eva.epc.common.util.se;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImgEqualScaleAndCutHelper
{
	public static boolean saveImageAsJpg(String src, String dest, int width, int height) throws Exception
	{
		BufferedImage in = ImageIO.read(new File(src));
		if (in == null)
			throw new IllegalArgumentException("not an image: " + src);
		double scale = Math.max((double) width / in.getWidth(), (double) height / in.getHeight());
		int w = (int) Math.ceil(in.getWidth() * scale), h = (int) Math.ceil(in.getHeight() * scale);
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(in, (width - w) / 2, (height - h) / 2, w, h, null);
		g.dispose();
		return ImageIO.write(out, "jpg", new File(dest));
	}
}
