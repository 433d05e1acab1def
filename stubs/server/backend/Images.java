package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Placeholder images of the server stand-in: a solid PNG of a given colour, made at run time.
 */
final class Images {

    private Images() {
    }

    /** A solid PNG; colour "#RRGGBB" (a bad or empty one gives grey). */
    static byte[] solidPng(String color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(parse(color));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A floor plan: a light background with the given areas ("x1,y1,x2,y2") filled in the area
     * colour, so that the locations show on it.
     */
    static byte[] floorPng(String background, String areaColor, Iterable<String> rects, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(parse(background));
        g.fillRect(0, 0, width, height);
        g.setColor(parse(areaColor));
        for (String rect : rects) {
            String[] c = rect.split(",");
            if (c.length == 4) {
                int x1 = Integer.parseInt(c[0].trim()), y1 = Integer.parseInt(c[1].trim());
                int x2 = Integer.parseInt(c[2].trim()), y2 = Integer.parseInt(c[3].trim());
                g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Color parse(String color) {
        try {
            return new Color(Integer.parseInt(color.replace("#", "").trim(), 16));
        } catch (RuntimeException e) {
            return Color.GRAY;
        }
    }
}
