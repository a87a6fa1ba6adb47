package com.valnovik.enableragdolls.client;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision queries against the world's block AABBs: whether a point lies inside a
 * solid block, which face leads out of it, and whether a box overlaps any block.
 * Block shape boxes are cached in a direct-mapped position table that is reset by
 * {@link #begin}, and shape box arrays are memoized by shape identity.
 */
final class World {
    // The six face directions, as offsets: -X, +X, -Y, +Y, -Z, +Z.
    static final int[] FACE_DX = {-1, 1, 0, 0, 0, 0};
    static final int[] FACE_DY = {0, 0, -1, 1, 0, 0};
    static final int[] FACE_DZ = {0, 0, 0, 0, -1, 1};

    private static final AABB[] EMPTY = new AABB[0];
    private static final int SLOTS = 1024;
    private static final long[] KEYS = new long[SLOTS];
    private static final AABB[][] VALUES = new AABB[SLOTS][];
    private static final boolean[] USED = new boolean[SLOTS];
    private static final Map<VoxelShape, AABB[]> SHAPES = new IdentityHashMap<>();
    /**
     * POS, DEPTH and the tables are shared static scratch, so calls must not interleave.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    private static final double[] DEPTH = new double[6];

    // The face and depth answered by the last probe() that found a solid.
    static int hitFace;
    static float hitDepth;

    private World() { }

    /**
     * Opens a pass: empties the position table so block states are read fresh, and
     * drops the shape memo once it grows past its bound.
     */
    static void begin() {
        // KEYS and VALUES are left in place; a slot is overwritten when it is next filled.
        Arrays.fill(USED, false);
        // The memo is bounded, so shapes are dropped wholesale once it holds more than 2048.
        if (SHAPES.size() > 2048) {
            SHAPES.clear();
        }
    }

    /** The cached shape boxes of a block position. */
    private static AABB[] boxes(final Level level, final int x, final int y, final int z) {
        long key = BlockPos.m_121882_(x, y, z);
        // Fold the packed position into a slot index; a colliding position overwrites the slot.
        int slot = (int) ((key ^ (key >>> 21) ^ (key >>> 42)) & (SLOTS - 1));
        // USED is checked first because begin() clears only USED, so KEYS and VALUES may still
        // hold entries from an earlier pass.
        if (USED[slot] && KEYS[slot] == key) {
            return VALUES[slot];
        }
        POS.m_122178_(x, y, z);
        AABB[] boxes = EMPTY;
        // Air answers without a shape query.
        final BlockState state = level.m_8055_(POS);
        if (!state.m_60795_()) {
            final VoxelShape shape = state.m_60812_(level, POS);
            if (!shape.m_83281_()) {
                // The memo is keyed by shape identity.
                boxes = SHAPES.get(shape);
                if (boxes == null) {
                    boxes = shape.m_83299_().toArray(new AABB[0]);
                    SHAPES.put(shape, boxes);
                }
            }
        }
        USED[slot] = true;
        KEYS[slot] = key;
        VALUES[slot] = boxes;
        return boxes;
    }

    /** Whether the given world position lies inside a block's collision box. */
    static boolean solid(final Level level, final double x, final double y, final double z) {
        final int bx = Mth.m_14107_(x);
        final int by = Mth.m_14107_(y);
        final int bz = Mth.m_14107_(z);
        // The local coordinates are the fractional parts, each in [0, 1).
        return findBox(level, bx, by, bz, x - bx, y - by, z - bz) != null;
    }

    /**
     * The shape box containing the block-local point at ({@code bx},{@code by},{@code bz}),
     * or, failing that, a box of the block below that reaches above its top, shifted down
     * by one block into this block's local coordinates.
     */
    private static AABB findBox(final Level level, final int bx, final int by, final int bz,
                                final double localX, final double localY, final double localZ) {
        for (final AABB box : boxes(level, bx, by, bz)) {
            if (localX >= box.f_82288_ && localX <= box.f_82291_
                    && localY >= box.f_82289_ && localY <= box.f_82292_
                    && localZ >= box.f_82290_ && localZ <= box.f_82293_) {
                return box;
            }
        }

        for (final AABB box : boxes(level, bx, by - 1, bz)) {
            // Only boxes taller than a full block reach into this block. For example, a box with
            // maxY 1.5 becomes local Y from -1.0 to 0.5, so it covers the lower half of this
            // block.
            if (box.f_82292_ > 1.0) {
                final double minY = box.f_82289_ - 1.0;
                final double maxY = box.f_82292_ - 1.0;
                if (localX >= box.f_82288_ && localX <= box.f_82291_
                        && localY >= minY && localY <= maxY
                        && localZ >= box.f_82290_ && localZ <= box.f_82293_) {
                    return new AABB(box.f_82288_, minY, box.f_82290_, box.f_82291_, maxY, box.f_82293_);
                }
            }
        }

        return null;
    }

    /**
     * Whether no block position covered by the box has any collision box, and no block in
     * the layer below it has a box taller than a full block.
     */
    static boolean clear(final Level level,
                         final double boxMinX, final double boxMinY, final double boxMinZ,
                         final double boxMaxX, final double boxMaxY, final double boxMaxZ) {
        final int startX = Mth.m_14107_(boxMinX);
        final int endX = Mth.m_14107_(boxMaxX);
        // One extra layer below, for boxes of the block beneath that reach above its top.
        final int startY = Mth.m_14107_(boxMinY) - 1;
        final int endY = Mth.m_14107_(boxMaxY);
        final int startZ = Mth.m_14107_(boxMinZ);
        final int endZ = Mth.m_14107_(boxMaxZ);

        for (int x = startX; x <= endX; ++x) {
            for (int y = startY; y <= endY; ++y) {
                for (int z = startZ; z <= endZ; ++z) {
                    for (final AABB box : boxes(level, x, y, z)) {
                        // In the layer below, only a box taller than a full block counts.
                        if (y > startY || box.f_82292_ > 1.0) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Whether the position lies inside a solid box. If so, sets {@link #hitFace} and
     * {@link #hitDepth} to the shallowest face whose point just beyond it is not solid,
     * trying faces in order of depth; if none is free, falls back to the top face.
     */
    static boolean probe(final Level level, final double x, final double y, final double z) {
        final int bx = Mth.m_14107_(x);
        final int by = Mth.m_14107_(y);
        final int bz = Mth.m_14107_(z);
        final double localX = x - bx;
        final double localY = y - by;
        final double localZ = z - bz;
        final AABB box = findBox(level, bx, by, bz, localX, localY, localZ);

        if (box == null) {
            return false;
        }
        // Each entry is the distance from the point to one face of the box, in FACE_DX/DY/DZ
        // order.
        DEPTH[0] = localX - box.f_82288_;
        DEPTH[1] = box.f_82291_ - localX;
        DEPTH[2] = localY - box.f_82289_;
        DEPTH[3] = box.f_82292_ - localY;
        DEPTH[4] = localZ - box.f_82290_;
        DEPTH[5] = box.f_82293_ - localZ;

        for (int pick = 0; pick < 6; ++pick) {
            int best = -1;
            double bestDepth = Double.MAX_VALUE;
            for (int face = 0; face < 6; ++face) {
                if (DEPTH[face] < bestDepth) {
                    bestDepth = DEPTH[face];
                    best = face;
                }
            }
            // best stays -1 only if every remaining depth is MAX_VALUE.
            if (best < 0) break;

            // Step 0.02 past the face so the test point lies outside this box; the inclusive
            // bounds in findBox would still count a point exactly on the face as solid.
            final double reach = bestDepth + 0.02;
            if (!solid(level, x + FACE_DX[best] * reach,
                          y + FACE_DY[best] * reach,
                          z + FACE_DZ[best] * reach)) {
                hitFace = best;
                hitDepth = (float) bestDepth;
                return true;
            }

            // Rule out the face just tried so the next pick takes the next shallowest; after six
            // picks every entry is MAX_VALUE.
            DEPTH[best] = Double.MAX_VALUE;
        }

        // No face leads to free space, so fall back to pushing up through the top face by the
        // distance to the box top.
        hitFace = 3;
        hitDepth = (float) (box.f_82292_ - localY);
        return true;
    }
}
