// Stand-in for the Paper server API: the extra data of an item, kept in memory.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;

/**
 * The extra data of an item: display name, lore, persistent data, enchantments and damage. Every
 * item's meta can record damage, so this always implements Damageable.
 */
public final class StandInItemMeta implements Damageable {

    /** Keeps colours, including hex ones, when names and lore are written as text. */
    private static final LegacyComponentSerializer TEXT =
            LegacyComponentSerializer.builder().character(LegacyComponentSerializer.SECTION_CHAR).hexColors().build();

    private Component displayName;
    private List<Component> lore;
    private final StandInDataContainer data = new StandInDataContainer();
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private int damage;

    public StandInItemMeta() {
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    /** The lore lines, or null when the item has none. */
    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Null or an empty list removes the lore. */
    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    /** The enchantments and their levels, in the order they were added. */
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    /**
     * Stores any level, with no level-restriction check and no result, unlike Bukkit's addEnchant,
     * which takes an ignoreLevelRestriction flag and returns whether the meta changed.
     */
    public void addEnchant(Enchantment ench, int level) {
        enchants.put(ench, level);
    }

    /** Whether this meta holds nothing at all. */
    public boolean isEmpty() {
        return displayName == null && lore == null && data.isEmpty() && enchants.isEmpty() && damage == 0;
    }

    public StandInItemMeta copy() {
        StandInItemMeta m = new StandInItemMeta();
        m.displayName = displayName;
        m.lore = lore == null ? null : new ArrayList<>(lore);
        m.data.copyFrom(data);
        m.enchants.putAll(enchants);
        m.damage = damage;
        return m;
    }

    /** Writes this meta; read gives it back. */
    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(displayName != null);
        if (displayName != null) {
            StandInDataContainer.writeText(out, TEXT.serialize(displayName));
        }
        out.writeInt(lore == null ? 0 : lore.size());
        if (lore != null) {
            for (Component line : lore) {
                StandInDataContainer.writeText(out, TEXT.serialize(line));
            }
        }
        data.write(out);
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            StandInDataContainer.writeText(out, e.getKey().getKey().toString());
            out.writeInt(e.getValue());
        }
        out.writeInt(damage);
    }

    public static StandInItemMeta read(DataInputStream in) throws IOException {
        StandInItemMeta m = new StandInItemMeta();
        if (in.readBoolean()) {
            m.displayName = TEXT.deserialize(StandInDataContainer.readText(in));
        }
        int lines = in.readInt();
        if (lines > 0) {
            m.lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) {
                m.lore.add(TEXT.deserialize(StandInDataContainer.readText(in)));
            }
        }
        m.data.copyFrom(StandInDataContainer.read(in));
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = StandInDataContainer.readText(in);
            NamespacedKey k = NamespacedKey.fromString(key);
            Enchantment ench = k == null ? null : Registry.ENCHANTMENT.get(k);
            if (ench == null) {
                throw new IOException("Unknown enchantment " + key);
            }
            m.enchants.put(ench, in.readInt());
        }
        m.damage = in.readInt();
        return m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.data.equals(data)
                && m.enchants.equals(enchants) && m.damage == damage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data, enchants, damage);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + (displayName == null ? null : TEXT.serialize(displayName))
                + ", lore=" + (lore == null ? 0 : lore.size()) + " lines, data=" + data
                + ", enchants=" + enchants.size() + ", damage=" + damage + "}";
    }
}
