// Stand-in for the Paper server API: a projectile entity with its shooter.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

/** A projectile, such as an arrow, and who shot it (may be null). */
public final class StandInProjectile extends StandInEntity implements Projectile {

    private ProjectileSource shooter;

    public StandInProjectile(EntityType type, UUID id, Location location, ProjectileSource shooter) {
        super(type, id, location);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

}
