// Stand-in for the Paper server API: the extra data of an item (name, lore, custom data).
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataHolder;

/** The extra data of an item: display name, lore and persistent data. */
public interface ItemMeta extends PersistentDataHolder {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component displayName);
    List<Component> lore();
    void lore(List<? extends Component> lore);
}
