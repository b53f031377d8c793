package ai.resourcepack.ui;

import ai.resourcepack.ui.libs.jsoup.nodes.Element;
import ai.resourcepack.ui.libs.jsoup.select.Elements;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A page's form controls. Every value is read from the document's attributes and written
 * back into them.
 */
final class Forms {

    /**
     * Names may contain letters, digits, _, . and -, so {form.user.name} looks up the key
     * "user.name".
     */
    private static final java.util.regex.Pattern FIELD =
            java.util.regex.Pattern.compile("\\{form\\.([A-Za-z0-9_.-]+)}");

    private Forms() {}

    /** What would be sent. {@code submitter}, when given, is the one control actually
     *  pressed — a form with several submit buttons sends only the one that was used. */
    static Map<String, String> values(Element from, Element submitter) {
        Element form = from.normalName().equals("form") ? from : from.closest("form");
        // Controls outside any form are read from the whole document.
        Element scope = form != null ? form : from.ownerDocument();
        Map<String, String> out = new LinkedHashMap<>();
        // No enclosing form and no owner document leaves nothing to read, so the map is empty.
        if (scope == null) {
            return out;
        }
        for (Element field : scope.select("input[name], select[name], textarea[name], button[name]")) {
            String name = field.attr("name");
            String value = switch (field.normalName()) {
                case "textarea" -> field.wholeText();
                case "select" -> {
                    Element chosen = chosen(field);
                    yield chosen == null ? null
                            : chosen.hasAttr("value") ? chosen.attr("value") : chosen.text();
                }
                case "button" -> field == submitter ? field.attr("value") : null;
                default -> switch (type(field)) {
                    // A submit button is sent with its name only when it is the one pressed.
                    case "submit", "image" -> field == submitter ? field.attr("value") : null;
                    case "button", "reset", "file" -> null; // not data
                    case "password" -> null; // a password is never sent
                    // A checked box without a value attribute sends "on"; an unchecked one sends
                    // nothing.
                    case "checkbox", "radio" -> field.hasAttr("checked")
                            ? (field.hasAttr("value") ? field.attr("value") : "on") : null;
                    case "range" -> rangeValue(field).toPlainString();
                    default -> field.attr("value"); // text, number, hidden, and everything unknown
                };
            };
            if (value == null) {
                continue;
            }
            // A name sent twice is read as every value the name carried.
            out.merge(name, value, (a, b) -> a + "," + b);
        }
        return out;
    }

    /** The template with each {@code {form.name}} replaced by that field's value; a name
     *  with no value becomes empty. */
    static String fill(String template, Map<String, String> values) {
        if (template.indexOf("{form.") < 0) {
            return template;
        }
        java.util.regex.Matcher m = FIELD.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // quoteReplacement makes a $ or \ in a field's value literal, not a group reference.
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(
                    values.getOrDefault(m.group(1), "")));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The form a button submits, or {@code null} when it is not a submitting button, has
     *  no form, or the form has nothing to send to. */
    static Element submitted(Element e) {
        boolean button = switch (e.normalName()) {
            case "button" -> !type(e).equals("button");
            case "input" -> type(e).equals("submit") || type(e).equals("image") || type(e).equals("reset");
            default -> false;
        };
        if (!button) {
            return null;
        }
        Element form = e.closest("form");
        if (form == null) {
            return null;
        }
        // A reset button gets its form even without a command, console or message attribute.
        return isReset(e) || form.hasAttr("data-command") || form.hasAttr("data-console")
                || form.hasAttr("data-message") ? form : null;
    }

    static boolean isReset(Element e) {
        return type(e).equals("reset");
    }

    static boolean isSelect(Element e) {
        return e.normalName().equals("select") && !e.hasAttr("disabled");
    }

    static boolean isSlider(Element e) {
        return e.normalName().equals("input") && (type(e).equals("range") || type(e).equals("number"))
                && !e.hasAttr("disabled");
    }

    /** Selects the enabled option after the chosen one, wrapping around. */
    static void next(Element select) {
        Elements options = select.select("option:not([disabled])");
        if (options.isEmpty()) {
            return;
        }
        // An index of -1 makes the expression below pick index 0, the first enabled option. The
        // last option wraps to 0 the same way.
        int at = options.indexOf(chosen(select)); // -1 when the chosen option is disabled
        // Every option, disabled ones included, loses selected, so exactly one option is selected
        // afterwards.
        for (Element o : select.select("option")) {
            o.removeAttr("selected");
        }
        options.get((at + 1) % options.size()).attr("selected", "");
    }

    /**
     * Moves a range or number input, snapping a range to its steps and keeping the value
     * within min and max.
     *
     * @param t for a range, the position along the bar from 0 to 1; for a number field,
     *          below 0.5 steps down, otherwise up
     */
    static void slide(Element input, double t) {
        // Only a range gets default bounds of 0 to 100; a number field is bounded only by what it
        // declares.
        BigDecimal min = number(input.attr("min"), type(input).equals("range") ? BigDecimal.ZERO : null);
        BigDecimal max = number(input.attr("max"), type(input).equals("range") ? BigDecimal.valueOf(100) : null);
        BigDecimal step = number(input.attr("step"), BigDecimal.ONE);
        if (step.signum() <= 0) {
            step = BigDecimal.ONE; // a step that is not positive falls back to one
        }
        BigDecimal value;
        if (type(input).equals("range")) {
            // A range with no width, or with max below min, leaves the value unchanged.
            if (min == null || max == null || max.compareTo(min) <= 0) {
                return;
            }
            double raw = min.doubleValue() + Math.max(0, Math.min(1, t)) * (max.doubleValue() - min.doubleValue());
            BigDecimal steps = BigDecimal.valueOf((raw - min.doubleValue()) / step.doubleValue())
                    .setScale(0, RoundingMode.HALF_UP);
            // Values are snapped to min plus a whole number of steps: min 0, max 100, step 10, t
            // 0.37 gives raw 37, 3.7 steps, rounded to 4, so 40. The clamps below can still leave
            // a value off the step grid, e.g. max 95 with t 1 gives 100, clamped to 95.
            value = min.add(step.multiply(steps));
        } else {
            // A number field does not snap to a position; it moves one step either way.
            BigDecimal now = number(input.attr("value"), min != null ? min : BigDecimal.ZERO);
            // An unparsable or missing value starts from min, or from 0 when there is no min.
            value = t < 0.5 ? now.subtract(step) : now.add(step);
        }
        if (min != null && value.compareTo(min) < 0) value = min;
        if (max != null && value.compareTo(max) > 0) value = max;
        // toPlainString keeps stripped values readable: 100 strips to 1E+2 but is written as
        // "100", and 2.0 is written as "2".
        input.attr("value", value.stripTrailingZeros().toPlainString());
    }

    /** Puts each control back the way {@code original} has it, matching controls by
     *  position. Markup whose control count differs is left alone. */
    static void reset(Element form, Element original) {
        Elements now = form.select("input, select, textarea, option");
        Elements was = original.select("input, select, textarea, option");
        // Controls are matched by index, so differing counts would pair the wrong controls.
        if (now.size() != was.size()) {
            return;
        }
        for (int i = 0; i < now.size(); i++) {
            for (String attr : new String[]{"checked", "selected", "value"}) {
                if (was.get(i).hasAttr(attr)) now.get(i).attr(attr, was.get(i).attr(attr));
                else now.get(i).removeAttr(attr);
            }
        }
    }

    private static Element chosen(Element select) {
        Element chosen = select.selectFirst("option[selected]");
        // With nothing marked selected, the first option counts as chosen.
        return chosen != null ? chosen : select.selectFirst("option");
    }

    private static BigDecimal rangeValue(Element range) {
        BigDecimal min = number(range.attr("min"), BigDecimal.ZERO);
        BigDecimal max = number(range.attr("max"), BigDecimal.valueOf(100));
        // With no value the range sends its midpoint, 50 for the defaults. Dividing by two always
        // ends, so no rounding mode is needed.
        return number(range.attr("value"), min.add(max).divide(BigDecimal.valueOf(2)))
                .stripTrailingZeros();
    }

    private static String type(Element e) {
        String t = e.attr("type").toLowerCase(Locale.ROOT);
        // A button with no type counts as submit, and an input with no type counts as text.
        return e.normalName().equals("button") ? (t.isEmpty() ? "submit" : t)
                : (t.isEmpty() ? "text" : t);
    }

    private static BigDecimal number(String s, BigDecimal otherwise) {
        try {
            return s == null || s.isBlank() ? otherwise : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
