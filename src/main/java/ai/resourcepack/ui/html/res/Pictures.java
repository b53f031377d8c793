package ai.resourcepack.ui.html.res;

import ai.resourcepack.ui.libs.jsvg.SVGDocument;
import ai.resourcepack.ui.libs.jsvg.parser.LoaderContext;
import ai.resourcepack.ui.libs.jsvg.parser.SVGLoader;
import ai.resourcepack.ui.libs.jsvg.view.ViewBox;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Decoders that turn bytes into a {@link Picture}: a bitmap or a vector document. */
public final class Pictures {

	private Pictures() {
	}

	/**
	 * Decode {@code data} into a {@link Picture} ready to draw anywhere and any size.
	 * Content sniffing is done from the name hint plus the first bytes. Animated GIFs
	 * come back as {@link AnimatedPicture}.
	 *
	 * @return {@code null} when the bytes are not a decodable picture
	 */
	public static Picture decode(byte[] data, String nameHint) {
		return decode(data, nameHint, true);
	}

	/** {@link #decode} with motion stopped: a GIF decodes to its first frame. */
	public static Picture still(byte[] data, String nameHint) {
		return decode(data, nameHint, false);
	}

	private static Picture decode(byte[] data, String nameHint, boolean moving) {
		if (data == null || data.length == 0)
			return null;
		if (looksLikeSvg(data, nameHint))
			return svg(new String(data, StandardCharsets.UTF_8));
		try {
			return bitmap(data, moving);
		} catch (IOException | RuntimeException | OutOfMemoryError e) {
			// A picture that fails to read means no picture.
			return null;
		}
	}

	/**
	 * One frame through ImageIO, subsampled so the pixel count stays bounded (see
	 * {@link #MAX_PIXELS}). Oversized headers are refused before the reader
	 * allocates off them.
	 */
	private static Picture bitmap(byte[] data, boolean moving) throws IOException {
		if (moving && AnimatedPicture.isGif(data)) {
			AnimatedPicture frames = AnimatedPicture.read(data);
			if (frames != null)
				return frames; // a GIF that does not animate falls through into the still path below
		}
		try (var in = memory(data)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				return null;
			ImageReader reader = readers.next();
			try {
				// Forward-only reading is enough because only image 0 is read.
				reader.setInput(in, true, true); // metadata off
				long w = reader.getWidth(0), h = reader.getHeight(0);
				// Both sides are checked before any pixels are allocated, and their product fits
				// in a long.
				if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE)
					return null; // an insane header: never allocate off it
				ImageReadParam param = reader.getDefaultReadParam();
				int step = step(w, h);
				if (step > 1)
					param.setSourceSubsampling(step, step, 0, 0);
				BufferedImage img = reader.read(0, param);
				// The raster reports the header size, not the subsampled size, so it lays out as
				// the full picture and draw() stretches the smaller image to fit.
				return img == null ? null : new Raster(img, w, h);
			} finally {
				reader.dispose();
			}
		}
	}

	/** Caps the decoded pixel count; larger bitmaps are subsampled down to it. */
	static final long MAX_PIXELS = 16_000_000;
	private static final int MAX_SIDE = 65_536;

	/** The bytes as an in-memory image stream. */
	public static ImageInputStream memory(byte[] data) {
		return new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
	}

	private static int step(long w, long h) {
		// Example: 8000 x 6000 is 48,000,000 pixels; sqrt(3) rounds up to 2, so it decodes at 4000
		// x 3000.
		return w * h > MAX_PIXELS ? (int) Math.ceil(Math.sqrt(w * h / (double) MAX_PIXELS)) : 1;
	}

	/**
	 * How much a decoded bitmap occupies: the ARGB raster after the decoder's
	 * subsampling, or the kept frame stack of an animated GIF. SVG is not measured.
	 * Header reads only; 0 for undecodables.
	 */
	public static long decodedBytes(byte[] data, String nameHint) {
		if (data == null || data.length == 0 || looksLikeSvg(data, nameHint))
			return 0;
		// An animated GIF is charged for its kept frames. A GIF that would not animate falls
		// through and is measured as one frame.
		long frames = AnimatedPicture.isGif(data) ? AnimatedPicture.weigh(data) : 0;
		if (frames > 0)
			return frames;
		try (var in = memory(data)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				return 0;
			ImageReader reader = readers.next();
			try {
				reader.setInput(in, true, true);
				long w = reader.getWidth(0), h = reader.getHeight(0);
				if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE)
					return 0;
				int step = step(w, h);
				// Ceiling division matches the subsampled size: a side of 8001 with step 2 decodes
				// to 4001.
				return (w + step - 1) / step * ((h + step - 1) / step) * 4L;
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	/**
	 * The frame stack an animated GIF decodes to, from header reads only; 0 when the
	 * data is anything else.
	 */
	public static long animatedBytes(byte[] data) {
		return data != null && AnimatedPicture.isGif(data) ? AnimatedPicture.weigh(data) : 0;
	}

	private static boolean looksLikeSvg(byte[] data, String name) {
		// Any name that contains .svg counts, whatever the bytes are.
		if (name != null && name.toLowerCase().contains(".svg"))
			return true;
		String head = new String(data, 0, Math.min(data.length, 512), StandardCharsets.UTF_8).trim();
		// An XML prolog counts only if <svg also appears within the first 512 bytes.
		return head.startsWith("<svg") || head.startsWith("<?xml") && head.contains("<svg");
	}

	/** Wrap an already-decoded bitmap as a draw-anywhere picture. */
	public static Picture of(BufferedImage img) {
		return new Raster(img, img.getWidth(), img.getHeight());
	}

	/**
	 * Parse an SVG string into a vector picture, or null when it is not usable.
	 *
	 * <p>
	 * The document is rendered at draw time into the target rectangle, so a single
	 * parse serves every size.
	 */
	public static Picture svg(String markup) {
		try {
			SVGDocument doc = new SVGLoader().load(new ByteArrayInputStream(markup.getBytes(StandardCharsets.UTF_8)),
					URI.create("about:svg"), LoaderContext.createDefault());
			if (doc == null)
				return null;
			// Size stays 0 unless the root declares both width and height.
			double w = 0, h = 0;
			// The root element only: width=/height= in a path's 'd' or a <text> child must
			// not promote a non-dimensioned SVG to an exact-size picture.
			int start = Math.max(0, markup.indexOf("<svg"));
			// Without a closing '>', the tag text is empty and no size is taken.
			String open = markup.substring(start, Math.max(start, markup.indexOf('>', start)));
			// The required leading whitespace keeps names like stroke-width from matching; (?s)
			// lets the tag span several lines.
			if (open.matches("(?s).*\\swidth\\s*=.*") && open.matches("(?s).*\\sheight\\s*=.*")) {
				w = doc.size().getWidth();
				h = doc.size().getHeight();
			}
			return new Svg(doc, w, h);
		} catch (RuntimeException | Error e) {
			return null; // a malformed SVG yields no picture
		}
	}

	/** A bitmap, drawn by a scaling blit. */
	record Raster(BufferedImage img, double width, double height) implements Picture {
		@Override
		public void draw(Graphics2D g, double x, double y, double w, double h) {
			if (w <= 0 || h <= 0)
				return;
			Object old = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			// Small images blown up at least twofold on screen are drawn as crisp pixel
			// art; everything else is smoothed.
			double scale = w / img.getWidth() * Math.abs(g.getTransform().getScaleX());
			boolean pixelArt = img.getWidth() <= 64 && img.getHeight() <= 64 && scale >= 2;
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					pixelArt ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
							: RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			AffineTransform t = new AffineTransform();
			t.translate(x, y);
			t.scale(w / img.getWidth(), h / img.getHeight());
			g.drawImage(img, t, null);
			if (old != null)
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, old);
		}
	}

	/** A parsed SVG, rendered into the target rectangle on every draw. */
	private record Svg(SVGDocument doc, double w, double h) implements Picture {
		@Override
		public double width() {
			return w;
		}

		@Override
		public double height() {
			return h;
		}

		@Override
		public void draw(Graphics2D g, double x, double y, double dw, double dh) {
			if (dw <= 0 || dh <= 0)
				return;
			// Rendering goes to a copy, so state the renderer sets does not leak into the caller's
			// graphics.
			Graphics2D c = (Graphics2D) g.create();
			try {
				doc.render((Component) null, c, new ViewBox((float) x, (float) y, (float) dw, (float) dh));
			} catch (RuntimeException e) {
				// an SVG our parser accepts but the renderer cannot draw: draw nothing,
				// never kill the repaint loop
			} finally {
				c.dispose();
			}
		}
	}
}
