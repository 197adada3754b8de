// Stand-in for the Paper server API: a lightning bolt entity.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

/** A lightning bolt where it struck. */
public final class StandInLightning extends StandInEntity implements LightningStrike {

    public StandInLightning(UUID id, Location location) {
        super(EntityType.LIGHTNING_BOLT, id, location);
    }
}
