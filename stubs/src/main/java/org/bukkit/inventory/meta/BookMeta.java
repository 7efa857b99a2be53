// Stand-in for the Bukkit API: the meta of a written book (title, author, pages of chat components).
package org.bukkit.inventory.meta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * A class here; in Bukkit, BookMeta is an interface that the server implements.
 */
public class BookMeta extends ItemMeta {
    private static final long serialVersionUID = 1L;

    private String title;
    private String author;
    private transient List<BaseComponent[]> pages = new ArrayList<>();

    public boolean setTitle(String title) {
        this.title = title;
        // Always true here; Bukkit can refuse an overlong title and return false.
        return true;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /** Pages as legacy text (colour codes kept). */
    public List<String> getPages() {
        List<String> out = new ArrayList<>();
        for (BaseComponent[] page : pages) {
            out.add(BaseComponent.toLegacyText(page));
        }
        return out;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void addPage(BaseComponent[]... newPages) {
            for (BaseComponent[] page : newPages) {
                pages.add(page == null ? new BaseComponent[0] : page);
            }
        }

        public List<BaseComponent[]> getPages() {
            return Collections.unmodifiableList(pages);
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && title == null && author == null && pages.isEmpty();
    }

    @Override
    public BookMeta clone() {
        BookMeta m = (BookMeta) super.clone();
        m.pages = new ArrayList<>(pages);
        return m;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof BookMeta m && Objects.equals(title, m.title)
                && Objects.equals(author, m.author) && getPages().equals(m.getPages());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), title, author, getPages());
    }

    // Chat components are not serializable; pages are written as legacy text (click events are not kept).
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(new ArrayList<>(getPages()));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        pages = new ArrayList<>();
        for (String s : (List<String>) in.readObject()) {
            pages.add(new BaseComponent[] {TextComponent.fromLegacy(s)});
        }
    }
}
