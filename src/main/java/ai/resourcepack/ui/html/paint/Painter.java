package ai.resourcepack.ui.html.paint;

import ai.resourcepack.ui.html.Page;
import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.layout.Box;
import ai.resourcepack.ui.html.res.Resources;
import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.html.text.Fonts;
import ai.resourcepack.ui.html.text.TextShaper;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Paints the laid-out tree: backgrounds, borders and text, with stacking contexts painted in
 * z-order. Clips are tracked alongside in page coordinates for hit testing.
 */
public final class Painter {

    private final TextShaper shaper;
    private final Resources res;
    private final double viewportW;
    private final double viewportH;
    private final double scrollY;
    private final RenderBudget budget;
    /** the device-space surface, read by backdrop filters; null until the first paint. */
    private BufferedImage surface;
    private double deviceScale = 1;
    /** where the drawable's origin sits on the surface, so backdrop filters read the area behind
     * their element rather than the top-left of the drawable. */
    private int originX;
    private int originY;

    /** A hittable element's page-space shape, the clip it paints under, and whether pointer
     * events reach it. */
    public record Hit(java.awt.Shape shape, java.awt.Shape clip,
                      Element element, boolean pointer) {
    }
    public final List<Hit> hits = new ArrayList<>();
    private boolean recordHits = true;
    /** the clip stack's current shape in page coordinates. */
    private java.awt.Shape pageClip;
    /** the transforms applied since the page origin, so hit shapes land where the eye sees. */
    private java.awt.geom.AffineTransform pageTx = new java.awt.geom.AffineTransform();
    /** whether the page is an overlay: the surface then clears to transparent instead of white. */
    private final boolean onNothing;

    public Painter(TextShaper shaper, Resources res, double viewportW, double viewportH, double scrollY,
                   RenderBudget budget) {
        this.shaper = shaper;
        this.res = res;
        this.viewportW = viewportW;
        this.viewportH = viewportH;
        this.scrollY = scrollY;
        this.budget = budget;
        this.onNothing = res instanceof Page p && p.overlay();
    }

    /** Skips hit-region bookkeeping. */
    public Painter withoutHits() {
        recordHits = false;
        return this;
    }

    /** Whether any box in the tree has a backdrop filter. */
    public static boolean backdrops(Box root) {
        List<Box> todo = new ArrayList<>(List.of(root));
        while (!todo.isEmpty()) {
            Box b = todo.remove(todo.size() - 1);
            // An explicit stack rather than recursion, so deep trees do not overflow the call
            // stack.
            if (!b.style.backdropFilter.equals("none")) return true;
            todo.addAll(b.children);
        }
        return false;
    }
    /** The device rect wanted in the surface, so each layer paints only what lands there; null
     * keeps the whole surface. */
    private Rectangle needed;
    /** The device rect kept from an earlier paint; a reused blurred layer must cover it. */
    private Rectangle kept;

    public Painter keeping(Rectangle keep) {
        needed = keep;
        return this;
    }

    public Painter kept(Rectangle kept) {
        this.kept = kept;
        return this;
    }

    /**
     * Paints the tree into surface (the device-space drawable) at the given device scale.
     */
    public void paint(Graphics2D g, Box root, BufferedImage surface, double scale) {
        this.surface = surface;
        this.deviceScale = scale;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        // the canvas background belongs to the root element, propagated from <body> when the root's
        // own background is transparent
        Box canvasSource = root;
        // Only the first body child is taken, and only when the root itself has neither a
        // background colour nor images.
        if (transparent(root.style)) for (Box c : root.children)
            if (c.element != null && c.element.normalName().equals("body")) {
                canvasSource = c;
                break;
            }
        // clear the surface in device space before anything paints (a reused buffer retains content)
        java.awt.geom.AffineTransform scaled = g.getTransform();
        java.awt.Composite was = g.getComposite();
        g.setTransform(new java.awt.geom.AffineTransform());
        // Src writes the clear colour as is. With the default source-over, a transparent clear
        // would leave the old pixels in a reused buffer.
        g.setComposite(java.awt.AlphaComposite.Src);
        // overlays clear to transparent, everything else to white
        g.setColor(onNothing ? new java.awt.Color(0, 0, 0, 0) : java.awt.Color.WHITE);
        g.fill(new Rectangle(0, 0, surface.getWidth(), surface.getHeight()));
        g.setComposite(was);
        g.setTransform(scaled);
        if (!transparent(canvasSource.style)) {
            // The canvas fills at least the viewport, and further down when content overflows past
            // it.
            Rectangle2D.Double page = new Rectangle2D.Double(0, 0, viewportW, Math.max(viewportH, root.overflowBottom));
            java.awt.geom.AffineTransform saved = g.getTransform();
            g.translate(0, -scrollY);
            if (canvasSource.style.backgroundColor != 0) {
                g.setColor(new java.awt.Color(canvasSource.style.backgroundColor, true));
                g.fill(page);
            }
            if (!canvasSource.style.backgroundImages.isEmpty()) {
                Rectangle2D.Double area = canvasSource == root ? page
                    : new Rectangle2D.Double(0, 0, viewportW, Math.max(viewportH, root.overflowBottom));
                Backgrounds.paint(g, canvasSource.style, res, area,
                    page, drawnBounds(), budget);
            }
            g.setTransform(saved);
        }
        // Set before the tree paints, so contextBody knows which box not to paint a background
        // for.
        propagated = canvasSource;
        // the scroll offset turns layout into surface space
        g.translate(0, -scrollY);
        pageTx = new java.awt.geom.AffineTransform();
        context(g, root, root.x, root.y);
    }

    /** The box whose background was propagated to the canvas. */
    private Box propagated;

    /** True while flow only collects deferred boxes without painting. */
    private boolean collecting;
    /** Nesting depth past which filtered, translucent or clipped contexts paint directly, without a
     * layer. */
    private static final int MAX_LAYERS = 8;
    private int layers;

    private static boolean transparent(Style s) {
        return s.backgroundColor >>> 24 == 0 && s.backgroundImages.isEmpty();
    }

    /** A box that paints after the tree that opened it: document coordinates at collection time. */
    private record Deferred(Box box, double x, double y, java.awt.Shape clip, java.awt.Shape pageClip,
                            int order) {
    }

    /** Paints a stacking context: the box, then its flow, then the contexts the subtree opened in
     * z-order (negative before the flow, positive after, ties in document order). filter, opacity
     * and clip-path repaint the subtree in one offscreen layer and blend/filter it as a whole. */
    private void context(Graphics2D g, Box box, double x, double y) {
        budget.check();
        Style s = box.style;
        // position:fixed cancels the painter's scroll translate
        if (box.fixed) y += scrollY;
        java.awt.geom.AffineTransform savedTx = g.getTransform();
        java.awt.geom.AffineTransform savedPage = pageTx;
        java.awt.Shape savedPageClip = pageClip;
        java.awt.geom.AffineTransform t = transform(box, x, y);
        if (t != null) {
            g.transform(t);
            // Checked on the combined transform: a zero scale or a non-finite value anywhere up
            // the chain skips the subtree.
            if (!drawable(g.getTransform())) {
                g.setTransform(savedTx);
                return; // degenerate or non-finite transform: nothing to paint
            }
            // hits land where the eye sees, so the page-space transform follows the same arithmetic
            pageTx = new java.awt.geom.AffineTransform(pageTx);
            pageTx.concatenate(t);
        }
        java.awt.Shape cut = ClipPaths.shape(box, x, y);
        if (cut != null) {
            java.awt.Shape onPage = pageTx.createTransformedShape(cut);
            pageClip = pageClip == null ? onPage : intersect(pageClip, onPage);
        }

        boolean layer = s.opacity < 1 || !s.filter.equals("none") || cut != null;
        // opacity 0 paints nothing. The subtree still walks, so its hit regions are recorded.
        if (layer && s.opacity <= 0) {
            // fully transparent: nothing to paint, but the subtree still takes pointer events
            if (recordHits) hitsOnly(g, box, x, y);
            g.setTransform(savedTx);
            pageTx = savedPage;
            pageClip = savedPageClip;
            return;
        }
        // Past eight nested layers, opacity and filter are dropped and the subtree paints straight
        // onto g. A clip-path still applies, as a plain clip.
        if (layer && layers < MAX_LAYERS) {
            layers++;
            layered(g, box, x, y, cut);
            layers--;
        } else if (cut != null) {
            java.awt.Shape old = g.getClip();
            Shapes.clip(g, cut);
            contextBody(g, box, x, y);
            g.setClip(old);
        } else {
            contextBody(g, box, x, y);
        }
        g.setTransform(savedTx);
        pageTx = savedPage;
        pageClip = savedPageClip;
    }

    private void contextBody(Graphics2D g, Box box, double x, double y) {
        // The box whose background went to the canvas paints only its borders, so that background
        // is not painted twice.
        if (box == propagated && box.element != null && box.element.normalName().equals("html"))
            bordersOnly(g, box, x, y);
        else if (box != propagated) background(g, box, x, y);
        else bordersOnly(g, box, x, y);
        // positioned and contextual descendants are held out of the in-flow pass
        List<Deferred> deferred = new ArrayList<>();
        java.awt.Shape clip = g.getClip();
        // First pass: flow only walks the tree to collect positioned and stacking-context
        // descendants, painting nothing.
        collecting = true;
        try {
            flow(g, box, x, y, deferred);
        } finally {
            collecting = false;
        }
        g.setClip(clip);
        // Sort by z-index, ties by collection order, which is document order. A null z-index
        // counts as 0.
        deferred.sort((a, b) -> {
            int za = zIndex(a), zb = zIndex(b);
            return za != zb ? Integer.compare(za, zb) : Integer.compare(a.order, b.order);
        });
        int i = 0;
        // Negative z-index contexts paint before the in-flow content. Zero, auto and positive ones
        // paint after it.
        for (; i < deferred.size() && zIndex(deferred.get(i)) < 0; i++) paintDeferred(g, deferred.get(i));
        flow(g, box, x, y, null);
        g.setClip(clip);
        for (; i < deferred.size(); i++) paintDeferred(g, deferred.get(i));
    }

    private static int zIndex(Deferred d) {
        return d.box.style.zIndex == null ? 0 : d.box.style.zIndex;
    }

    private void paintDeferred(Graphics2D g, Deferred d) {
        // Each deferred box paints under the clip in force where it was collected. An ancestor's
        // overflow clip still applies even though painting happens later, outside that ancestor's
        // flow.
        java.awt.Shape old = g.getClip(), oldPage = pageClip;
        g.setClip(d.clip);
        pageClip = d.pageClip;
        context(g, d.box, d.x, d.y);
        g.setClip(old);
        pageClip = oldPage;
    }

    /** Paints the subtree into a clean layer (transparent where nothing lands), then filters and
     * clips the layer and blends it at the box's opacity. */
    private void layered(Graphics2D g, Box box, double x, double y, java.awt.Shape cut) {
        java.awt.geom.AffineTransform dev = g.getTransform();
        java.awt.Rectangle r = new java.awt.Rectangle(0, 0, surface.getWidth(), surface.getHeight());
        if (g.getClipBounds() != null) {
            java.awt.Rectangle clipDev = dev.createTransformedShape(g.getClip()).getBounds();
            r = r.intersection(clipDev);
        }
        Reach reach = new Reach();
        reach(box, x, y, reach);
        if (cut != null && reach.area != null) {
            // everything the clip hides is surplus
            java.awt.geom.Rectangle2D within = cut.getBounds2D();
            // The reach is cut to the clip bounds plus one pixel, since the clip hides everything
            // outside.
            java.awt.geom.Rectangle2D.intersect(reach.area, new java.awt.geom.Rectangle2D.Double(
                within.getX() - 1, within.getY() - 1, within.getWidth() + 2, within.getHeight() + 2), reach.area);
            // Nothing of the subtree is inside the clip. The zero-size rect at the clip's corner
            // keeps the layer tiny instead of null.
            if (reach.area.isEmpty()) reach.area = new java.awt.geom.Rectangle2D.Double(
                within.getX(), within.getY(), 0, 0);
        }
        java.awt.Rectangle painted = null;
        // With a backdrop filter inside, the layer is not shrunk to the subtree's reach, because
        // the filter reads the layer as its surface behind the box.
        if (!reach.backdrop) {
            // only the painted reach gets allocated, not the surface
            painted = dev.createTransformedShape(reach.area).getBounds();
            // pad by the blur reach so blurred edges are not cut off
            int pad = (int) Math.ceil(reach.blur) + 2;
            painted.grow(pad, pad);
            r = r.intersection(painted);
        }
        if (r.width <= 0 || r.height <= 0) {
            if (recordHits) hitsOnly(g, box, x, y);
            return;
        }
        // with a needed rect, only that part (grown by the blur support) of the layer is painted
        java.awt.Rectangle part = null;
        if (needed != null && !reach.backdrop) {
            int support = Filters.blurSupport(box.style.filter, box.style, deviceScale);
            // needed is in surface device pixels and r is the layer's place on the surface, so the
            // part is needed relative to the layer. It grows by the blur support so blurred edges
            // read their neighbours, then is cut to the layer.
            part = new java.awt.Rectangle(needed.x - r.x, needed.y - r.y, needed.width, needed.height);
            part.grow(support, support);
            part = part.intersection(new java.awt.Rectangle(r.width, r.height));
            if (part.isEmpty()) {
                if (recordHits) hitsOnly(g, box, x, y);
                return; // nothing here is needed, so there is nothing to paint
            }
        }
        // large blurs run on a coarse cell grid
        double grid = Filters.gridBlur(box.style.filter, box.style, deviceScale);
        // The cache is tried only for grid blurs without a clip-path and without a backdrop filter
        // in the subtree (painted is null when one is present).
        if (grid > 0 && cut == null && painted != null && fromKept(g, box, x, y, r, part, painted, grid))
            return; // drawn from a cached blurred layer
        // Unfiltered layers stay premultiplied. Filtered layers are non-premultiplied, which cut()
        // handles by scaling only alpha.
        int type = box.style.filter.equals("none") ? BufferedImage.TYPE_INT_ARGB_PRE
            : BufferedImage.TYPE_INT_ARGB;
        BufferedImage img;
        // When only part of the layer is painted, the pooled buffer is left uncleared and only the
        // part's rows are zeroed. Pixels outside it are never read: the part is copied out below.
        if (part != null && (part.width < r.width || part.height < r.height)) {
            // only the part is painted and copied out, so only it needs clearing
            img = PixelPool.uncleared(r.width, r.height, type);
            int[] px = pixels(img);
            // For a layer 100 wide and a part at x 10, 20 wide, row j clears indices j*100+10 to
            // j*100+30.
            for (int j = part.y; j < part.y + part.height; j++)
                java.util.Arrays.fill(px, j * r.width + part.x, j * r.width + part.x + part.width, 0);
        } else {
            img = PixelPool.image(r.width, r.height, type);
        }
        Graphics2D lg = img.createGraphics();
        lg.setRenderingHints(g.getRenderingHints());
        lg.translate(-r.x, -r.y);
        lg.transform(dev);
        // The clip is set after the transform. g's user-space clip then lands on the same device
        // pixels in the layer.
        if (g.getClip() != null) lg.setClip(g.getClip());
        // the layer becomes the surface; the origin follows it, so a backdrop filter inside still
        // reads the right pixels
        BufferedImage savedSurface = this.surface;
        java.awt.Rectangle savedNeeded = this.needed;
        java.awt.Rectangle savedKept = this.kept;
        this.surface = img;
        this.needed = part;
        this.kept = null;
        // Layers nest, so the origin accumulates each layer's offset. It is undone right after, in
        // reverse, so the enclosing layer sees its own origin again.
        this.originX += r.x;
        this.originY += r.y;
        // contextBody rather than context: the transform and clip of this box are already on g.
        contextBody(lg, box, x, y);
        this.originX -= r.x;
        this.originY -= r.y;
        this.surface = savedSurface;
        this.needed = savedNeeded;
        this.kept = savedKept;
        lg.dispose();
        int ox = r.x, oy = r.y;
        // Only the painted part is carried on. The output origin moves by the part's offset inside
        // the layer.
        if (part != null && (part.width < r.width || part.height < r.height)) {
            BufferedImage whole = img;
            img = copy(whole, part);
            PixelPool.give(whole);
            ox += part.x;
            oy += part.y;
        }
        if (grid > 0) {
            BufferedImage small = gridBlurred(img, ox, oy, grid);
            PixelPool.give(img);
            int k = Blur.step(grid);
            // The blurred cells start on a multiple of k in surface coordinates. With originX 0,
            // ox 13 and k 4 they start at 12; with ox -3 they start at -4. floorDiv rounds
            // negative offsets down where plain division would round toward zero.
            int gx = Math.floorDiv(originX + ox, k) * k - originX, gy = Math.floorDiv(originY + oy, k) * k - originY;
            if (cut == null) {
                blend(g, small, gx, gy, small.getWidth() * k, small.getHeight() * k,
                    (float) box.style.opacity);
            } else {
                // the clip is applied to the upscaled blur
                BufferedImage big = PixelPool.image(small.getWidth() * k, small.getHeight() * k,
                    BufferedImage.TYPE_INT_ARGB_PRE);
                Graphics2D bg = big.createGraphics();
                bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                bg.setComposite(java.awt.AlphaComposite.Src);
                // The cell-sized blur is stretched bilinearly back to pixel size before the clip
                // mask is applied.
                bg.drawImage(small, 0, 0, big.getWidth(), big.getHeight(), null);
                bg.dispose();
                cut(big, gx, gy, dev, cut, g);
                blend(g, big, gx, gy, big.getWidth(), big.getHeight(), (float) box.style.opacity);
                PixelPool.give(big);
            }
            PixelPool.give(small);
            return;
        }
        Filters.apply(img, box.style.filter, deviceScale, box.style, budget);
        if (cut != null) cut(img, ox, oy, dev, cut, g);
        blend(g, img, ox, oy, img.getWidth(), img.getHeight(), (float) box.style.opacity);
        PixelPool.give(img);
    }

    /** Largest clip mask, in pixels, drawn over the clip's full bounds; past it the mask covers only
     * the layer's part of the clip. */
    private static final long MAX_CUT_PIXELS = 16_000_000;

    private static final double SLACK = 8;
    private static final int CULL_MARGIN = 2;

    /** Rasterizes the clip path and keeps only the part of the layer inside it. */
    private void cut(BufferedImage img, int ox, int oy, java.awt.geom.AffineTransform dev,
                     java.awt.Shape shape, Graphics2D like) {
        int w = img.getWidth(), h = img.getHeight();
        // device mapping shifted by the layer origin onto the surface
        java.awt.geom.AffineTransform onPage = java.awt.geom.AffineTransform.getTranslateInstance(originX, originY);
        onPage.concatenate(dev);
        // The clip's bounds on the surface, grown by one pixel so antialiased edges fall inside
        // the mask.
        java.awt.Rectangle all = onPage.createTransformedShape(shape).getBounds();
        all.grow(1, 1);
        // When the clip's bounds are at most MAX_CUT_PIXELS (16 000 000, e.g. 4000x4000) the mask
        // is drawn over the whole clip. A 5000x4000 clip is 20 000 000, so its mask shrinks to
        // where it meets this layer.
        java.awt.Rectangle at = (long) all.width * all.height <= MAX_CUT_PIXELS ? all
            : new java.awt.Rectangle(originX + ox, originY + oy, w, h).intersection(all);
        if (at.isEmpty()) {
            // The clip does not meet this layer, so every pixel is cleared.
            java.util.Arrays.fill(pixels(img), 0, w * h, 0); // outside the clip: nothing paints
            return;
        }
        BufferedImage mask = PixelPool.image(at.width, at.height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D mg = mask.createGraphics();
        mg.setRenderingHints(like.getRenderingHints());
        mg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        mg.translate(-at.x, -at.y);
        mg.transform(onPage);
        mg.setColor(java.awt.Color.WHITE);
        mg.fill(shape);
        mg.dispose();
        int[] px = pixels(img), m = pixels(mask);
        boolean pre = img.getType() == BufferedImage.TYPE_INT_ARGB_PRE;
        // The offset from this image's pixel (i, j) to the mask pixel over the same surface point.
        // The mask starts at at.x/at.y and the image at originX+ox/originY+oy.
        int dx = originX + ox - at.x, dy = originY + oy - at.y; // mask coords of this image's pixel (i, j)
        for (int j = 0; j < h; j++) {
            int my = j + dy;
            int row = j * w;
            boolean inRow = my >= 0 && my < at.height;
            for (int i = 0; i < w; i++) {
                int mx = i + dx;
                int a = (inRow && mx >= 0 && mx < at.width) ? m[my * at.width + mx] >>> 24 : 0;
                // Full coverage leaves the pixel untouched. Only partly covered pixels pay for the
                // multiply below.
                if (a == 255) continue;
                int k = row + i, c = px[k];
                // Zero coverage, or a pixel that is already zero, becomes fully transparent
                // without the arithmetic.
                if (a == 0 || c == 0) {
                    px[k] = 0;
                    continue;
                }
                // Scales each channel by the mask coverage a/255, rounded, without a division:
                // x*a+127, then (x + (x>>8)) >> 8. For alpha 200 at coverage 100: 20127, then
                // (20127 + 78) >> 8 = 78, and 200*100/255 rounds to 78 as well.
                int ca = (c >>> 24) * a + 127; ca = (ca + (ca >> 8)) >> 8;
                // Premultiplied pixels scale every channel by the coverage. Non-premultiplied
                // (filtered) layers scale only alpha and keep the colour bits.
                if (pre) {
                    int r = ((c >> 16) & 0xff) * a + 127, gg = ((c >> 8) & 0xff) * a + 127,
                        b = (c & 0xff) * a + 127;
                    r = (r + (r >> 8)) >> 8; gg = (gg + (gg >> 8)) >> 8; b = (b + (b >> 8)) >> 8;
                    px[k] = (ca << 24) | (r << 16) | (gg << 8) | b;
                } else px[k] = (ca << 24) | (c & 0xffffff);
            }
        }
        PixelPool.give(mask);
    }

    /** The layer onto the drawable at opacity, in device space. Scaled layers blend bilinear. */
    private static void blend(Graphics2D g, BufferedImage img, int x, int y, int w, int h, float opacity) {
        java.awt.geom.AffineTransform saved = g.getTransform();
        g.setTransform(new java.awt.geom.AffineTransform());
        java.awt.Composite old = g.getComposite();
        g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, opacity));
        if (w == img.getWidth() && h == img.getHeight()) {
            g.drawImage(img, x, y, null);
        } else {
            Object interpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, x, y, w, h, null);
            // The previous interpolation is restored only when g had one set.
            if (interpolation != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        }
        g.setComposite(old);
        g.setTransform(saved);
    }

    /** Copies the layer (at ox/oy) onto a grid aligned to the blur's cells in surface coordinates,
     * edge-extended, and returns its blurred, cell-sized copy. */
    private BufferedImage gridBlurred(BufferedImage img, int ox, int oy, double sigma) {
        int k = Blur.step(sigma);
        int w = img.getWidth(), h = img.getHeight();
        // cells at surface coordinates: the same cells for every layer painted on this surface
        int px = originX + ox, py = originY + oy;
        // gx/gy are zero or negative: the cell grid's origin relative to the layer. px 13, k 4
        // gives gx = 12 - 13 = -1.
        int gx = Math.floorDiv(px, k) * k - px, gy = Math.floorDiv(py, k) * k - py;
        // The cell buffer's width runs up to the next multiple of k past the layer's right edge.
        // px 13, w 10, k 4: the grid covers 12..24, so gw = 24 - 13 + 1 = 12.
        int gw = Math.floorDiv(px + w + k - 1, k) * k - px - gx;
        int gh = Math.floorDiv(py + h + k - 1, k) * k - py - gy;
        // Uncleared, because every pixel is written: the copy fills the layer's rect and the
        // extend call fills the margin around it.
        BufferedImage cells = PixelPool.uncleared(gw, gh, img.getType());
        int[] from = pixels(img), to = pixels(cells);
        // Each layer row lands -gx pixels in and -gy rows down inside the cell buffer.
        for (int y = 0; y < h; y++)
            System.arraycopy(from, y * w, to, (y - gy) * gw - gx, w);
        // Fills the margin between the layer and the cell edges. The docs call this
        // edge-extension.
        Filters.extend(to, gw, gh, -gx, -gy, w, h);
        BufferedImage small = Blur.blurredCopy(cells, sigma, k, budget);
        PixelPool.give(cells);
        return small;
    }

    /** Draws a plain blurred box from a cached blurred layer instead of repainting it; false when
     * the box or the cached layer does not allow that. */
    private boolean fromKept(Graphics2D g, Box box, double x, double y, java.awt.Rectangle r,
                             java.awt.Rectangle part, java.awt.Rectangle painted, double sigma) {
        Style s = box.style;
        // Only a box that paints nothing but its own background can use the cache, since the key
        // describes nothing else. Children, text, markers, borders, shadows and backdrop filters
        // all rule it out.
        if (!box.children.isEmpty() || (box.lines != null && !box.lines.isEmpty())
            || box.marker != null || box.inner != Box.Inner.FLOW)
            return false;
        if (!s.boxShadow.equals("none") || !s.backdropFilter.equals("none")
            || box.b[0] != 0 || box.b[1] != 0 || box.b[2] != 0 || box.b[3] != 0)
            return false;
        // Rotation or shear would turn the cached rectangular cells into other shapes.
        java.awt.geom.AffineTransform dev = g.getTransform();
        // only translation and scale keep the cached cells rectangular
        if ((dev.getType() & ~(java.awt.geom.AffineTransform.TYPE_TRANSLATION
            | java.awt.geom.AffineTransform.TYPE_UNIFORM_SCALE
            | java.awt.geom.AffineTransform.TYPE_GENERAL_SCALE)) != 0)
            return false;
        java.awt.geom.AffineTransform onPage = java.awt.geom.AffineTransform.getTranslateInstance(originX, originY);
        onPage.concatenate(dev);
        java.awt.Rectangle area = new java.awt.Rectangle(painted);
        area.translate(originX, originY);
        java.awt.Rectangle clip = null;
        if (g.getClip() != null) {
            java.awt.geom.Area a = new java.awt.geom.Area(onPage.createTransformedShape(g.getClip()));
            java.awt.geom.Rectangle2D c = a.getBounds2D();
            // only a pixel-aligned rectangular clip
            if (!a.isRectangular() || c.getX() != Math.rint(c.getX())
                || c.getY() != Math.rint(c.getY()) || c.getMaxX() != Math.rint(c.getMaxX())
                || c.getMaxY() != Math.rint(c.getMaxY())) return false;
            clip = c.getBounds();
            area = area.intersection(clip);
        }
        if (area.isEmpty()) return false;
        // The rect the blur must produce: the kept rect if set, else the needed rect, else the
        // whole surface.
        java.awt.Rectangle keep = kept != null ? kept : needed != null ? needed : surfaceBounds();
        java.awt.Rectangle reads = new java.awt.Rectangle(keep);
        int support = Filters.blurSupport(s.filter, s, deviceScale);
        reads.grow(support, support);
        reads.translate(originX, originY);
        reads = reads.intersection(area);
        // The layer rect on the surface. The blur of the kept rect, grown by its support, must
        // read only pixels inside it.
        java.awt.Rectangle have = new java.awt.Rectangle(r);
        have.translate(originX, originY);
        // the blur must not read pixels outside the layer rect
        if (!reads.isEmpty() && !have.contains(reads)) return false;
        java.awt.geom.Rectangle2D on = onPage.createTransformedShape(
            new java.awt.geom.Rectangle2D.Double(x, y, box.w, box.h)).getBounds2D();
        // Everything that changes the cached blurred pixels must be in this key, or a different
        // box would get stale pixels: the blur, the scale, the box position to 1/1024 px, the
        // area, the clip, the background fields and radii. Positions are rounded, so moves under
        // 1/1024 device px share an entry.
        String key = String.join("|",
            String.valueOf(sigma), String.valueOf(onPage.getScaleX()), String.valueOf(onPage.getScaleY()),
            (Math.round(on.getX() * 1024)) + "," + (Math.round(on.getY() * 1024)) + ","
                + (Math.round(on.getWidth() * 1024)) + "," + (Math.round(on.getHeight() * 1024)),
            String.valueOf(area), String.valueOf(clip), String.valueOf(s.hidden()),
            Integer.toHexString(s.backgroundColor), String.valueOf(s.backgroundImages),
            String.valueOf(s.backgroundPositions), String.valueOf(s.backgroundSizes),
            String.valueOf(s.backgroundRepeats),
            String.valueOf(s.backgroundClips), java.util.Arrays.toString(Shapes.radii(box)),
            String.valueOf(s.fontSize), String.valueOf(viewportW), String.valueOf(viewportH));
        java.awt.Rectangle within = area;
        BlurredLayers.Layer layer = BlurredLayers.get(res, key,
            () -> keptLayer(g, box, x, y, onPage, within, sigma));
        int k = layer.k();
        java.awt.Rectangle work = part == null ? r
            : new java.awt.Rectangle(r.x + part.x, r.y + part.y, part.width, part.height);
        int cx = Math.floorDiv(originX + work.x, k) * k, cy = Math.floorDiv(originY + work.y, k) * k;
        int cx1 = Math.floorDiv(originX + work.x + work.width + k - 1, k) * k;
        int cy1 = Math.floorDiv(originY + work.y + work.height + k - 1, k) * k;
        // cx and layer.x() are both multiples of k, so this division is exact and gives the cached
        // cell column.
        int sx = (cx - layer.x()) / k, sy = (cy - layer.y()) / k;
        int sw = (cx1 - cx) / k, sh = (cy1 - cy) / k;
        // The cached layer was built for an earlier area. A work rect outside its cells falls back
        // to painting the layer.
        if (sx < 0 || sy < 0 || sx + sw > layer.small().getWidth() || sy + sh > layer.small().getHeight())
            return false; // the cached layer does not cover the work rect: let it paint
        blend(g, layer.small().getSubimage(sx, sy, sw, sh), cx - originX, cy - originY,
            sw * k, sh * k, (float) s.opacity);
        if (recordHits) hitsOnly(g, box, x, y);
        return true;
    }

    private BlurredLayers.Layer keptLayer(Graphics2D g, Box box, double x, double y,
                                         java.awt.geom.AffineTransform onPage, java.awt.Rectangle area,
                                         double sigma) {
        BufferedImage img = PixelPool.image(area.width, area.height,
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D lg = img.createGraphics();
        lg.setRenderingHints(g.getRenderingHints());
        lg.translate(-area.x, -area.y);
        lg.transform(onPage);
        if (g.getClip() != null) lg.setClip(g.getClip());
        BufferedImage savedSurface = this.surface;
        java.awt.Rectangle savedNeeded = this.needed, savedKept = this.kept;
        int savedX = originX, savedY = originY;
        // Hits are off while the cache is built. fromKept records the box's hits itself after
        // blending.
        boolean savedHits = recordHits;
        this.surface = img;
        this.needed = null;
        this.kept = null;
        // The temporary surface sits at area.x/area.y. gridBlurred then aligns cells to the same
        // surface grid as an ordinary layer would.
        this.originX = area.x;
        this.originY = area.y;
        recordHits = false;
        BufferedImage small;
        try {
            contextBody(lg, box, x, y);
            small = gridBlurred(img, 0, 0, sigma);
        } finally {
            this.surface = savedSurface;
            this.needed = savedNeeded;
            this.kept = savedKept;
            this.originX = savedX;
            this.originY = savedY;
            recordHits = savedHits;
            lg.dispose();
            PixelPool.give(img);
        }
        int k = Blur.step(sigma);
        // The cached layer outlives this paint. It gets its own buffer, because small goes back to
        // PixelPool and may be handed out again.
        BufferedImage own = new BufferedImage(small.getWidth(), small.getHeight(), small.getType());
        int[] from = pixels(small), to = pixels(own);
        System.arraycopy(from, 0, to, 0, to.length);
        PixelPool.give(small);
        // The cached cells start on a k-aligned surface position, the same origin gridBlurred used
        // for this area. fromKept can then index them by (cx - x) / k.
        return new BlurredLayers.Layer(own, Math.floorDiv(area.x, k) * k, Math.floorDiv(area.y, k) * k, k, area);
    }

    private static BufferedImage copy(BufferedImage img, java.awt.Rectangle part) {
        BufferedImage out = PixelPool.uncleared(part.width, part.height, img.getType());
        int[] from = pixels(img), to = pixels(out);
        for (int y = 0; y < part.height; y++)
            System.arraycopy(from, (part.y + y) * img.getWidth() + part.x, to, y * part.width, part.width);
        return out;
    }

    /** A subtree that is not painted still reports its hits: paint the same walk against an empty
     * clip so nothing lands, but the geometry bookkeeping runs. */
    private void hitsOnly(Graphics2D g, Box box, double x, double y) {
        Graphics2D hg = (Graphics2D) g.create();
        // An empty clip makes every draw land nowhere, while hit() still records geometry.
        hg.clip(new java.awt.geom.Rectangle2D.Double());
        try {
            contextBody(hg, box, x, y);
        } finally {
            hg.dispose();
        }
    }

    /** Accumulates the page-space area a subtree can ink, its largest blur reach and whether a
     * backdrop filter is present. */
    private static final class Reach {
        java.awt.geom.Rectangle2D area;
        double blur;
        boolean backdrop;

        void add(java.awt.geom.Rectangle2D r, double grow) {
            java.awt.geom.Rectangle2D g = new java.awt.geom.Rectangle2D.Double(
                r.getX() - grow, r.getY() - grow, r.getWidth() + 2 * grow, r.getHeight() + 2 * grow);
            if (area == null) area = g;
            else area.add(g);
        }
    }

    /** The page-space rect a subtree can ink (borders, shadows, markers and text included), the
     * largest blur reach meeting it, and whether any backdrop filter reads the surface. */
    private void reach(Box box, double x, double y, Reach reach) {
        Style s = box.style;
        Reach own = new Reach();
        // An 8 px margin around every inked rect covers antialiasing and rounding.
        own.add(new java.awt.geom.Rectangle2D.Double(x, y, box.w, box.h), 8);
        if (!s.backdropFilter.equals("none")) reach.backdrop = true;
        for (Shadows.Shadow sh : Shadows.parse(s.boxShadow, s)) {
            if (sh.inset()) continue;
            own.add(new java.awt.geom.Rectangle2D.Double(x + sh.x(), y + sh.y(), box.w, box.h),
                Math.max(0, sh.spread()) + 8);
            own.blur = Math.max(own.blur, shadowBlurReach(sh));
        }
        if (box.marker != null) {
            double fs = (box.markerStyle != null ? box.markerStyle : s).fontSize;
            // Markers paint left of the content edge. The gutter allows ten font sizes: at 16 px,
            // 160 px to the left.
            own.add(new java.awt.geom.Rectangle2D.Double(x - 10 * fs, y, 10 * fs + box.w, box.h), 8);
        }
        if (box.lines != null) for (Box.Line line : box.lines) for (Box.Item it : line.items) {
            if (it.text == null) continue;
            double fs = it.style.fontSize;
            // A generous text box: one font size each side horizontally, two above the baseline
            // and one below. At 16 px that is 48 px tall.
            java.awt.geom.Rectangle2D t = new java.awt.geom.Rectangle2D.Double(
                x + it.x - fs, y + it.baselineY - 2 * fs, it.w + 2 * fs, 3 * fs);
            own.add(t, 8);
            for (Shadows.Shadow sh : Shadows.parse(it.style.textShadow, it.style)) {
                own.add(new java.awt.geom.Rectangle2D.Double(t.getX() + sh.x(), t.getY() + sh.y(),
                    t.getWidth(), t.getHeight()), 8);
                own.blur = Math.max(own.blur, shadowBlurReach(sh));
            }
        }
        reachChildren(box, x, y, own);
        java.awt.Shape cut = ClipPaths.shape(box, x, y);
        if (cut != null) {
            java.awt.geom.Rectangle2D within = cut.getBounds2D();
            java.awt.geom.Rectangle2D.intersect(own.area, new java.awt.geom.Rectangle2D.Double(
                within.getX() - 8, within.getY() - 8, within.getWidth() + 16, within.getHeight() + 16), own.area);
            if (own.area.isEmpty()) own.area = new java.awt.geom.Rectangle2D.Double(
                within.getX(), within.getY(), 0, 0);
        }
        reach.backdrop |= own.backdrop;
        reach.add(own.area, 0);
        // this subtree's own filter blur adds to the reach
        double filter = Filters.blurRadius(s.filter, s) * deviceScale;
        // A subtree's own filter blur stacks on top of the blur reach of its shadows. A blur of 5
        // at scale 2 gives filter 10, so at least 3*10+4 = 34 device px.
        reach.blur = Math.max(reach.blur, own.blur
            + (filter > 0 ? Math.max(3 * filter + 4, Filters.reach(s.filter, s, deviceScale) + 2) : 0));
    }

    /** The device-space blur reach of one shadow. */
    private double shadowBlurReach(Shadows.Shadow sh) {
        // Blurs of 0.25 or less count as sharp. Otherwise the reach is three times half the blur,
        // in device px, plus 2. Blur 10 at scale 2 gives ceil(30)+2 = 32.
        return sh.blur() <= 0.25 ? 0 : Math.ceil(sh.blur() / 2 * deviceScale * 3) + 2;
    }

    private void reachChildren(Box parent, double x, double y, Reach reach) {
        for (Box c : parent.children) {
            if (c.isText() || c.inner == Box.Inner.BREAK) continue;
            if (c.isInline()) {
                if (c.fragments != null) for (Box.Fragment f : c.fragments)
                    reach.add(new java.awt.geom.Rectangle2D.Double(x + f.x, y + f.y, f.w, f.h), 8);
                reachChildren(c, x, y, reach);
                continue;
            }
            // Fixed boxes add the scroll offset back here as context does, so their reach lands
            // where they paint.
            double cx = x + c.x, cy = y + c.y + (c.fixed ? scrollY : 0);
            java.awt.geom.AffineTransform t = transform(c, cx, cy);
            // A child whose transform cannot be drawn is skipped by context, so it inks nothing.
            if (t != null && !drawable(t)) continue;
            Reach inner = new Reach();
            reach(c, cx, cy, inner);
            // the child's reach is taken before its transform, then mapped through it
            reach.add(t == null ? inner.area : t.createTransformedShape(inner.area).getBounds2D(), 0);
            reach.backdrop |= inner.backdrop;
            reach.blur = Math.max(reach.blur, inner.blur);
        }
    }

    /** The box's CSS transform applied around its transform-origin; null when there is none or it
     * is the identity. */
    private java.awt.geom.AffineTransform transform(Box box, double x, double y) {
        String t = box.style.transform;
        if (t.equals("none")) return null;
        java.awt.geom.AffineTransform a = Transforms.parse(t, box.w, box.h, box.style);
        if (a == null || a.isIdentity()) return null;
        double[] origin = Transforms.origin(box.style.transformOrigin, box.w, box.h, box.style);
        // conjugate the transform around its origin
        java.awt.geom.AffineTransform full = new java.awt.geom.AffineTransform();
        // The box's transform is applied about its origin: translate to the pivot, transform,
        // translate back. For a box at (10, 20) with origin (50, 25), the pivot is (60, 45).
        full.translate(x + origin[0], y + origin[1]);
        full.concatenate(a);
        full.translate(-(x + origin[0]), -(y + origin[1]));
        return full;
    }

    /** Whether the transform is finite and not degenerate. */
    private static boolean drawable(java.awt.geom.AffineTransform t) {
        double det = t.getDeterminant();
        // A determinant of zero or one that underflows means the box collapses to a line or point.
        return Double.isFinite(det) && Math.abs(det) > Double.MIN_VALUE
            && Double.isFinite(t.getScaleX()) && Double.isFinite(t.getScaleY())
            && Double.isFinite(t.getShearX()) && Double.isFinite(t.getShearY())
            && Double.isFinite(t.getTranslateX()) && Double.isFinite(t.getTranslateY());
    }

    /** Positioned boxes and stacking contexts paint after the in-flow pass, in z-order. */
    private static boolean deferredBox(Box c) {
        return c.style.isPositioned() || c.style.createsStackingContext();
    }

    private void flow(Graphics2D g, Box box, double x, double y, List<Deferred> deferred) {
        java.awt.Shape savedClip = g.getClip();
        java.awt.Shape savedPageClip = pageClip;
        // The root's overflow never clips here.
        if (box.style.clips() && box.parent != null) {
            // overflow clips to the padding box
            java.awt.Shape inner = padding(box, x, y);
            Shapes.clip(g, inner);
            java.awt.Shape pageShape = pageTx.createTransformedShape(inner);
            pageClip = pageClip == null ? pageShape : intersect(pageClip, pageShape);
        }
        if (box.marker != null && !collecting) marker(g, box, x, y);
        for (Box c : box.children) {
            if (c.isText() || c.inner == Box.Inner.BREAK) continue;
            if (c.isInline()) {
                // inline boxes paint on the line pass; only their deferred descendants are collected
                if (collecting) collectInline(g, c, x, y, deferred);
                continue;
            }
            // atomic inlines are painted by the line-item loop
            if (c.atomic && box.lines != null && !deferredBox(c)) continue;
            double cx = x + c.x, cy = y + c.y;
            if (deferredBox(c)) {
                if (collecting) deferred.add(new Deferred(c, cx, cy, g.getClip(), pageClip, deferred.size()));
                continue;
            }
            // A hidden box with children is still walked, since its descendants can paint.
            if (c.style.hidden() && c.children.isEmpty()) continue;
            if (!collecting) background(g, c, cx, cy);
            flow(g, c, cx, cy, deferred);
        }
        if (box.lines != null && !collecting) lines(g, box, x, y);
        g.setClip(savedClip);
        pageClip = savedPageClip;
    }

    /** Collects deferred descendants under inline boxes without painting anything. */
    private void collectInline(Graphics2D g, Box inline, double x, double y, List<Deferred> deferred) {
        for (Box c : inline.children) {
            if (c.isText() || c.inner == Box.Inner.BREAK) continue;
            if (c.isInline()) {
                // Inline boxes pass the block's x/y down unchanged. Their children's positions are
                // relative to the containing block, not to the inline box.
                collectInline(g, c, x, y, deferred);
                continue;
            }
            // Only deferred boxes under inlines are collected. Atomic inlines that are not
            // deferred paint from the line items.
            if (deferredBox(c))
                deferred.add(new Deferred(c, x + c.x, y + c.y, g.getClip(), pageClip, deferred.size()));
        }
    }

    private static java.awt.Shape intersect(java.awt.Shape a, java.awt.Shape b) {
        java.awt.geom.Area area = new java.awt.geom.Area(a);
        area.intersect(new java.awt.geom.Area(b));
        return area;
    }

    private void lines(Graphics2D g, Box block, double x, double y) {
        inlineDecorations(g, block, x, y);
        for (Box.Line line : block.lines) {
            budget.check();
            for (Box.Item it : line.items) {
                if (it.text != null) {
                    text(g, it, x, y);
                } else if (it.box != null) {
                    Box ab = it.box;
                    if (deferredBox(ab)) continue;
                    if (ab.style.hidden()) continue;
                    double ax = x + ab.x, ay = y + ab.y;
                    context(g, ab, ax, ay);
                }
            }
        }
    }

    /** Inline backgrounds and borders, one per fragment, painted before the line's text. */
    private void inlineDecorations(Graphics2D g, Box parent, double x, double y) {
        for (Box c : parent.children) {
            if (!c.isInline() || c.isText()) continue;
            if (c.fragments != null && !c.style.hidden()) {
                for (Box.Fragment f : c.fragments) fragment(g, c, f, x, y);
            }
            inlineDecorations(g, c, x, y);
        }
    }

    private void fragment(Graphics2D g, Box box, Box.Fragment f, double x, double y) {
        Style s = box.style;
        double fx = x + f.x, fy = y + f.y;
        java.awt.geom.Rectangle2D r = new java.awt.geom.Rectangle2D.Double(fx, fy, Math.max(0, f.w), f.h);
        double[] radii = Shapes.radii(box);
        java.awt.Shape shape = Shapes.rect(r.getX(), r.getY(), r.getWidth(), r.getHeight(), radii);

        if (paints(g, r.getX(), r.getY(), r.getWidth(), r.getHeight(), List.of())) {
            if (s.backgroundColor >>> 24 != 0) {
                g.setColor(new java.awt.Color(s.backgroundColor, true));
                g.fill(shape);
            }
            if (!s.backgroundImages.isEmpty()) {
                Backgrounds.paint(g, s, res, r, shape, drawnBounds(), budget);
            }
            // left and right borders only on the first and last fragments
            double left = f.first ? box.b[3] : 0, right = f.last ? box.b[1] : 0;
            drawBorders(g, s, r, radii, new double[]{box.b[0], right, box.b[2], left});
        }
        // an anchor hit region covers its wrapped fragments too
        hit(shape, s, box.element != null ? box.element : box.owner);
    }

    private void text(Graphics2D g, Box.Item it, double x, double y) {
        Style s = it.style;
        if (s.hidden()) return;
        String text = it.text;
        // undecorated whitespace runs only record a hit area
        if (text.isBlank() && s.textDecorationLine.equals("none")) {
            hit(new java.awt.geom.Rectangle2D.Double(x + it.x, y + it.baselineY - s.fontSize, it.w, s.fontSize * 1.2), s, it.box.owner);
            return;
        }
        double tx = x + it.x, ty = y + it.baselineY;
        Font font = it.font;

        java.util.List<Shadows.Shadow> shadows = Shadows.parse(s.textShadow, s);
        // a margin of two font sizes plus the biggest shadow offset and blur (three sigmas)
        java.awt.geom.Rectangle2D vis = visible(g, drawnBounds());
        // Culling margin: two font sizes, or for each shadow two font sizes plus its larger offset
        // plus three blurs. At 16 px with shadow (4, 2) blur 6: max(32, 32+4+18) = 54.
        double reach = 2 * Math.max(s.fontSize, font.getSize2D());
        for (Shadows.Shadow sh : shadows) reach = Math.max(reach, 2 * s.fontSize
            + Math.max(Math.abs(sh.x()), Math.abs(sh.y())) + 3 * sh.blur());
        // A null visible rect (empty, or a transform without an inverse) skips the glyphs, but the
        // hit area is still recorded.
        if (vis == null || ty + reach < vis.getMinY() || ty - reach > vis.getMaxY()
            || tx + Math.max(0, it.w) + reach < vis.getMinX() || tx - reach > vis.getMaxX()) {
            // outside the drawn area: hit regions stay truthful but the glyphs are skipped
            Fonts.Metrics m = shaper.fonts().metrics(font);
            hit(new java.awt.geom.Rectangle2D.Double(tx, ty - m.ascent(), it.w, m.ascent() + m.descent()),
                s, it.box.owner);
            return;
        }
        // shadows paint underneath, first listed on top
        for (int i = shadows.size() - 1; i >= 0; i--) {
            Shadows.Shadow sh = shadows.get(i);
            // Shadows blurred by more than 0.25 go through the blur path. Sharper ones are just
            // the glyphs in the shadow colour, skipped when that colour is fully transparent.
            if (sh.blur() > 0.25) Shadows.text(g, shaper, text, font, tx + sh.x(), ty + sh.y(),
                sh, deviceScale, neededBounds(), budget);
            else if (sh.color() >>> 24 != 0) {
                g.setColor(new java.awt.Color(sh.color(), true));
                glyphs(g, it, text, font, tx + sh.x(), ty + sh.y());
            }
        }

        Integer fill = s.textFillColor;
        // The text is stencilled only when background images are present. Otherwise it paints in
        // its fill or text colour.
        boolean clipText = s.backgroundClips.contains("text") && !s.backgroundImages.isEmpty();
        Box owner = backgroundOwner(it.box, s);

        if (clipText && owner != null) {
            java.awt.geom.Rectangle2D area = ownerArea(owner, x, y, it);
            gradientText(g, s, text, font, tx, ty, area);
        } else {
            int color = fill != null ? fill : s.color;
            if (color >>> 24 != 0) {
                g.setColor(new java.awt.Color(color, true));
                glyphs(g, it, text, font, tx, ty);
            }
        }

        decorations(g, it, tx, ty);
        // record the text's hit area
        Fonts.Metrics m = shaper.fonts().metrics(font);
        hit(new java.awt.geom.Rectangle2D.Double(tx, ty - m.ascent(), it.w, m.ascent() + m.descent()), s, it.box.owner);
    }

    /** Word-spaced runs paint word by word, adding the item's spacing after each space. */
    private void glyphs(Graphics2D g, Box.Item it, String text, Font font, double tx, double ty) {
        if (it.spacing != 0) {
            double cx = tx;
            // The split keeps each space with the word before it. "a b  c" gives "a ", "b ", " ",
            // "c", and spacing is added after every piece that ends in a space.
            for (String word : text.split("(?<= )")) {
                shaper.draw(g, word, font, cx, ty);
                cx += shaper.width(word, font) + (word.endsWith(" ") ? it.spacing : 0);
            }
        } else {
            shaper.draw(g, text, font, tx, ty);
        }
    }

    /** The box background painted into an alpha stencil of the glyphs (background-clip: text). */
    private void gradientText(Graphics2D g, Style s, String text, Font font, double tx, double ty,
                              java.awt.geom.Rectangle2D area) {
        // the stencil covers exactly the glyph bounds in device space
        java.awt.geom.AffineTransform dev = g.getTransform();
        java.awt.Shape glyphs = shaper.outline(text, font, tx, ty);
        java.awt.Rectangle r = dev.createTransformedShape(glyphs.getBounds2D()).getBounds();
        r.grow(2, 2); // AA coverage
        // Stencils larger than MAX_CUT_PIXELS are not drawn, and the text paints nothing.
        if (r.width <= 0 || r.height <= 0 || (long) r.width * r.height > MAX_CUT_PIXELS) return;
        BufferedImage mask = PixelPool.image(r.width, r.height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D mg = mask.createGraphics();
        mg.setRenderingHints(g.getRenderingHints());
        mg.translate(-r.x, -r.y);
        mg.transform(dev);
        mg.setColor(java.awt.Color.WHITE);
        shaper.draw(mg, text, font, tx, ty);
        // SrcIn keeps the background only where the glyphs left alpha in the stencil.
        mg.setComposite(java.awt.AlphaComposite.SrcIn);
        if (s.backgroundColor >>> 24 != 0) {
            mg.setColor(new java.awt.Color(s.backgroundColor, true));
            mg.fill(area);
        }
        Backgrounds.paint(mg, s, res, area, area, new java.awt.Rectangle(r.width, r.height), budget);
        mg.dispose();
        // composite the stencil in device space
        java.awt.geom.AffineTransform saved = g.getTransform();
        g.setTransform(new java.awt.geom.AffineTransform());
        g.drawImage(mask, r.x, r.y, null);
        g.setTransform(saved);
        PixelPool.give(mask);
    }

    /** The nearest non-text box, starting at the text's own box, whose style carries the background
     * the text clips to; otherwise the text box's parent. */
    private static Box backgroundOwner(Box textBox, Style s) {
        // Compares style identity: the owner is the first non-text box whose style object is the
        // text item's own.
        for (Box b = textBox; b != null; b = b.parent)
            if (b.style == s && !b.isText()) return b;
        return textBox.parent;
    }

    private static java.awt.geom.Rectangle2D ownerArea(Box owner, double x, double y, Box.Item it) {
        if (owner.isInline() && owner.fragments != null && !owner.fragments.isEmpty()) {
            // an inline owner spans the bounding box of all its fragments
            Box.Fragment f0 = owner.fragments.get(0);
            double minX = f0.x, maxX = f0.x + f0.w, minY = f0.y, maxY = f0.y + f0.h;
            for (Box.Fragment f : owner.fragments) {
                minX = Math.min(minX, f.x);
                maxX = Math.max(maxX, f.x + f.w);
                minY = Math.min(minY, f.y);
                maxY = Math.max(maxY, f.y + f.h);
            }
            return new java.awt.geom.Rectangle2D.Double(x + minX, y + minY, maxX - minX, maxY - minY);
        }
        // A block owner spans from the block's corner and widens to cover an item that runs past
        // its width. Its height is at least 1.
        return new java.awt.geom.Rectangle2D.Double(x, y,
            Math.max(owner.w, it.x + it.w), Math.max(owner.h, 1));
    }

    /** Draws text-decoration (line/style/color) under, over or through a text item. */
    private void decorations(Graphics2D g, Box.Item it, double tx, double ty) {
        Style s = it.style;
        String line = s.textDecorationLine;
        if (line.equals("none")) return;
        int color = s.textDecorationColor != null ? s.textDecorationColor : s.color;
        java.awt.font.LineMetrics lm = it.font.getLineMetrics("x", Fonts.FRC);
        // One fifteenth of the font size, at least 1: a 30 px font gets a 2 px line.
        double thick = Math.max(1, s.fontSize / 15);
        g.setColor(new java.awt.Color(color, true));
        java.awt.Stroke old = g.getStroke();
        float[] dash = switch (s.textDecorationStyle) {
            case "dashed" -> new float[]{(float) (thick * 3), (float) (thick * 2)};
            case "dotted" -> new float[]{(float) thick, (float) thick};
            default -> null; // everything else paints as one solid line
        };
        g.setStroke(new java.awt.BasicStroke((float) thick, java.awt.BasicStroke.CAP_BUTT,
            java.awt.BasicStroke.JOIN_MITER, 10, dash, 0));
        double w = it.w;
        String text = it.text;
        if (text.endsWith(" ")) // trailing spaces take no decoration
            w -= shaper.width(" ", it.font) * (text.length() - text.stripTrailing().length());
        if (line.contains("underline")) {
            // The underline sits at least one thickness below the baseline, so it never touches
            // it.
            double uy = ty + Math.max(thick, lm.getUnderlineOffset() + thick / 2);
            g.draw(new java.awt.geom.Line2D.Double(tx, uy, tx + w, uy));
        }
        if (line.contains("line-through")) {
            double sy = ty + lm.getStrikethroughOffset();
            g.draw(new java.awt.geom.Line2D.Double(tx, sy, tx + w, sy));
        }
        if (line.contains("overline")) {
            double oy = ty - lm.getAscent() + thick;
            g.draw(new java.awt.geom.Line2D.Double(tx, oy, tx + w, oy));
        }
        g.setStroke(old);
    }

    /** Bullets and numbers in the gutter left of the content edge, on the item's baseline. */
    private void marker(Graphics2D g, Box li, double x, double y) {
        if (Double.isNaN(li.baseline)) return;
        // the ::marker style when present
        Style s = li.markerStyle != null ? li.markerStyle : li.style;
        Font font = shaper.withSpacing(shaper.fonts().font(s.fontFamilies, s.fontWeight, s.italic, s.fontSize), 0);
        String text = li.marker;
        // A single non-letter, non-digit marker is drawn as a shape. Anything else, such as "1.",
        // is drawn as text.
        boolean bullet = text.length() == 1 && !Character.isLetterOrDigit(text.charAt(0));
        double by = y + li.baseline;
        g.setColor(new java.awt.Color(s.color, true));
        if (bullet) {
            // a fixed ratio of the font size
            double size = s.fontSize * 0.35;
            // At 16 px the bullet is 5.6 px wide and centred 8 + 2.8 px left of the content edge,
            // or one bullet width inside it for inside markers.
            double cx = x + li.contentX() - s.fontSize * 0.5 - size / 2;
            if (s.listStylePosition.equals("inside")) cx = x + li.contentX() + size;
            double cy = by - s.fontSize * 0.3;
            java.awt.Shape dot = switch (text) {
                case "\u25e6" -> new java.awt.geom.Ellipse2D.Double(cx - size / 2, cy - size / 2, size, size);
                case "\u25aa" -> new java.awt.geom.Rectangle2D.Double(cx - size / 2, cy - size / 2, size, size);
                default -> new java.awt.geom.Ellipse2D.Double(cx - size / 2, cy - size / 2, size, size);
            };
            // the white bullet is an outlined circle
            if (text.equals("\u25e6")) {
                g.setStroke(new java.awt.BasicStroke((float) Math.max(1, s.fontSize / 16)));
                g.draw(dot);
            } else g.fill(dot);
        } else {
            // the marker text ends a space's width before the content edge
            double w = shaper.width(text + " ", font);
            double mx = x + li.contentX() - w;
            shaper.draw(g, text, font, mx, by);
        }
    }

    /** The padding box, its corner radii inset by the border widths. */
    private java.awt.Shape padding(Box b, double x, double y) {
        double[] r = Shapes.inset(Shapes.radii(b), b.b[0], b.b[1], b.b[2], b.b[3]);
        return Shapes.rect(x + b.b[3], y + b.b[0], b.w - b.b[1] - b.b[3], b.h - b.b[0] - b.b[2], r);
    }

    private void background(Graphics2D g, Box b, double x, double y) {
        budget.check();
        Style s = b.style;
        double[] radii = Shapes.radii(b);
        java.awt.Shape border = Shapes.rect(x, y, b.w, b.h, radii);
        // hidden boxes (and their shadows) paint nothing but still record their hit area
        List<Shadows.Shadow> shadows = s.hidden() ? List.of() : Shadows.parse(s.boxShadow, s);
        if (!s.hidden() && paints(g, x, y, b.w, b.h, shadows)) {
            // outer shadows, first listed on top
            for (int i = shadows.size() - 1; i >= 0; i--) {
                Shadows.Shadow sh = shadows.get(i);
                if (!sh.inset())
                    Shadows.outer(g, x, y, b.w, b.h, radii, sh, deviceScale, neededBounds(), budget);
            }
            // backdrop-filter works on what is already on the surface under the box
            if (!s.backdropFilter.equals("none") && surface != null) {
                Filters.backdrop(g, surface, border, s, deviceScale, originX, originY, needed, budget);
            }

            // background-clip sets where color and images paint (border/padding/content box)
            java.awt.Shape shape = switch (Backgrounds.pick(s.backgroundClips, 0, "border-box")) {
                case "padding-box" -> padding(b, x, y);
                case "content-box" -> Shapes.rect(x + b.contentX(), y + b.contentY(),
                    b.contentW(), b.contentH(), Shapes.inset(radii,
                    b.b[0] + b.p[0], b.b[1] + b.p[1], b.b[2] + b.p[2], b.b[3] + b.p[3]));
                default -> border;
            };
            boolean textClip = s.backgroundClips.contains("text");
            if (!textClip && s.backgroundColor >>> 24 != 0) {
                g.setColor(new java.awt.Color(s.backgroundColor, true));
                g.fill(shape);
            }
            if (!textClip && !s.backgroundImages.isEmpty()) {
                // images are positioned in the padding box
                java.awt.geom.Rectangle2D.Double area = new java.awt.geom.Rectangle2D.Double(
                    x + b.b[3], y + b.b[0], b.w - b.b[1] - b.b[3], b.h - b.b[0] - b.b[2]);
                Backgrounds.paint(g, s, res, area, shape, drawnBounds(), budget);
            }
            // Replaced content paints over the background, but under inset shadows and borders.
            if (b.inner == Box.Inner.REPLACED) replaced(g, b, x, y, radii);
            for (Shadows.Shadow sh : shadows) {
                if (sh.inset())
                    Shadows.inner(g, padding(b, x, y), sh, deviceScale, neededBounds(), budget);
            }
            drawBorders(g, s, new java.awt.geom.Rectangle2D.Double(x, y, b.w, b.h), radii, b.b);
        }
        // Recorded whether or not the box painted, so culled and hidden boxes keep hit areas.
        hit(border, s, b.element != null ? b.element : b.owner);
    }

    /** For the canvas-propagated box (its background went to the canvas): only its borders. */
    private void bordersOnly(Graphics2D g, Box b, double x, double y) {
        double[] radii = Shapes.radii(b);
        drawBorders(g, b.style, new java.awt.geom.Rectangle2D.Double(x, y, b.w, b.h), radii, b.b);
        hit(Shapes.rect(x, y, b.w, b.h, radii), b.style, b.element);
    }

    /** Records a hit area in page coordinates with the current page clip. Hidden geometry records
     * too, flagged unreachable by pointer events. */
    private void hit(java.awt.Shape s, Style style, Element e) {
        // Stores the shape mapped through the current page transform, with the page clip at the
        // time of painting.
        if (e != null && recordHits) hits.add(new Hit(pageTx.createTransformedShape(s), pageClip, e,
            !style.hidden() && !style.pointerEvents.equals("none")));
    }

    /** The whole drawable, as a rect. */
    private java.awt.Rectangle surfaceBounds() {
        return new java.awt.Rectangle(surface.getWidth(), surface.getHeight());
    }

    /** The device slice wanted in this paint: the surface met with the needed rect. */
    private java.awt.Rectangle neededBounds() {
        java.awt.Rectangle all = surfaceBounds();
        return needed == null ? all : all.intersection(needed);
    }

    /** The slice this paint draws into: the needed rect grown by two pixels, within the surface. */
    private java.awt.Rectangle drawnBounds() {
        java.awt.Rectangle all = surfaceBounds();
        if (needed == null) return all;
        java.awt.Rectangle n = new java.awt.Rectangle(needed);
        // Two pixels of slack around the needed rect, for antialiased edges.
        n.grow(2, 2);
        return all.intersection(n);
    }

    /**
     * Whether the box's painted area, or one of its outer shadows with its blur, can reach the
     * drawn device range; always true without a needed rect.
     */
    private boolean paints(Graphics2D g, double x, double y, double w, double h, List<Shadows.Shadow> shadows) {
        if (needed == null) return true;
        java.awt.Rectangle drawn = drawnBounds();
        if (drawn.isEmpty()) return false;
        java.awt.geom.AffineTransform dev = g.getTransform();
        // The 8 px margin matches the one reach() adds around a box.
        if (reaches(dev, x - 8, y - 8, w + 16, h + 16, 0, drawn)) return true;
        for (Shadows.Shadow sh : shadows) {
            if (sh.inset()) continue;
            double grow = Math.max(0, sh.spread()) + 8;
            if (reaches(dev, x + sh.x() - grow, y + sh.y() - grow, w + 2 * grow, h + 2 * grow, shadowBlurReach(sh), drawn))
                return true;
        }
        return false;
    }

    private static boolean reaches(java.awt.geom.AffineTransform dev, double x, double y, double w, double h,
                                   double grow, java.awt.Rectangle drawn) {
        // the device bounds of the four transformed corners
        double[] p = {x, y, x + w, y, x, y + h, x + w, y + h};
        dev.transform(p, 0, p, 0, 4);
        double x0 = Math.min(Math.min(p[0], p[2]), Math.min(p[4], p[6])),
               x1 = Math.max(Math.max(p[0], p[2]), Math.max(p[4], p[6]));
        double y0 = Math.min(Math.min(p[1], p[3]), Math.min(p[5], p[7])),
               y1 = Math.max(Math.max(p[1], p[3]), Math.max(p[5], p[7]));
        // Overlap test on the device bounds, widened by the blur reach. Touching edges count as
        // reaching.
        return !(x1 + grow < drawn.x || x0 - grow > drawn.x + drawn.width
            || y1 + grow < drawn.y || y0 - grow > drawn.y + drawn.height);
    }

    /** The surface rect mapped back into g's user space and met with its clip; null when empty or
     * the transform cannot be inverted. */
    static java.awt.geom.Rectangle2D visible(Graphics2D g, java.awt.Rectangle surface) {
        java.awt.geom.Rectangle2D r;
        try {
            r = g.getTransform().createInverse()
                .createTransformedShape(surface).getBounds2D();
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            return null;
        }
        java.awt.Shape clip = g.getClip();
        if (clip != null) java.awt.geom.Rectangle2D.intersect(r, clip.getBounds2D(), r);
        return r.isEmpty() ? null : r;
    }

    private void drawBorders(Graphics2D g, Style s, java.awt.geom.Rectangle2D r, double[] radii, double[] widths) {
        // nothing to draw unless some edge has positive width and a painted color
        boolean any = false;
        for (int i = 0; i < 4; i++)
            if (widths[i] > 0 && s.borderColor[i] >>> 24 != 0) any = true;
        if (!any) return;
        double t = widths[0], rt = widths[1], bt = widths[2], lt = widths[3];
        java.awt.Shape outer = Shapes.rect(r.getX(), r.getY(), r.getWidth(), r.getHeight(), radii);
        java.awt.Shape inner = Shapes.rect(r.getX() + lt, r.getY() + t, r.getWidth() - lt - rt,
            r.getHeight() - t - bt, Shapes.inset(radii, t, rt, bt, lt));

        // Sides count as the same when colour, style, and whether the width is positive all match.
        // Their widths may differ.
        boolean same = true;
        for (int i = 1; i < 4; i++)
            if (s.borderColor[i] != s.borderColor[0] || !s.borderStyle[i].equals(s.borderStyle[0])
                || (widths[i] > 0) != (widths[0] > 0)) {
                same = false;
            }
        String style = s.borderStyle[0];
        // uniform dashed/dotted borders are stroked along the middle of the edges
        if (same && (style.equals("dashed") || style.equals("dotted"))) {
            double w = widths[0];
            // Dots are 0.01 px dashes with round caps, so each dot is w across and dots sit about
            // 2w apart: a 3 px border gets a dot every 6 px. The stroke uses the top width on
            // every side.
            g.setColor(new java.awt.Color(s.borderColor[0], true));
            // dots are near-zero dashes with round caps
            float[] dash = style.equals("dotted")
                ? new float[]{0.01f, (float) (w * 2)} : new float[]{(float) (w * 3), (float) (w * 2)};
            java.awt.Stroke old = g.getStroke();
            g.setStroke(new java.awt.BasicStroke((float) w, style.equals("dotted") ? java.awt.BasicStroke.CAP_ROUND : java.awt.BasicStroke.CAP_BUTT,
                java.awt.BasicStroke.JOIN_MITER, 10, dash, 0));
            // The stroke is centred half a width in from the outer edge, so it covers exactly the
            // border rim.
            g.draw(Shapes.rect(r.getX() + w / 2, r.getY() + w / 2,
                r.getWidth() - w, r.getHeight() - w, Shapes.inset(radii, w / 2, w / 2, w / 2, w / 2)));
            g.setStroke(old);
        } else if (same) {
            // rectangular rings may be filled pixel-wise; everything else fills the geometric rim
            g.setColor(new java.awt.Color(shade(s.borderColor[0], style, 0), true));
            // Falls through to the geometric ring when fillPixels returns false.
            if (outer instanceof java.awt.geom.Rectangle2D outerRect
                && inner instanceof java.awt.geom.Rectangle2D innerRect
                && Shapes.fillPixels(g, outerRect, innerRect))
                return;
            // Even-odd winding leaves the hole inside the inner shape unfilled.
            java.awt.geom.Path2D.Double ring = new java.awt.geom.Path2D.Double(java.awt.geom.Path2D.WIND_EVEN_ODD);
            ring.append(outer, false);
            ring.append(inner, false);
            g.fill(ring);
        } else
        {
            double x0 = r.getX(), y0 = r.getY(), x1 = r.getMaxX(), y1 = r.getMaxY();
            double ix0 = x0 + lt, iy0 = y0 + t, ix1 = x1 - rt, iy1 = y1 - bt;
            java.awt.geom.Area ring = new java.awt.geom.Area(outer);
            ring.subtract(new java.awt.geom.Area(inner));
            // Each side's trapezoid runs from its outer corners to its inner ones. Cut to the
            // ring, adjoining sides meet on the corner diagonals.
            double[][] quads = {
                {x0, y0, x1, y0, ix1, iy0, ix0, iy0}, // top
                {x1, y0, x1, y1, ix1, iy1, ix1, iy0}, // right
                {x1, y1, x0, y1, ix0, iy1, ix1, iy1}, // bottom
                {x0, y1, x0, y0, ix0, iy0, ix0, iy1}  // left
            };
            for (int i = 0; i < 4; i++) {
                if (widths[i] <= 0 || s.borderColor[i] >>> 24 == 0 || s.borderStyle[i].equals("none") || s.borderStyle[i].equals("hidden")) continue;
                java.awt.geom.Path2D.Double q = new java.awt.geom.Path2D.Double();
                double[] p = quads[i];
                q.moveTo(p[0], p[1]);
                q.lineTo(p[2], p[3]);
                q.lineTo(p[4], p[5]);
                q.lineTo(p[6], p[7]);
                q.closePath();
                java.awt.geom.Area side = new java.awt.geom.Area(q);
                side.intersect(ring); // keeps the corner split along the diagonal
                g.setColor(new java.awt.Color(shade(s.borderColor[i], s.borderStyle[i], i), true));
                g.fill(side);
            }
        }
    }

    /** inset / outset / groove / ridge darken one pair of sides; other styles draw flat. */
    private static int shade(int argb, String style, int side) {
        boolean dark = switch (style) {
            // Sides are numbered top, right, bottom, left. inset and groove darken top and left;
            // outset and ridge darken right and bottom.
            case "inset", "groove" -> side == 0 || side == 3;
            case "outset", "ridge" -> side == 1 || side == 2;
            default -> false;
        };
        if (!dark) return argb;
        // Darkened channels keep two thirds: 0xff becomes 170. Alpha is unchanged.
        int r = ((argb >> 16) & 0xff) * 2 / 3, g = ((argb >> 8) & 0xff) * 2 / 3, b = (argb & 0xff) * 2 / 3;
        return (argb & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    private void replaced(Graphics2D g, Box b, double x, double y, double[] radii) {
        double cx = x + b.contentX(), cy = y + b.contentY();
        double cw = b.contentW(), ch = b.contentH();
        if (b.picture != null) {
            java.awt.Shape old = g.getClip();
            Shapes.clip(g, Shapes.rect(cx, cy, cw, ch,
                Shapes.inset(radii, b.b[0] + b.p[0], b.b[1] + b.p[1], b.b[2] + b.p[2], b.b[3] + b.p[3])));
            // object-fit: fill stretches, cover crops to fill, contain letterboxes
            double nw = b.picture.width(), nh = b.picture.height();
            // A picture with no positive intrinsic size is treated as exactly the content box
            // size.
            if (nw <= 0 || nh <= 0) {
                nw = cw;
                nh = ch;
            }
            double dw = cw, dh = ch;
            // Any other object-fit, including fill, stretches to the content box.
            switch (b.style.objectFit) {
                case "cover" -> {
                    double sc = Math.max(cw / nw, ch / nh);
                    dw = nw * sc;
                    dh = nh * sc;
                }
                case "contain", "scale-down" -> {
                    double sc = Math.min(cw / nw, ch / nh);
                    // scale-down is contain, but never enlarged past the intrinsic size.
                    if (b.style.objectFit.equals("scale-down")) sc = Math.min(sc, 1);
                    dw = nw * sc;
                    dh = nh * sc;
                }
                case "none" -> {
                    dw = nw;
                    dh = nh;
                }
            }
            // The free space is negative when the image overflows. A 400x400 image covering
            // 200x100 is drawn at 200x200, and centring puts it at y -50.
            double[] pos = objectPosition(b.style, cw - dw, ch - dh);
            b.picture.draw(g, cx + pos[0], cy + pos[1], dw, dh);
            g.setClip(old);
        } else if (b.control != null) {
            Controls.draw(g, b, cx, cy, cw, ch, shaper);
        }
    }

    private static double[] objectPosition(Style s, double freeX, double freeY) {
        List<String> p = Values.splitSpaces(s.objectPosition.toLowerCase(java.util.Locale.ROOT));
        // Missing components default to 50%, so an empty value centres.
        String a = p.isEmpty() ? "50%" : p.get(0), b = p.size() > 1 ? p.get(1) : "50%";
        return new double[]{pos(a, freeX, s), pos(b, freeY, s)};
    }

    private static double pos(String v, double free, Style s) {
        return switch (v) {
            case "left", "top" -> 0;
            case "center" -> free / 2;
            case "right", "bottom" -> free;
            default -> {
                Len l = Len.parse(v, s.context);
                // A value that does not parse as a length falls back to centring.
                yield l == null ? free / 2 : l.of(free);
            }
        };
    }

    /** Sets where the drawable's origin sits on the surface. */
    public Painter origin(int x, int y) {
        this.originX = x;
        this.originY = y;
        return this;
    }

    /** The device-space reach of every blur in a style set at a given render scale. */
    public static int blurReach(Iterable<Style> styles, double scale) {
        int reach = 0;
        for (Style s : styles) {
            if (!s.backdropFilter.equals("none")) reach = Math.max(reach, Filters.backdropPad(Filters.backdropBlur(s), scale));
            if (!s.filter.equals("none")) reach = Math.max(reach, Filters.reach(s.filter, s, scale));
        }
        return reach;
    }

    /** The CSS-px reach of a box's own filter (0 without one). */
    public static double filterReach(Style s, double scale) {
        // Filters.reach is in device px, so dividing by the scale gives CSS px.
        return s.filter.equals("none") ? 0 : Filters.reach(s.filter, s, scale) / scale;
    }

    static int[] pixels(BufferedImage img) {
        // Only valid for images backed by an int buffer, such as the TYPE_INT_* images used here.
        return ((java.awt.image.DataBufferInt) img.getRaster().getDataBuffer()).getData();
    }
}
