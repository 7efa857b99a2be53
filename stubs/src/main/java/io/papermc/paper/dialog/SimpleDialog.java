// Stand-in for the Paper API: the Dialog made by Dialog.create.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

record SimpleDialog(DialogBase base, DialogType type) implements Dialog {
}
