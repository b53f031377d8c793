/*
 * Paints the inner look of form controls into a rectangle, choosing by b.control and reading
 * b.controlValue and b.controlText. Checkboxes and radios paint only when their value is above
 * zero, range and progress clamp the value to a 0..1 fill fraction, and a color control fills a
 * swatch from its text. Every other control draws its text in the box's font, clipped to the
 * rectangle, with a dropdown arrow for select. Colour and stroke set on g are left in place
 * afterward, and only the clip is restored.
 */
package ai.resourcepack.ui.html.paint;

import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.layout.Box;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.html.text.Fonts;
import ai.resourcepack.ui.html.text.TextShaper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/** Paints native form widgets. */
final class Controls {
    private Controls() {}

    static void draw(Graphics2D g, Box b, double x, double y, double w, double h, TextShaper shaper) {
        Style s = b.style;
        switch (b.control) {
            case "checkbox", "radio" -> {
                // A value of zero or less counts as unchecked and paints nothing.
                if (b.controlValue <= 0) return;
                g.setColor(new Color(0xFF0075FF, true));
                if (b.control.equals("radio")) {
                    // The radio dot is half the smaller side, centred in the box.
                    double d = Math.min(w, h) * 0.5;
                    g.fill(new Ellipse2D.Double(x + (w - d) / 2, y + (h - d) / 2, d, d));
                } else {
                    // The checkbox fill runs 1px past each edge, and the tick's stroke is w/7 with
                    // a 1.5 floor, so a 14-wide box gets a 2px stroke.
                    g.fill(new RoundRectangle2D.Double(x - 1, y - 1, w + 2, h + 2, 3, 3));
                    g.setColor(Color.WHITE);
                    Path2D.Double tick = new Path2D.Double();
                    tick.moveTo(x + w * 0.2, y + h * 0.52);
                    tick.lineTo(x + w * 0.42, y + h * 0.74);
                    tick.lineTo(x + w * 0.8, y + h * 0.28);
                    g.setStroke(new BasicStroke((float) Math.max(1.5, w / 7), BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND));
                    g.draw(tick);
                }
            }
            case "range" -> {
                // The thumb is centred on the end of the filled part, with a radius of at most 8
                // and at most half the height: at w = 100 and value 0.3 the fill is 30 wide and
                // the thumb centre sits at x + 30.
                double cy = y + h / 2, t = Math.max(0, Math.min(1, b.controlValue));
                g.setColor(new Color(0xFFDDDDDD, true));
                g.fill(new RoundRectangle2D.Double(x, cy - 2, w, 4, 4, 4));
                g.setColor(new Color(0xFF0075FF, true));
                g.fill(new RoundRectangle2D.Double(x, cy - 2, w * t, 4, 4, 4));
                double r = Math.min(8, h / 2);
                g.fill(new Ellipse2D.Double(x + w * t - r, cy - r, r * 2, r * 2));
            }
            case "progress" -> {
                // NaN counts as 0, and arcs equal to the height give both bars rounded ends.
                double t = Math.max(0, Math.min(1, Double.isNaN(b.controlValue) ? 0 : b.controlValue));
                Shape track = new RoundRectangle2D.Double(x, y, w, h, h, h);
                g.setColor(new Color(0xFFE5E5E5, true));
                g.fill(track);
                g.setColor(new Color(0xFF0075FF, true));
                g.fill(new RoundRectangle2D.Double(x, y, w * t, h, h, h));
            }
            case "color" -> {
                // Text that does not parse as a colour falls back to opaque black; the swatch is
                // inset 2px, with its size clamped at zero.
                Integer c = Values.color(b.controlText, 0xFF000000);
                g.setColor(new Color(c == null ? 0xFF000000 : c, true));
                g.fill(new Rectangle2D.Double(x + 2, y + 2, Math.max(0, w - 4), Math.max(0, h - 4)));
            }
            default -> { // text-like fields, buttons and selects: text plus any affordance
                String text = b.controlText == null ? "" : b.controlText;
                Font font = shaper.withSpacing(shaper.fonts().font(s.fontFamilies, s.fontWeight, s.italic, s.fontSize),
                        s.letterSpacing);
                Fonts.Metrics m = shaper.fonts().metrics(font);
                double tw = shaper.width(text, font);
                int color = s.color;
                // Placeholder text is painted grey in place of the style colour.
                if (b.controlPlaceholder) color = 0xFF757575;
                g.setColor(new Color(color, true));
                // The previous clip is saved so that text wider than the field is cut at its edges
                // and the clip can be put back afterwards.
                Shape old = g.getClip();
                g.clip(new Rectangle2D.Double(x, y, w, h));
                // A textarea's first baseline sits one ascent below the top, and other controls
                // centre the line: h = 20, ascent 12 and descent 4 give a baseline at y + 14.
                double baseline = b.control.equals("textarea") ? y + m.ascent()
                        : y + (h + m.ascent() - m.descent()) / 2;
                // Buttons always centre their text, while other controls follow text-align.
                double tx = switch (b.control) {
                    case "button" -> x + (w - tw) / 2;
                    default -> switch (s.textAlign) {
                        case "center" -> x + (w - tw) / 2;
                        case "right" -> x + w - tw;
                        default -> x;
                    };
                };
                shaper.draw(g, text, font, tx, baseline);
                g.setClip(old);
                if (b.control.equals("select")) { // dropdown arrow
                    // The arrow, 8 wide and 4 tall, is centred 10px in from the right edge and
                    // drawn after the clip is restored.
                    double ax = x + w - 10, ay = y + h / 2;
                    Path2D.Double arrow = new Path2D.Double();
                    arrow.moveTo(ax - 4, ay - 2);
                    arrow.lineTo(ax, ay + 2);
                    arrow.lineTo(ax + 4, ay - 2);
                    g.setColor(new Color(s.color, true));
                    g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(arrow);
                }
            }
        }
    }
}
