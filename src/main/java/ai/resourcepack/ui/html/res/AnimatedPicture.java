package ai.resourcepack.ui.html.res;

import ai.resourcepack.ui.html.style.Motion;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * An animated GIF, decoded into full-screen ARGB frames and played off the
 * {@link Motion} clock.
 *
 * <h2>Cost</h2>
 * <p>
 * A frame is {@code width * height * 4} bytes, so {@link #read} keeps only as
 * many frames as fit {@link #MAX_BYTES} and {@link #MAX_FRAMES}. Frames past the
 * budget are still composited, but their delays are folded into the kept frame
 * that covers them, so the strip keeps its length.
 */
public final class AnimatedPicture implements Picture {

	/** Most frames kept, whatever the GIF holds. */
	static final int MAX_FRAMES = 1024;

	/** Ceiling on the kept frame stack: frames times area times four bytes. */
	static final long MAX_BYTES = 64L << 20;

	/**
	 * Delays of this many hundredths of a second or fewer play as DEFAULT_DELAY, so a GIF delay of
	 * 0 or 1 becomes 10, which is 0.1 s.
	 */
	private static final int SHORTEST_DELAY = 1;
	private static final int DEFAULT_DELAY = 10;

	private final Pictures.Raster[] frames;
	private final double[] endsAt;
	private final double length;
	private final int plays;
	private final int width, height;

	private AnimatedPicture(Pictures.Raster[] frames, double[] endsAt, int plays, int width, int height) {
		this.frames = frames;
		this.endsAt = endsAt;
		// Every kept slot holds at least 0.02 s, so length is positive and the modulo in frame()
		// is defined.
		this.length = endsAt[endsAt.length - 1];
		this.plays = plays;
		this.width = width;
		this.height = height;
	}

	@Override
	public double width() {
		return width;
	}

	@Override
	public double height() {
		return height;
	}

	/** Whether the GIF loops without end. */
	public boolean forever() {
		return plays == 0;
	}

	/** Whether the GIF is still advancing this many seconds in. */
	public boolean playing(double seconds) {
		// Example: 2 plays of a 1.5 s strip advance until 3 s; after that frame() holds the last
		// frame.
		return forever() || seconds < plays * length;
	}

	/** The ARGB frame shown at this many seconds in. */
	public BufferedImage image(double seconds) {
		return frame(seconds).img();
	}

	/** Draws the frame the current {@link Motion} clock puts on screen, or the first one without a clock. */
	@Override
	public void draw(Graphics2D g, double x, double y, double w, double h) {
		Motion m = Motion.current();
		frame(m == null ? 0 : m.pictureAt(forever())).draw(g, x, y, w, h);
	}

	/**
	 * At or before zero seconds, and whenever there is no clock, the first frame shows.
	 */
	private Pictures.Raster frame(double seconds) {
		if (seconds <= 0)
			return frames[0];
		if (!playing(seconds))
			return frames[frames.length - 1];
		double into = seconds % length;
		// endsAt is strictly increasing, which binarySearch needs. With ends {0.1, 0.3, 0.6}, 0.2
		// gives insertion point 1, so frame 1; exactly 0.3 gives index 1, so frame 2, because
		// frame 1 has ended.
		int at = Arrays.binarySearch(endsAt, into);
		at = at >= 0 ? at + 1 : -at - 1; // first frame that has not ended yet
		// The clamp keeps the index from landing one past the last frame.
		return frames[Math.min(at, frames.length - 1)];
	}

	static boolean isGif(byte[] data) {
		// The prefix matches both the GIF87a and the GIF89a signatures.
		return data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8';
	}

	/** Decode geometry: the frames that survive the byte budget. */
	private record Plan(int width, int height, int frames, int kept) {
		long bytes() {
			return (long) kept * width * height * 4;
		}
	}

	/**
	 * What decoding {@code reader} costs, read mostly from metadata: the logical
	 * screen size, the frame count, and how many of those frames the byte budget
	 * lets through. Nothing here decodes a frame.
	 *
	 * @return the geometry, or null when the GIF is one frame, too large, or leaves
	 *         fewer than two frames inside the budget
	 */
	private static Plan plan(ImageReader reader) throws IOException {
		// Passing true makes the reader walk every frame header in the stream before any pixel is
		// decoded.
		int n = reader.getNumImages(true); // scan for the real count
		if (n < 2)
			return null;
		// The logical screen is the canvas that frames are placed on; frame 0's size is only the
		// fallback when the header gives none.
		Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
		int w = number(screen, "logicalScreenWidth", 0);
		int h = number(screen, "logicalScreenHeight", 0);
		if (w <= 0 || h <= 0) {
			w = reader.getWidth(0);
			h = reader.getHeight(0);
		}
		// Pixels read off untrusted headers: the product is taken in long so it cannot
		// wrap past the check.
		if (w <= 0 || h <= 0 || (long) w * h > Pictures.MAX_PIXELS)
			return null;
		// Example: 500 x 500 is 1,000,000 bytes a frame, so 67 frames fit in 64 MiB. At the
		// 16,000,000-pixel cap a single frame takes the whole budget, fits is 1, and the GIF
		// becomes a still.
		long fits = MAX_BYTES / ((long) w * h * 4);
		int kept = (int) Math.min(Math.min(n, MAX_FRAMES), fits);
		// Fewer than two frames inside the budget is a still.
		return kept < 2 ? null : new Plan(w, h, n, kept);
	}

	/** The GIF reader, opened over {@code in}. Caller owns both. */
	private static ImageReader reader(ImageInputStream in) {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		// Random access and metadata are both kept, since plan reads the stream and image
		// metadata, and frames reads by index.
		reader.setInput(in, false, false);
		return reader;
	}

	/**
	 * The decoded size of the kept frame stack, or zero when the GIF would not
	 * animate or cannot be read. Decodes nothing.
	 */
	static long weigh(byte[] data) {
		try (var in = Pictures.memory(data)) {
			ImageReader reader = reader(in);
			try {
				Plan plan = plan(reader);
				return plan == null ? 0 : plan.bytes();
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Decode the whole strip, or null when it is not worth moving: a single frame,
	 * too few readable frames, or a stream the reader cannot open.
	 */
	static AnimatedPicture read(byte[] data) {
		try (var in = Pictures.memory(data)) {
			ImageReader reader = reader(in);
			try {
				Plan plan = plan(reader);
				return plan == null ? null : frames(reader, plan);
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException | OutOfMemoryError e) {
			return null;
		}
	}

	private static AnimatedPicture frames(ImageReader reader, Plan plan) throws IOException {
		// One persistent premultiplied canvas; each frame is drawn over whatever earlier frames
		// and their disposals left.
		var screen = new BufferedImage(plan.width, plan.height, BufferedImage.TYPE_INT_ARGB_PRE);
		int[] pixels = ((DataBufferInt) screen.getRaster().getDataBuffer()).getData();
		var kept = new Pictures.Raster[plan.kept];
		double[] seconds = new double[plan.kept];
		int plays = 1;
		int filled = 0; // frames that made the cut
		Graphics2D g = screen.createGraphics();
		try {
			for (int i = 0; i < plan.frames; i++) {
				Node meta, control, place;
				BufferedImage part;
				try {
					meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
					part = reader.read(i);
				} catch (IIOException | RuntimeException e) {
					// A damaged tail: play what decoded.
					break;
				}
				if (i == 0)
					plays = plays(meta);
				control = child(meta, "GraphicControlExtension");
				place = child(meta, "ImageDescriptor");
				int delay = number(control, "delayTime", 0);
				String disposal = control == null ? "none" : attribute(control, "disposalMethod");
				int left = number(place, "imageLeftPosition", 0);
				int top = number(place, "imageTopPosition", 0);
				// The snapshot is taken before this frame is drawn, so restoreToPrevious puts the
				// canvas back as it was.
				int[] before = "restoreToPrevious".equals(disposal) ? pixels.clone() : null;
				g.setComposite(AlphaComposite.SrcOver);
				g.drawImage(part, left, top, null);
				// Every frame folds into the canvas, but only the first frame of each slot
				// is kept. The delay lands on the kept frame of this frame's slot, so the
				// strip keeps its length.
				int slot = (int) ((long) i * plan.kept / plan.frames);
				if (slot == filled) {
					// The frame is copied because the canvas keeps changing under later frames.
					kept[slot] = new Pictures.Raster(copy(screen), plan.width, plan.height);
					filled++;
				}
				// Delays are in hundredths of a second.
				seconds[slot] += (delay <= SHORTEST_DELAY ? DEFAULT_DELAY : delay) / 100.0;
				if (before != null)
					System.arraycopy(before, 0, pixels, 0, pixels.length);
				else if ("restoreToBackgroundColor".equals(disposal)) {
					// Clear the frame's region back to transparent.
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(left, top, part.getWidth(), part.getHeight());
				}
			}
		} finally {
			g.dispose();
		}
		if (filled < 2)
			return null; // a "strip" one frame long is a still
		// A damaged tail may stop the loop before every slot is filled.
		kept = Arrays.copyOf(kept, filled);
		double[] endsAt = new double[filled];
		double sum = 0;
		for (int i = 0; i < filled; i++)
			endsAt[i] = sum += seconds[i];
		return new AnimatedPicture(kept, endsAt, plays, plan.width, plan.height);
	}

	private static BufferedImage copy(BufferedImage from) {
		var to = new BufferedImage(from.getWidth(), from.getHeight(), from.getType());
		int[] in = ((DataBufferInt) from.getRaster().getDataBuffer()).getData();
		System.arraycopy(in, 0, ((DataBufferInt) to.getRaster().getDataBuffer()).getData(), 0, in.length);
		return to;
	}

	/** Play count from the first frame's extension block; 0 = forever, 1 = once. */
	private static int plays(Node first) {
		Node list = child(first, "ApplicationExtensions");
		if (list == null)
			return 1;
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
			String id = attribute(n, "applicationID");
			if (("NETSCAPE".equals(id) || "ANIMEXTS".equals(id)) && n instanceof IIOMetadataNode node
					&& node.getUserObject() instanceof byte[] b && b.length >= 3 && b[0] == 1) {
				// A little-endian 16-bit count: bytes 1, 3, 0 give 3, which means 4 plays.
				int count = (b[1] & 0xFF) | ((b[2] & 0xFF) << 8);
				return count == 0 ? 0 : count + 1; // 0 means forever; N means N+1 plays
			}
		}
		return 1;
	}

	private static Node child(Node parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (name.equals(n.getNodeName()))
				return n;
		return null;
	}

	private static String attribute(Node node, String name) {
		Node a = node == null || node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return a == null ? null : a.getNodeValue();
	}

	/**
	 * A missing node, a missing attribute and non-numeric text all yield otherwise.
	 */
	private static int number(Node node, String name, int otherwise) {
		try {
			String v = attribute(node, name);
			return v == null ? otherwise : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
