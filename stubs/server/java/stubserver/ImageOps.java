// Stand-in for the app's cloud server (API, sign-in, billing), used by the launcher and the tests:
// the image side of it. Parses the multipart upload and runs one simple java.awt transform per op,
// computed from the uploaded pixels. It is not the real enhancement service.
package stubserver;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;

final class ImageOps {
    /** The ops of ToolInfo.OPS, each with its transform. */
    static final Map<String, UnaryOperator<BufferedImage>> OPS = Map.of(
            "definition_enhance", ImageOps::sharpen,
            "color_enhance", ImageOps::colorEnhance,
            "dehaze", ImageOps::dehaze,
            "contrast_enhance", ImageOps::contrast,
            "quality_enhance", img -> scale(img, img.getWidth() * 2, img.getHeight() * 2),
            "stretch_restore", ImageOps::stretchRestore,
            "inpainting", ImageOps::median,
            "colourize", ImageOps::sepia);

    private ImageOps() {}

    /** One multipart part: filename is null for a text field. */
    record Part(String filename, byte[] data) {
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /** Parts by field name, or null when the body is not multipart with the Content-Type's boundary. */
    static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) return null;
        String boundary = attr(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) return null;
        byte[] delim = bytes("--" + boundary), next = bytes("\r\n--" + boundary), crlf = bytes("\r\n"), blank = bytes("\r\n\r\n");
        int pos = indexOf(body, delim, 0);
        if (pos < 0) return null;
        Map<String, Part> parts = new HashMap<>();
        pos += delim.length;
        while (true) {
            if (pos + 2 > body.length) return null;
            if (body[pos] == '-' && body[pos + 1] == '-') return parts; // closing delimiter
            int start = indexOf(body, crlf, pos) + 2, end = indexOf(body, next, start), split = indexOf(body, blank, start);
            if (start < 2 || end < 0 || split < 0 || split > end) return null;
            String disposition = "";
            for (String line : new String(body, start, split - start, StandardCharsets.UTF_8).split("\r\n"))
                if (line.toLowerCase().startsWith("content-disposition:")) disposition = line;
            String name = attr(disposition, "name"), filename = attr(disposition, "filename");
            if (name != null) parts.put(name, new Part(filename, Arrays.copyOfRange(body, split + 4, end)));
            pos = end + next.length;
        }
    }

    private static String attr(String line, String key) {
        for (String p : line.split(";")) {
            String t = p.trim();
            if (t.toLowerCase().startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Decoded RGB pixels, or null when the bytes are no image ImageIO can read. */
    static BufferedImage read(byte[] bytes) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
            if (src == null || src.getWidth() < 1 || src.getHeight() < 1) return null;
            BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(src, 0, 0, null);
            return rgb;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------- transforms ----------

    static BufferedImage sharpen(BufferedImage img) {
        float[] k = {0, -1, 0, -1, 5, -1, 0, -1, 0};
        return new ConvolveOp(new Kernel(3, 3, k), ConvolveOp.EDGE_NO_OP, null)
                .filter(img, new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB));
    }

    static BufferedImage scale(BufferedImage img, int w, int h) {
        AffineTransform t = AffineTransform.getScaleInstance((double) w / img.getWidth(), (double) h / img.getHeight());
        return new AffineTransformOp(t, AffineTransformOp.TYPE_BILINEAR)
                .filter(img, new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
    }

    /** Resamples the width back to the nearest common photo aspect ratio (height kept). */
    static BufferedImage stretchRestore(BufferedImage img) {
        double ratio = (double) img.getWidth() / img.getHeight(), best = 1;
        for (double r : new double[]{1, 4 / 3.0, 3 / 2.0, 16 / 9.0, 3 / 4.0, 2 / 3.0, 9 / 16.0})
            if (Math.abs(Math.log(r / ratio)) < Math.abs(Math.log(best / ratio))) best = r;
        return scale(img, Math.max(1, (int) Math.round(img.getHeight() * best)), img.getHeight());
    }

    /** Per-channel 1%..99% level stretch, then a saturation boost. */
    static BufferedImage colorEnhance(BufferedImage img) {
        int[] px = pixels(img);
        int[][] hist = new int[3][256];
        for (int p : px) for (int c = 0; c < 3; c++) hist[c][(p >> (16 - 8 * c)) & 255]++;
        int[][] lut = {stretchLut(hist[0], px.length), stretchLut(hist[1], px.length), stretchLut(hist[2], px.length)};
        float[] hsb = new float[3];
        return perPixel(img, px, p -> {
            Color.RGBtoHSB(lut[0][(p >> 16) & 255], lut[1][(p >> 8) & 255], lut[2][p & 255], hsb);
            return Color.HSBtoRGB(hsb[0], Math.min(1f, hsb[1] * 1.35f), hsb[2]) & 0xffffff;
        });
    }

    /** Luminance 1%..99% contrast stretch applied to every channel. */
    static BufferedImage contrast(BufferedImage img) {
        int[] px = pixels(img);
        int[] hist = new int[256];
        for (int p : px) hist[luma(p)]++;
        int[] lut = stretchLut(hist, px.length);
        return perPixel(img, px, p -> lut[(p >> 16) & 255] << 16 | lut[(p >> 8) & 255] << 8 | lut[p & 255]);
    }

    /** Dark-channel prior with a one-pixel patch: removes the veil of the airlight. */
    static BufferedImage dehaze(BufferedImage img) {
        int[] px = pixels(img);
        int[] hist = new int[256];
        for (int p : px) hist[Math.max(Math.max((p >> 16) & 255, (p >> 8) & 255), p & 255)]++;
        double a = Math.max(1, percentile(hist, px.length, 0.999));
        return perPixel(img, px, p -> {
            int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            double t = Math.max(0.4, Math.min(1, 1 - 0.8 * Math.min(Math.min(r, g), b) / a));
            return rgb((r - a) / t + a, (g - a) / t + a, (b - a) / t + a);
        });
    }

    /** 3x3 per-channel median filter (fills small blemishes). */
    static BufferedImage median(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img), out = new int[px.length], win = new int[9];
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            for (int shift = 16; shift >= 0; shift -= 8) {
                for (int n = 0; n < 9; n++) // the 3x3 window, edges clamped
                    win[n] = px[Math.min(h - 1, Math.max(0, y + n / 3 - 1)) * w + Math.min(w - 1, Math.max(0, x + n % 3 - 1))] >> shift & 255;
                Arrays.sort(win);
                out[i] |= win[4] << shift;
            }
        }
        return withPixels(img, out);
    }

    static BufferedImage sepia(BufferedImage img) {
        return perPixel(img, pixels(img), p -> {
            int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            return rgb(0.393 * r + 0.769 * g + 0.189 * b, 0.349 * r + 0.686 * g + 0.168 * b, 0.272 * r + 0.534 * g + 0.131 * b);
        });
    }

    // ---------- pixel helpers ----------

    private static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    private static BufferedImage perPixel(BufferedImage like, int[] px, IntUnaryOperator f) {
        for (int i = 0; i < px.length; i++) px[i] = f.applyAsInt(px[i]);
        return withPixels(like, px);
    }

    private static BufferedImage withPixels(BufferedImage like, int[] px) {
        BufferedImage out = new BufferedImage(like.getWidth(), like.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, like.getWidth(), like.getHeight(), px, 0, like.getWidth());
        return out;
    }

    private static int percentile(int[] hist, int total, double p) {
        long seen = 0;
        for (int v = 0; v < 256; v++) if ((seen += hist[v]) >= total * p) return v;
        return 255;
    }

    /** Maps the 1%..99% range of the histogram onto 0..255. */
    private static int[] stretchLut(int[] hist, int total) {
        int lo = percentile(hist, total, 0.01), hi = percentile(hist, total, 0.99);
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) lut[v] = hi <= lo ? v : clamp((v - lo) * 255.0 / (hi - lo));
        return lut;
    }

    private static int luma(int p) { return clamp(0.299 * ((p >> 16) & 255) + 0.587 * ((p >> 8) & 255) + 0.114 * (p & 255)); }

    private static int rgb(double r, double g, double b) { return clamp(r) << 16 | clamp(g) << 8 | clamp(b); }

    private static int clamp(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }
}
