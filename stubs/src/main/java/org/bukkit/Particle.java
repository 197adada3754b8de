// Stand-in for the Paper server API: particle kinds.
package org.bukkit;

/** Particle kinds. DUST needs extra data (a colour), so spawning it without data fails. */
public enum Particle {
    FLAME(false),
    HEART(false),
    SMOKE(false),
    CLOUD(false),
    CRIT(false),
    EXPLOSION(false),
    HAPPY_VILLAGER(false),
    NOTE(false),
    PORTAL(false),
    ENCHANT(false),
    DUST(true);

    private final boolean needsData;

    Particle(boolean needsData) {
        this.needsData = needsData;
    }

    /** Whether spawning this particle needs extra data. */
    public boolean needsData() {
        return needsData;
    }
}
