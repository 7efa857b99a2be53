// Stand-in for the Paper API: the input values sent back when a dialog button is clicked.
package io.papermc.paper.dialog;

public interface DialogResponseView {

    /** Value of a text input, or null if there is no such text input. */
    String getText(String key);

    /** Value of a number-range input, or null if there is no such number input. */
    Float getFloat(String key);

    /** Value of a boolean input, or null if there is no such boolean input. */
    Boolean getBoolean(String key);
}
