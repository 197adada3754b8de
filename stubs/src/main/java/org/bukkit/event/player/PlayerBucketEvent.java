// Stand-in for the Paper server API: base event that keeps the shared state in fields.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Material bucket;
    private final Block block;
    private boolean cancelled;

    public PlayerBucketEvent(Player player, Material bucket, Block block) {
        super(player);
        this.bucket = bucket;
        this.block = block;
    }

    public Material getBucket() {
        return bucket;
    }

    public final Block getBlock() {
        return block;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
