/**
 * Under JSpecify, types in this package are non-null unless marked nullable.
 */
@NullMarked
package ai.resourcepack.ui.libs.jsoup;

import org.jspecify.annotations.NullMarked;
