package com.lanteria.material.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

public class ImageScaler {

    /**
     * Reads an image file and returns it as JPEG bytes, shrunk to fit within maxWidth x maxHeight
     * with its proportions kept; a smaller image keeps its size. Transparent parts turn white. A
     * file that cannot be read as an image throws UncheckedIOException.
     */
    public static byte[] resizeImageFromFile(File file, int maxWidth, int maxHeight) {
        try {
            BufferedImage source = ImageIO.read(file);
            if (source == null) {
                throw new IOException("No es una imagen: " + file);
            }
            // The scale is never above 1, so images are never enlarged. E.g. 4000x3000 into
            // 800x800: min(0.2, 0.267) = 0.2, giving 800x600.
            double scale = Math.min(1.0, Math.min((double) maxWidth / source.getWidth(), (double) maxHeight / source.getHeight()));
            // At least 1 pixel, for very thin images that would round to 0.
            int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(source.getHeight() * scale));

            // RGB with no alpha, since JPEG holds none. The white background given to drawImage
            // fills transparent parts.
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(source, 0, 0, width, height, Color.WHITE, null);
            g.dispose();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, "jpg", out);
            return out.toByteArray();
        } catch (IOException ex) {
            // Unchecked, so callers need not catch it.
            throw new UncheckedIOException(ex);
        }
    }
}
