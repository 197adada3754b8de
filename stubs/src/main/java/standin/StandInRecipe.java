// Stand-in for the Paper server API: a recipe, known by what it makes.
package standin;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/** A recipe, known by what it makes. */
public final class StandInRecipe implements Recipe {

    private final ItemStack result;

    public StandInRecipe(ItemStack result) {
        this.result = result.clone();
    }

    /** A copy of the item this recipe makes. */
    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
