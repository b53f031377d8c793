package ai.resourcepack.ui.html.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Table layout: column-width distribution, cell layout, vertical alignment.
 *
 * Group the row boxes, measure each column with
 * {@code minContent}/{@code maxContent}, then pick a width per column.
 * A colspan cell splits whatever extra width it needs evenly across its columns.
 */
final class TableLayout {

	private final Layout layout;

	TableLayout(Layout layout) {
		this.layout = layout;
	}

	/** One row, its cells, and the section (thead/tbody/tfoot) it belongs to. */
	private record Row(Box box, Box group, List<Box> cells) {
	}

	/**
	 * Group the table's rows and captions, handling anonymous wrappers. Header
	 * rows come first and footer rows last.
	 */
	private List<Row> rows(Box table, List<Box> captions) {
		List<Row> head = new ArrayList<>();
		List<Row> body = new ArrayList<>();
		List<Row> foot = new ArrayList<>();
		List<Box> anonCells = null;
		for (Box c : table.children) {
			// Any in-flow child other than a cell or collapsible space ends the current run of
			// loose cells, so cells after it start a new anonymous row. Whitespace and positioned
			// boxes do not break the run.
			if (c.inner != Box.Inner.CELL && !c.isOutOfFlow() && !BoxBuilder.isCollapsibleSpace(c))
				anonCells = null;
			if (c.isOutOfFlow()) {
				// positioned children of the table become abspos of the table
				c.staticX = table.contentX();
				c.staticY = table.contentY();
				layout.defer(c);
			} else if (c.inner == Box.Inner.ROW_GROUP) {
				String d = c.style.display;
				// Any row-group display other than header or footer, including table-row-group,
				// goes to the body.
				List<Row> into = d.equals("table-header-group") ? head
						: d.equals("table-footer-group") ? foot : body;
				for (Box r : c.children) {
					if (!r.isOutOfFlow() && !BoxBuilder.isCollapsibleSpace(r))
						into.add(new Row(r, c, cells(r)));
				}
			} else if (c.inner == Box.Inner.ROW) {
				body.add(new Row(c, null, cells(c)));
			} else if (c.inner == Box.Inner.CELL) {
				// consecutive cells share one anonymous row
				if (anonCells == null) {
					anonCells = new ArrayList<>();
					body.add(new Row(null, null, anonCells));
				}
				anonCells.add(c);
			} else if (!BoxBuilder.isCollapsibleSpace(c)) {
				captions.add(c);
			}
		}
		// Header rows come first and footer rows last, whatever their source order. All later
		// passes rely on this order.
		List<Row> all = new ArrayList<>(head);
		all.addAll(body);
		all.addAll(foot);
		return all;
	}

	private static List<Box> cells(Box row) {
		List<Box> out = new ArrayList<>();
		for (Box c : row.children) {
			if (!c.isOutOfFlow() && !BoxBuilder.isCollapsibleSpace(c))
				out.add(c);
		}
		return out;
	}

	private static int colspan(Box cell) {
		if (cell.element == null)
			return 1;
		String v = cell.element.attr("colspan").trim();
		if (v.isEmpty())
			return 1;
		try {
			// The colspan is clamped to 1..100, and blank or non-numeric values count as 1. For
			// example, "0" gives 1 and "500" gives 100.
			return Math.max(1, Math.min(100, Integer.parseInt(v)));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private double spacing(Box table) {
		return table.style.borderCollapse.equals("collapse") ? 0 : table.style.borderSpacing.of(0);
	}

	/** Min/max widths per column, derived from cell content. */
	private double[][] columns(List<Row> rows) {
		// The column count is the largest total span of any row, so no cell's columns run past n.
		int n = 0;
		for (Row r : rows) {
			int c = 0;
			for (Box cell : r.cells)
				c += colspan(cell);
			n = Math.max(n, c);
		}
		double[] min = new double[n], max = new double[n];
		for (Row r : rows) {
			int col = 0;
			for (Box cell : r.cells) {
				int span = colspan(cell);
				double cmin = layout.minContent(cell), cmax = layout.maxContent(cell);
				// Only single-column cells set the base widths here. Spanning cells are compared
				// against those totals in the next pass.
				if (span == 1) {
					min[col] = Math.max(min[col], cmin);
					max[col] = Math.max(max[col], cmax);
				}
				col += span;
			}
		}
		// Spanning cells: widen their columns if they need more than they have.
		for (Row r : rows) {
			int col = 0;
			for (Box cell : r.cells) {
				int span = colspan(cell);
				if (span > 1) {
					double haveMin = 0, haveMax = 0;
					for (int i = col; i < col + span && i < n; i++) {
						haveMin += min[i];
						haveMax += max[i];
					}
					double cmin = layout.minContent(cell), cmax = layout.maxContent(cell);
					for (int i = col; i < col + span && i < n; i++) {
						if (cmin > haveMin)
							min[i] += (cmin - haveMin) / span;
						if (cmax > haveMax)
							max[i] += (cmax - haveMax) / span;
					}
				}
				col += span;
			}
		}
		// This keeps max at or above min, since a spanning cell may have raised only the min.
		for (int i = 0; i < n; i++)
			max[i] = Math.max(max[i], min[i]);
		return new double[][] { min, max };
	}

	/** Lay out the table; returns its total height. */
	double layout(Box table, double contentH) {
		List<Box> captions = new ArrayList<>();
		List<Row> rows = rows(table, captions);
		double cw = table.contentW();
		double y = table.contentY();
		for (Box cap : captions) {
			// captions take the full table width and stack above the grid
			layout.layout(cap, cw, Double.NaN, Double.NaN, Double.NaN);
			cap.x = table.contentX() + cap.m[3];
			cap.y = y + cap.m[0];
			y = cap.y + cap.h + cap.m[2];
		}
		double[][] mm = columns(rows);
		double[] min = mm[0], max = mm[1];
		int n = min.length;
		double sp = spacing(table);
		// Spacing appears n + 1 times: before, between and after the columns. For example, 3
		// columns with spacing 2 use up 8.
		double avail = cw - sp * (n + 1);
		double[] widths = new double[n];
		double sumMin = 0, sumMax = 0;
		for (int i = 0; i < n; i++) {
			sumMin += min[i];
			sumMax += max[i];
		}
		boolean fixedWidth = table.style.width != null;
		if (sumMax <= avail) {
			// everything fits naturally; spread the surplus
			double extra = fixedWidth || table.blockLevel && table.style.width != null ? avail - sumMax : 0;
			for (int i = 0; i < n; i++)
				widths[i] = max[i] + (sumMax > 0 ? extra * max[i] / sumMax : extra / Math.max(1, n));
		} else if (sumMin >= avail) {
			// even the minimums overflow; use minimums (table may be wider)
			System.arraycopy(min, 0, widths, 0, n);
		} else {
			// scale between min and max content
			double room = avail - sumMin;
			double want = sumMax - sumMin;
			for (int i = 0; i < n; i++)
				widths[i] = min[i] + (want > 0 ? room * (max[i] - min[i]) / want : 0);
		}
		// Column x offsets.
		double[] colX = new double[n + 1];
		// colX[i] is column i's left edge. colX[n] is the right edge including the trailing
		// spacing, which makes it the grid width.
		double x = sp;
		for (int i = 0; i < n; i++) {
			colX[i] = x;
			x += widths[i] + sp;
		}
		colX[n] = x;
		double tableW = x;
		y += sp;
		Box lastGroup = null;
		double groupTop = y;
		for (Row r : rows) {
			// Rows of one group are adjacent because of the grouping in rows(). A group's box is
			// finished when the group changes, with its bottom excluding the spacing after its
			// last row.
			if (r.group != lastGroup) {
				if (lastGroup != null)
					finishGroup(lastGroup, table, groupTop, y - sp, tableW);
				lastGroup = r.group;
				groupTop = y;
			}
			double rowH = 0;
			int col = 0;
			for (Box cell : r.cells) {
				int span = colspan(cell);
				int end = Math.min(n, col + span);
				// A spanning cell's width includes the spacing between its columns but not after
				// the last one.
				double w = colX[end] - colX[Math.min(col, n)] - sp;
				// Lay the cell out at its full height, THEN do vertical alignment.
				layout.layout(cell, w, Double.NaN, w, Double.NaN);
				cell.x = colX[Math.min(col, n)];
				rowH = Math.max(rowH, cell.h);
				col += span;
			}
			if (r.box != null && r.box.style.height != null)
				rowH = Math.max(rowH, r.box.style.height.of(Double.NaN));
			// Vertical alignment -- explicit per cell.
			for (Box cell : r.cells) {
				if (cell.h < rowH) {
					// For example, a 30-high cell in a 40-high row shifts by 5 for "middle", 10
					// for "bottom" and 0 otherwise.
					double free = rowH - cell.h, shift = switch (cell.style.verticalAlign) {
						case "middle" -> free / 2;
						case "bottom" -> free;
						default -> 0.0;
					};
					shiftContent(cell, shift);
					cell.h = rowH;
				}
			}
			double rowX = table.contentX();
			double rowY = y;
			if (r.box != null) {
				r.box.w = tableW;
				r.box.h = rowH;
				// Rows inside a group are placed relative to the group. Rows without a group are
				// placed at the table's content x.
				r.box.x = r.group != null ? 0 : rowX;
				r.box.y = r.group != null ? y - groupTop : rowY;
				// cells are relative to the row, not to the table
				for (Box cell : r.cells)
					cell.y = 0;
			} else {
				// anonymous row: the cells are placed directly in the table
				for (Box cell : r.cells) {
					cell.x += rowX;
					cell.y = rowY;
				}
			}
			y += rowH + sp;
		}
		if (lastGroup != null)
			finishGroup(lastGroup, table, groupTop, y - sp, tableW);
		// The height counts the captions and the spacing above and below the grid.
		return y - table.contentY();
	}

	private void finishGroup(Box group, Box table, double top, double bottom, double width) {
		group.x = table.contentX();
		group.y = top;
		group.w = width;
		group.h = Math.max(0, bottom - top);
	}

	/**
	 * Shift the content of already-laid-out box {@code block} down (or up) by
	 * {@code dy}. Text coordinates live on its lines (and fragments), so move
	 * those; positions of child block boxes move too.
	 */
	static void shiftContent(Box block, double dy) {
		if (dy == 0)
			return;
		if (block.lines != null)
			for (Box.Line l : block.lines) {
				l.y += dy;
				// Atomic inline boxes move here through their line items, so shiftChildren is told
				// to skip them.
				for (Box.Item it : l.items) {
					if (it.text != null)
						it.baselineY += dy;
					else if (it.box != null)
						it.box.y += dy;
				}
			}
		shiftChildren(block, dy, block.lines != null);
		if (!Double.isNaN(block.baseline))
			block.baseline += dy;
		if (!Double.isNaN(block.lastBaseline))
			block.lastBaseline += dy;
	}

	// Descend through inline boxes, moving their fragments; other boxes move by
	// dy, except atomic ones already moved through their line items.
	private static void shiftChildren(Box parent, double dy, boolean atomicsDone) {
		for (Box c : parent.children) {
			if (c.isText())
				continue;
			if (c.isInline()) {
				if (c.fragments != null)
					for (Box.Fragment f : c.fragments)
						f.y += dy;
				// Nested inline boxes carry their own fragments, so the shift descends through
				// them.
				shiftChildren(c, dy, atomicsDone);
			} else if (!(atomicsDone && c.atomic)) {
				c.y += dy;
			}
		}
	}

	/** minContent and maxContent widths of the table as a whole (for fit-content). */
	double[] intrinsic(Box table) {
		// Captions are gathered and discarded, so they add nothing to the intrinsic widths.
		List<Row> rows = rows(table, new ArrayList<>());
		double[][] mm = columns(rows);
		double sp = spacing(table) * (mm[0].length + 1);
		double min = sp, max = sp;
		for (double v : mm[0])
			min += v;
		for (double v : mm[1])
			max += v;
		return new double[] { min, max };
	}
}
