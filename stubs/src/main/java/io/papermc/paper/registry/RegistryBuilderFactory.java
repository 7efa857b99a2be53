// Stand-in for the Paper API: hands out a fresh builder for a registry value (used by Dialog.create).
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {

    /** A new builder with nothing set. */
    B empty();
}
