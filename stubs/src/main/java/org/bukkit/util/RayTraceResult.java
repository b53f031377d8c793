// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** Where a ray trace hit: the point, the block and the face it entered through. */
public class RayTraceResult {

    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() {
        return hitPosition;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    /** The face of the block the ray entered through; null when it started inside the block. */
    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }
}
