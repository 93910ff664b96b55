// Stand-in for the outside library mikosh.ui (not served by any registry): caret styling helper of a code
// editor; the program only declares a field of this type.
package mikosh.ui.text.util;

public class CaretStyler {
}
