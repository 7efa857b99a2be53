// Stand-in for the Paper API: a dialog that an Audience can be shown.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {

    DialogBase base();

    DialogType type();

    /** Builds a dialog: the consumer fills a builder taken from the factory; base and type are required. */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        RegistryBuilderFactory<Dialog, DialogRegistryEntry.Builder> factory = () -> builder;
        value.accept(factory);
        DialogRegistryEntry entry = builder.build();
        return new SimpleDialog(entry.base(), entry.type());
    }
}
