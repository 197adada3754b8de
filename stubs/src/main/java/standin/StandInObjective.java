// Stand-in for the Paper server API: an objective with scores, kept in memory.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

/** An objective: its name, criterion, display name, display slot and the scores of its entries. */
public final class StandInObjective implements Objective {

    private final StandInScoreboard board;
    private final String name;
    private final Criteria criteria;
    private Component displayName;
    private DisplaySlot slot;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private boolean registered = true;

    StandInObjective(StandInScoreboard board, String name, Criteria criteria, Component displayName) {
        this.board = board;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
    }

    private void check() {
        if (!registered) {
            throw new IllegalStateException("Unregistered scoreboard component");
        }
    }

    public String getName() {
        return name;
    }


    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        check();
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return slot;
    }

    /** Shows this objective in the slot, taking the slot from any other objective of the scoreboard. */
    @Override
    public void setDisplaySlot(DisplaySlot slot) {
        check();
        if (slot != null) {
            board.clearSlot(slot, this);
        }
        this.slot = slot;
    }

    void dropSlot() {
        slot = null;
    }

    @Override
    public StandInScore getScore(String entry) {
        check();
        if (entry == null) {
            throw new IllegalArgumentException("Entry cannot be null");
        }
        return new StandInScore(this, entry);
    }

    /** Every entry that has a score, with its score, in the order they were first set. */
    public Map<String, Integer> scores() {
        return new LinkedHashMap<>(scores);
    }

    Integer scoreOf(String entry) {
        return scores.get(entry);
    }

    void setScoreOf(String entry, int score) {
        check();
        scores.put(entry, score);
    }

    public void unregister() {
        check();
        registered = false;
        board.unregister(this);
    }
}
