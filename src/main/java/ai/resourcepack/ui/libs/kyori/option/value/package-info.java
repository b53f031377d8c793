/**
 * Makes JSpecify treat unannotated types in this package as non-null by default.
 */
@NullMarked
package ai.resourcepack.ui.libs.kyori.option.value;

import org.jspecify.annotations.NullMarked;
