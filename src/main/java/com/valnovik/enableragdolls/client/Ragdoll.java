/*
 * Simulates one entity's body as a set of rigid bones and draws it through the entity's own
 * renderer, with the model parts posed from the bones. create runs the renderer once into a Probe
 * to capture a pose matrix, builds a Skeleton from it, then the constructor marks bone pairs
 * exempt from self-collision and gives every bone its starting motion. Each tick, tick snapshots
 * the pose for interpolation and, until asleep, runs simulate: integrate, then repeated joint,
 * limit, body and block-contact projections, then velocities derived from the position change.
 * Each frame, render hands the renderer a HookBuffers wrapper whose first buffer request calls
 * applyPoses, and restorePoses undoes the part edits once the draw ends. All instances share the
 * static scratch vectors and quaternions, so a value in one is only valid until another method
 * that writes it runs.
 */
package com.valnovik.enableragdolls.client;

import com.valnovik.enableragdolls.Config;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One dying mob rendered through its own vanilla model, but with its
 * body parts driven by physics instead of animation.
 *
 * - On creation the renderer is run once as a probe: a fake buffer
 *   source records the pose matrix at the first buffer request and
 *   aborts the render. The skeleton is built from that matrix.
 *
 * - Each frame the renderer runs for real through a buffer wrapper that
 *   rewrites the model's part positions and angles at the first buffer
 *   request, and restores them after the draw.
 */
final class Ragdoll {
    // ---- dynamics, world units -------------------------------------

    /** True while the probe or the ragdolls' own render runs, so onRenderLiving lets it pass. */
    static boolean rendering;

    /**
     * Each tick's simulation splits this interval into substeps, so with 4 substeps h is 0.0125.
     */
    private static final float   STEP             = 0.05F; // 20 Hz simulation
    /**
     * Downward acceleration per second squared applied in integrate; a bone in water gets 15% of
     * it, 4.8.
     */
    private static final float   GRAVITY          = 32.0f;
    /**
     * Tangential slip undone at a contact is at most this times the normal push, so a push of 0.1
     * allows up to 0.06 of slip to be removed.
     */
    private static final float   FRICTION         = 0.6f;
    /**
     * A contact whose normal speed at detection is below -BOUNCE_SPEED leaves at RESTITUTION times
     * that speed; e.g. -5 gives a target separating speed of 0.6, while slower contacts are capped
     * at REST_SEPARATION.
     */
    private static final float   RESTITUTION      = 0.12f;
    private static final float   BOUNCE_SPEED     = 2.0f;
    private static final float   REST_SEPARATION  = 0.25f;
    /**
     * Per-iteration cap on how far one block contact pushes a bone.
     */
    private static final float   MAX_PUSH         = 0.10f;
    /**
     * Cap on one bone-bone push, and also the margin computeSkips uses to decide that two bones
     * already touch at rest.
     */
    private static final float   MAX_BODY_PUSH    = 0.03f;
    /**
     * Largest rotation, in radians, one correction may apply; enforced by clampTurn and by
     * solveLimits.
     */
    private static final float   MAX_TURN         = 0.35f;
    /**
     * Linear and angular speed caps applied after damping in updateVelocities.
     */
    private static final float   MAX_SPEED        = 30.0f;
    private static final float   MAX_SPIN         = 25.0f;
    /**
     * Sets the substep count: ceil(fastest * STEP / TRAVEL_PER_STEP), so a fastest surface speed
     * of 20 gives ceil(8.33) = 9, clamped to at most 8 near the camera.
     */
    private static final float   TRAVEL_PER_STEP  = 0.12f;
    /**
     * Beyond 24 blocks from the camera, as last recorded by distanceSquared, simulate uses fewer
     * substeps and solver iterations.
     */
    private static final float   FAR_DISTANCE_SQUARED = 24.0f * 24.0f;
    /**
     * Ticks of age before the ragdoll may go to sleep.
     */
    private static final int     MIN_AGE_TO_SLEEP = 15;

    // ---- scratch ---------------------------------------------------

    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * One shared instance thrown by every Probe; Stop's constructor disables the stack trace, so
     * throwing it costs no stack capture.
     */
    private static final Stop STOP = new Stop();

    /**
     * Shared scratch vectors; any method here may overwrite them, so values must be consumed
     * before calling another method that uses the same ones.
     */
    private static final Vector3f V1 = new Vector3f();
    private static final Vector3f V2 = new Vector3f();
    private static final Vector3f V3 = new Vector3f();
    private static final Vector3f V4 = new Vector3f();
    private static final Vector3f V5 = new Vector3f();
    private static final Vector3f V6 = new Vector3f();
    private static final Vector3f V7 = new Vector3f();
    private static final Vector3f V8 = new Vector3f();
    /**
     * Shared scratch quaternions, under the same rule as the scratch vectors.
     */
    private static final Quaternionf Q1 = new Quaternionf();
    private static final Quaternionf Q2 = new Quaternionf();
    private static final Quaternionf Q3 = new Quaternionf();

    // ---- state -----------------------------------------------------

    final LivingEntity entity;
    /**
     * Set when the real render throws or after three ticks ending in a non-finite state; render
     * also uses it to pick the value passed to m_6842_ after drawing.
     */
    boolean failed;

    private final EntityRenderer<? super LivingEntity> renderer;
    /**
     * Skeleton arrays; each bone names its piece by index, and pieces without their own bone have
     * a negative bone index and follow their owner bone.
     */
    private final Piece[] pieces;
    private final Bone[] bones;
    /**
     * Index of the head bone, used by eye, headDelta and the head hiding in applyPoses.
     */
    private final int head;
    /**
     * Symmetric n by n table, read at i * n + j, marking bone pairs that solveBodies must not
     * collide.
     */
    private final boolean[] skipPair;
    /**
     * World origin captured at creation; bone positions are stored relative to it and added back
     * for every world query and for drawing.
     */
    private final double ox;
    private final double oy;
    private final double oz;
    /**
     * Skeleton scale, used for the eye offset, the bone centre offset and as a fallback when the
     * live model scale is degenerate.
     */
    private final float scale;
    /**
     * Half-size of the bounds cube around the root bone.
     */
    private final float radius;
    /**
     * Tick count from Config after which tick returns false.
     */
    private final int lifetime;
    /**
     * Up to MAX_FINE contacts can be stored per substep. The local point and normal arrays hold
     * three floats per contact.
     */
    private final int[] contactBone = new int[SkeletonBuilder.MAX_FINE];
    /**
     * Contact point in bone-local coordinates, so each solver pass re-derives where it now lies as
     * the bone moves.
     */
    private final float[] contactLocal = new float[SkeletonBuilder.MAX_FINE * 3];
    /**
     * World-space face normal from World's face tables, one unit axis per contact.
     */
    private final float[] contactNormal = new float[SkeletonBuilder.MAX_FINE * 3];
    /**
     * Target value of normal·point for each contact; solveContacts pushes until the point reaches
     * it.
     */
    private final float[] contactPlane = new float[SkeletonBuilder.MAX_FINE];
    /**
     * Normal speed of the contact point at detection, before any solving, used to decide whether
     * it bounces.
     */
    private final float[] contactSpeed = new float[SkeletonBuilder.MAX_FINE];
    private final HookBuffers hook = new HookBuffers();
    /**
     * Entity-local to model transform found at the first buffer request, and its rotation, inverse
     * rotation and translation split out of it.
     */
    private final Matrix4f relative = new Matrix4f();
    private final Quaternionf curRot = new Quaternionf();
    private final Quaternionf curRotInv = new Quaternionf();
    private final Vector3f curOffset = new Vector3f();
    /**
     * Copy of render's viewFromHead for applyPoses, which runs inside the renderer call.
     */
    private boolean hideHead;
    /**
     * Last value recorded by distanceSquared; it stays zero until then, so the ragdoll counts as
     * near.
     */
    private float viewDistanceSquared;
    /**
     * Number of valid entries in the contact arrays for the current substep.
     */
    private int contactCount;
    private int age;
    /**
     * Consecutive ticks that met the sleep test; ten in a row put the ragdoll to sleep.
     */
    private int calm;
    /**
     * Count of ticks that ended non-finite; it is never reset, and at three the ragdoll is marked
     * failed.
     */
    private int unstable;
    /**
     * Age at which the entity was first seen removed, or -1 if never.
     */
    private int removedAt = -1;
    /**
     * Once set nothing in this class clears it; tick then stops simulating and settled reports
     * true.
     */
    private boolean asleep;

    /**
     * Order matters here: skipPair must exist before computeSkips fills it, and launch runs last
     * once the bones hold their rest pose.
     */
    private Ragdoll(LivingEntity entity, EntityRenderer<? super LivingEntity> renderer, Skeleton skeleton) {
        this.entity = entity;
        this.renderer = renderer;
        this.pieces = skeleton.pieces;
        this.bones = skeleton.bones;
        this.head = skeleton.head;
        this.scale = skeleton.scale;
        this.ox = entity.m_20185_();
        this.oy = entity.m_20186_();
        this.oz = entity.m_20189_();
        // Larger of the two entity measures times 1.6, plus one; e.g. 0.6 and 1.8 give 3.88.
        this.radius = Math.max(entity.m_20205_(), entity.m_20206_()) * 1.6f + 1.0f;
        this.lifetime = Config.bodyTicks();
        this.skipPair = new boolean[bones.length * bones.length];
        computeSkips();
        launch();
    }

    /** Builds a ragdoll from the entity's current model, or null if it can't be built. */
    static Ragdoll create(LivingEntity entity, Minecraft mc) {
        EntityRenderer<? super LivingEntity> renderer = mc.m_91290_().m_114382_(entity);
        // A renderer that is not a LivingEntityRenderer offers no model to drive, so no ragdoll is
        // made.
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
            return null;
        }
        EntityModel<?> model = livingRenderer.m_7200_();
        boolean invisible = entity.m_20145_();
        // Saved so the finally block can put the value back after the probe zeroes it.
        int savedDeath = entity.f_20919_;

        // Probe: render once to capture the pose matrix at the first buffer request.
        Probe probe = new Probe();
        // These two copies stay in effect after the probe; only the zeroed value and the m_6842_
        // flag are restored.
        entity.f_20884_ = entity.f_20883_;
        entity.f_20886_ = entity.f_20885_;
        entity.f_20919_ = 0;
        entity.m_6842_(false);
        // Tells onRenderLiving to let this render through instead of intercepting it.
        rendering = true;
        try {
            // Expected to end by Probe throwing STOP at its first buffer request, with the matrix
            // already recorded.
            renderer.m_7392_(entity, entity.m_146908_(), 1.0f, probe.stack, probe, 0xF000F0);
        } catch (Stop stop) {
            probe.stopped = true;
        } catch (RuntimeException e) {
            // Any other failure throws the matrix away so create returns null; a render that never
            // asks for a buffer also leaves it null.
            probe.matrix = null;
        } finally {
            rendering = false;
            entity.f_20919_ = savedDeath;
            entity.m_6842_(invisible);
        }
        if (probe.matrix == null) {
            return null;
        }

        try {
            // SkeletonBuilder may return null, and any exception during building or construction
            // also yields null.
            Skeleton skeleton = SkeletonBuilder.build(model, probe.matrix);
            return skeleton == null ? null : new Ragdoll(entity, renderer, skeleton);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Pairs joined as parent and child, or whose coarse points already lie inside each other's box
     * plus MAX_BODY_PUSH in the rest pose, are excluded so solveBodies never tries to separate
     * parts that overlap by design.
     */
    private void computeSkips() {
        int n = bones.length;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                Bone a = bones[i];
                Bone b = bones[j];
                boolean skip = a.parent == j || b.parent == i
                        || touchesAtRest(a, b, MAX_BODY_PUSH) || touchesAtRest(b, a, MAX_BODY_PUSH);
                skipPair[i * n + j] = skip;
                skipPair[j * n + i] = skip;
            }
        }
    }

    /**
     * Moves each coarse point of a from a's local frame to world space and then into b's local
     * frame, and reports whether any falls inside b's half extents widened by margin on every
     * axis.
     */
    private boolean touchesAtRest(Bone a, Bone b, float margin) {
        Q1.set(b.rot).conjugate();
        float[] points = a.coarse;
        // Points are packed three floats at a time; the k + 2 test stops before a partial triple.
        for (int k = 0; k + 2 < points.length; k += 3) {
            V1.set(points[k], points[k + 1], points[k + 2]);
            a.rot.transform(V1);
            V1.add(a.pos).sub(b.pos);
            Q1.transform(V1);
            if (Math.abs(V1.x) < b.half.x + margin
                    && Math.abs(V1.y) < b.half.y + margin
                    && Math.abs(V1.z) < b.half.z + margin) {
                return true;
            }
        }
        return false;
    }

    // ---- initial state ---------------------------------------------

    private void launch() {
        // Shares the entity's motion with every bone and adds a random spin.
        Vec3 velocity = entity.m_20184_();
        RandomSource random = entity.m_217043_();
        // Inherit the entity's motion, clamped, plus a random spin.
        float vx = Mth.m_14036_((float) velocity.f_82479_ * 12.0f, -4.0f, 4.0f);
        float vz = Mth.m_14036_((float) velocity.f_82481_ * 12.0f, -4.0f, 4.0f);
        float vy = Mth.m_14036_((float) velocity.f_82480_ * 12.0f, 0.0f, 3.0f);
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            bone.vel.set(vx, vy, vz);
            // The first bone spins up to 1.6 per axis, the rest up to 1.2, with the middle axis
            // halved.
            float spin = i == 0 ? 1.6f : 1.2f;
            bone.angVel.set(
                    (random.m_188501_() * 2.0f - 1.0f) * spin,
                    (random.m_188501_() * 2.0f - 1.0f) * spin * 0.5f,
                    (random.m_188501_() * 2.0f - 1.0f) * spin);
            // Setting previous and draw state to the rest pose keeps the first derived velocity
            // and the first interpolated frame from jumping.
            bone.prevPos.set(bone.pos);
            bone.prevRot.set(bone.rot);
            bone.drawPos.set(bone.pos);
            bone.drawRot.set(bone.rot);
        }
    }

    boolean settled() {
        return asleep;
    }

    /** Interpolated world position of the eye point, slightly in front of the head bone. */
    Vec3 eye(float partial) {
        // Interpolates the head between its tick start and current pose, then moves 0.12 * scale
        // along its local -Z.
        Bone bone = bones[head];
        bone.drawPos.lerp(bone.pos, partial, V1);
        bone.drawRot.slerp(bone.rot, partial, Q1);
        V2.set(0.0f, 0.0f, -0.12f * scale);
        Q1.transform(V2);
        V1.add(V2);
        return new Vec3(ox + V1.x, oy + V1.y, oz + V1.z);
    }

    /** Rotation taking the head from its initial orientation to this frame. */
    void headDelta(float partial, Quaternionf out) {
        // Computes current rotation times the inverse of the initial rotation; out must not be the
        // shared Q1 or Q2, which this method overwrites.
        Bone bone = bones[head];
        bone.drawRot.slerp(bone.rot, partial, Q1);
        Q2.set(bone.initRot).conjugate();
        out.set(Q1).mul(Q2);
    }

    // ---- simulation ------------------------------------------------

    /** Snap the interpolation start of every bone to its current pose. */
    void skip() {
        // Called at the start of each tick, so draw state holds the pose the previous tick ended
        // with; simulate also restores from it on a non-finite result.
        for (Bone bone : bones) {
            bone.drawPos.set(bone.pos);
            bone.drawRot.set(bone.rot);
        }
    }

    /**
     * Returns true while age is below lifetime; a sleeping ragdoll still ages and snapshots, but
     * does not move.
     */
    boolean tick(Level level, boolean coarse) {
        age++;
        // Remember when the entity was removed; finish() uses it for the puff.
        if (entity.m_213877_() && removedAt < 0) {
            removedAt = age;
        }
        skip();
        if (!asleep) {
            simulate(level, coarse);
        }
        return age < lifetime;
    }

    private void simulate(Level level, boolean coarse) {
        // Runs before this tick's World.clear and World.probe queries.
        World.begin();
        Bone main = bones[0];
        // If the root bone's block position fails this level check, the ragdoll sleeps at once
        // without simulating.
        if (!level.m_46805_(BlockPos.m_274561_(ox + main.pos.x, oy + main.pos.y, oz + main.pos.z))) {
            asleep = true;
            return;
        }

        // Classify environment, claim the local free box and measure motion.
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        boolean anyWater = false;
        float fastest = 0.0f;
        for (Bone bone : bones) {
            cell.m_122178_(Mth.m_14107_(ox + bone.pos.x), Mth.m_14107_(oy + bone.pos.y), Mth.m_14107_(oz + bone.pos.z));
            bone.inWater = level.m_6425_(cell).m_205070_(FluidTags.f_13131_);
            anyWater |= bone.inWater;

            // Linear speed plus angular speed times radius bounds how fast the bone's surface
            // moves; e.g. 3 + 2 * 0.5 = 4 gives a reach of 0.5 + 4 * 0.05 + 0.3 = 1.0.
            float speed = bone.vel.length() + bone.angVel.length() * bone.radius;
            fastest = Math.max(fastest, speed);
            float reach = bone.radius + speed * STEP + 0.3f;
            double cx = ox + bone.pos.x;
            double cy = oy + bone.pos.y;
            double cz = oz + bone.pos.z;
            // A bone whose box is reported clear skips contact detection and keepOutOfBlocks for
            // every substep of this tick.
            bone.free = World.clear(level, cx - reach, cy - reach, cz - reach, cx + reach, cy + reach, cz + reach);
        }

        // Example: a fastest speed of 10 gives ceil(4.17) = 5 steps, kept within 4 to 8 near the
        // camera and 3 to 5 when coarse or far; a resting body gets the minimum.
        int minSteps = (coarse || viewDistanceSquared > FAR_DISTANCE_SQUARED) ? 3 : 4;
        int maxSteps = (coarse || viewDistanceSquared > FAR_DISTANCE_SQUARED) ? 5 : 8;
        int steps = Mth.m_14045_((int) Math.ceil(fastest * STEP / TRAVEL_PER_STEP), minSteps, maxSteps);
        int iterations = (coarse || viewDistanceSquared > FAR_DISTANCE_SQUARED) ? 2 : 3;

        float h = STEP / steps;
        boolean touching = false;
        for (int step = 0; step < steps; step++) {
            // Each substep predicts positions, finds block contacts at the predicted pose,
            // projects constraints several times, pushes bones out of solid blocks, then derives
            // velocities from the net position change and damps joint spin.
            integrate(h);
            detectContacts(level, coarse);
            for (int iteration = 0; iteration < iterations; iteration++) {
                solveJoints();
                solveLimits();
                // Bone-bone collision runs only on the final iteration, and never in coarse mode.
                if (!coarse && iteration == iterations - 1) {
                    solveBodies();
                }
                solveContacts();
            }
            keepOutOfBlocks(level);
            updateVelocities(h);
            dampJoints(h);
            for (Bone bone : bones) {
                touching |= bone.touching;
            }
        }

        // A non-finite state restores the pose from the start of this tick.
        for (Bone bone : bones) {
            // A single sum of a few components is non-finite if any of them is, which catches a
            // blown-up state with one test per bone.
            float sum = bone.pos.x + bone.pos.y + bone.pos.z + bone.rot.w + bone.vel.x + bone.angVel.x;
            if (Float.isNaN(sum) || Float.isInfinite(sum)) {
                for (Bone clean : bones) {
                    // Draw state still holds the tick's starting pose, since skip ran before
                    // simulate.
                    clean.pos.set(clean.drawPos);
                    clean.rot.set(clean.drawRot);
                    clean.vel.zero();
                    clean.angVel.zero();
                }
                unstable++;
                if (unstable >= 3) {
                    failed = true;
                }
                return;
            }
        }
        boolean moving = false;
        for (Bone bone : bones) {
            // Thresholds are squared: linear speed above about 0.14 or angular speed above about
            // 0.63 counts as moving.
            if (bone.vel.lengthSquared() > 0.02f || bone.angVel.lengthSquared() > 0.4f) {
                moving = true;
                break;
            }
        }
        // Sleeping needs the body to be old enough, resting on a block at some substep or in
        // water, and still; any other tick resets the count.
        if (age >= MIN_AGE_TO_SLEEP && (touching || anyWater) && !moving) {
            if (++calm >= 10) {
                asleep = true;
                for (Bone bone : bones) {
                    bone.vel.zero();
                    bone.angVel.zero();
                }
            }
        } else {
            calm = 0;
        }
    }

    private void integrate(float h) {
        for (Bone bone : bones) {
            bone.prevPos.set(bone.pos);
            bone.prevRot.set(bone.rot);
            // Velocity is updated before position, so gravity affects this substep's motion.
            bone.vel.y -= (bone.inWater ? GRAVITY * 0.15f : GRAVITY) * h;
            bone.pos.fma(h, bone.vel);
            // The angular velocity as a pure quaternion times the rotation gives the rotation's
            // rate of change; adding half of it times h and normalizing advances the orientation.
            Q1.set(bone.angVel.x, bone.angVel.y, bone.angVel.z, 0.0f).mul(bone.rot);
            bone.rot.set(
                    bone.rot.x + 0.5f * h * Q1.x,
                    bone.rot.y + 0.5f * h * Q1.y,
                    bone.rot.z + 0.5f * h * Q1.z,
                    bone.rot.w + 0.5f * h * Q1.w).normalize();
        }
    }

    /**
     * For each bone whose centre World.probe reports inside a block, moves it out along the hit
     * face normal by the reported depth.
     */
    private void keepOutOfBlocks(Level level) {
        for (Bone bone : bones) {
            if (bone.free || !World.probe(level, ox + bone.pos.x, oy + bone.pos.y, oz + bone.pos.z)) {
                continue;
            }
            float nx = World.FACE_DX[World.hitFace] * World.hitDepth;
            float ny = World.FACE_DY[World.hitFace] * World.hitDepth;
            float nz = World.FACE_DZ[World.hitFace] * World.hitDepth;
            bone.pos.add(nx, ny, nz);
            bone.prevPos.add(nx, ny, nz); // keep the correction out of the derived velocity
        }
    }

    /**
     * Turns each bone's substep displacement into velocity: linear is the position change over h,
     * and angular is twice the vector part of rot times prevRot inverse over h, negated when w is
     * negative so the shorter arc is used.
     */
    private void updateVelocities(float h) {
        float inverse = 1.0f / h;
        for (Bone bone : bones) {
            bone.vel.set(bone.pos).sub(bone.prevPos).mul(inverse);
            Q1.set(bone.prevRot).conjugate();
            Q2.set(bone.rot).mul(Q1);
            float sign = Q2.w < 0.0f ? -2.0f : 2.0f;
            bone.angVel.set(Q2.x, Q2.y, Q2.z).mul(sign * inverse);
        }

        // Cap the separating speed at each contact; fast impacts bounce back
        // with restitution instead.
        for (int c = 0; c < contactCount; c++) {
            Bone bone = bones[contactBone[c]];
            V1.set(contactLocal[c * 3], contactLocal[c * 3 + 1], contactLocal[c * 3 + 2]);
            bone.rot.transform(V1);
            float nx = contactNormal[c * 3];
            float ny = contactNormal[c * 3 + 1];
            float nz = contactNormal[c * 3 + 2];
            bone.angVel.cross(V1, V2);
            float vn = nx * (bone.vel.x + V2.x) + ny * (bone.vel.y + V2.y) + nz * (bone.vel.z + V2.z);
            float pre = contactSpeed[c];
            boolean bounce = pre < -BOUNCE_SPEED;
            float cap = bounce ? -RESTITUTION * pre : REST_SEPARATION;
            if (!(vn > cap || (bounce && vn < cap))) {
                continue;
            }
            // The impulse size is the speed change over the effective inverse mass at the point,
            // invMass plus (r×n)·I⁻¹(r×n), so the point's normal speed lands on the cap.
            float delta = cap - vn;
            V1.cross(nx, ny, nz, V3);
            bone.inverseInertiaTimes(V3, V4);
            float w = bone.invMass + V3.dot(V4);
            float j = delta / w;
            bone.vel.add(nx * bone.invMass * j, ny * bone.invMass * j, nz * bone.invMass * j);
            bone.angVel.fma(j, V4);
        }

        // Per-substep decay factors exp(-rate * h); with h = 0.0125 ground damping is about 0.969
        // and air about 0.994, and water overrides both.
        float air = (float) Math.exp(-0.45 * h);
        float airSpin = (float) Math.exp(-0.30 * h);
        float ground = (float) Math.exp(-2.5 * h);
        float groundSpin = (float) Math.exp(-3.5 * h);
        float water = (float) Math.exp(-4.0 * h);
        for (Bone bone : bones) {
            float linear = bone.touching ? ground : air;
            float angular = bone.touching ? groundSpin : airSpin;
            if (bone.inWater) {
                linear = angular = water;
            }
            bone.vel.mul(linear);
            bone.angVel.mul(angular);

            float speed = bone.vel.length();
            if (speed > MAX_SPEED) {
                bone.vel.mul(MAX_SPEED / speed);
            }
            float spin = bone.angVel.length();
            if (spin > MAX_SPIN) {
                bone.angVel.mul(MAX_SPIN / spin);
            }
        }
    }

    private void dampJoints(float h) {
        // Removes a fraction k of each child's spin relative to its parent, about 0.049 at h =
        // 0.0125, split by average inverse inertia so the lighter bone changes more.
        float k = 1.0f - (float) Math.exp(-4.0 * h);
        for (Bone child : bones) {
            if (child.parent < 0) {
                continue;
            }
            Bone parent = bones[child.parent];
            float wc = (child.invInertia.x + child.invInertia.y + child.invInertia.z) / 3.0f;
            float wp = (parent.invInertia.x + parent.invInertia.y + parent.invInertia.z) / 3.0f;
            float total = wc + wp;
            // Two bones with no inverse inertia cannot share the correction, and the split would
            // divide by zero.
            if (total <= 1e-9f) {
                continue;
            }
            V1.set(child.angVel).sub(parent.angVel).mul(k);
            V2.set(V1).mul(wc / total);
            child.angVel.sub(V2);
            V2.set(V1).mul(wp / total);
            parent.angVel.add(V2);
        }
    }

    /**
     * Pulls each child's joint anchor onto its parent's anchor, moving and turning both bones by
     * their inverse mass and inertia; bones are processed in array order, so a later child sees a
     * parent already moved in this pass.
     */
    private void solveJoints() {
        for (Bone child : bones) {
            if (child.parent < 0) {
                continue;
            }
            Bone parent = bones[child.parent];
            V1.set(child.anchorParent);
            parent.rot.transform(V1);
            V2.set(child.anchorSelf);
            child.rot.transform(V2);
            V3.set(parent.pos).add(V1).sub(child.pos).sub(V2);
            float length = V3.length();
            // Anchors that already coincide have no direction to correct along.
            if (length < 1e-6f) {
                continue;
            }
            V3.mul(1.0f / length);
            V1.cross(V3, V4);
            parent.inverseInertiaTimes(V4, V5);
            float wp = parent.invMass + V4.dot(V5);
            V2.cross(V3, V6);
            child.inverseInertiaTimes(V6, V7);
            float wc = child.invMass + V6.dot(V7);

            // The correction is capped at 0.3 of gap per pass; e.g. a gap of 0.5 with a combined
            // weight of 2 gives lambda 0.15.
            float lambda = Math.min(length, 0.3f) / (wp + wc);
            parent.pos.fma(-lambda * parent.invMass, V3);
            child.pos.fma(lambda * child.invMass, V3);
            V5.mul(-lambda);
            parent.rotateBy(clampTurn(V5));
            V7.mul(lambda);
            child.rotateBy(clampTurn(V7));
        }
    }

    /**
     * Scales the vector in place and returns the same object, so callers pass scratch values they
     * no longer need.
     */
    private static Vector3f clampTurn(Vector3f turn) {
        float length = turn.length();
        if (length > MAX_TURN) {
            turn.mul(MAX_TURN / length);
        }
        return turn;
    }

    /**
     * Compares each child to its rest orientation relative to the parent: Q3 is the child's
     * deviation from parent.rot * restRelative, flipped to w >= 0 so atan2 yields the short angle.
     */
    private void solveLimits() {
        for (Bone child : bones) {
            if (child.parent < 0) {
                continue;
            }
            Bone parent = bones[child.parent];
            Q1.set(parent.rot).mul(child.restRelative);
            Q2.set(Q1).conjugate();
            Q3.set(child.rot).mul(Q2);
            float x = Q3.x;
            float y = Q3.y;
            float z = Q3.z;
            float w = Q3.w;
            if (w < 0.0f) {
                x = -x;
                y = -y;
                z = -z;
                w = -w;
            }
            float sinHalf = (float) Math.sqrt(x * x + y * y + z * z);
            if (sinHalf < 1e-6f) {
                continue;
            }
            float angle = 2.0f * (float) Math.atan2(sinHalf, w);
            if (angle <= child.limit) {
                continue;
            }
            // Turn back along the excess rotation axis, split by inverse inertia.
            V1.set(x / sinHalf, y / sinHalf, z / sinHalf);
            parent.inverseInertiaTimes(V1, V2);
            float wp = V1.dot(V2);
            child.inverseInertiaTimes(V1, V3);
            float wc = V1.dot(V3);
            float total = wp + wc;
            if (total <= 1e-9f) {
                continue;
            }
            // Rotates back 80% of the excess, capped at MAX_TURN; e.g. an angle of 1.2 against a
            // limit of 0.8 turns back 0.32, split by each bone's inverse inertia about that axis.
            float excess = Math.min((angle - child.limit) * 0.8f, MAX_TURN);
            V4.set(V1).mul(-excess * wc / total);
            child.rotateBy(V4);
            V4.set(V1).mul(excess * wp / total);
            parent.rotateBy(V4);
        }
    }

    /**
     * Checks every non-skipped pair once, using a sphere test on the radii before the point tests,
     * and tests points of each bone against the other's box.
     */
    private void solveBodies() {
        int n = bones.length;
        for (int i = 0; i < n; i++) {
            Bone a = bones[i];
            for (int j = i + 1; j < n; j++) {
                if (skipPair[i * n + j]) {
                    continue;
                }
                Bone b = bones[j];
                float reach = a.radius + b.radius;
                float dx = a.pos.x - b.pos.x;
                float dy = a.pos.y - b.pos.y;
                float dz = a.pos.z - b.pos.z;
                if (dx * dx + dy * dy + dz * dz > reach * reach) {
                    continue;
                }
                collideCorners(a, b);
                collideCorners(b, a);
            }
        }
    }

    /**
     * Each coarse point of a that lies inside b's box is pushed out along the axis of least
     * penetration, expressed in b's frame and then rotated to world space; a moves along the
     * normal and b the opposite way.
     */
    private void collideCorners(Bone a, Bone b) {
        float[] points = a.coarse;
        for (int k = 0; k + 2 < points.length; k += 3) {
            Q1.set(b.rot).conjugate();
            V1.set(points[k], points[k + 1], points[k + 2]);
            a.rot.transform(V1);
            V2.set(a.pos).add(V1).sub(b.pos);
            V3.set(V2);
            Q1.transform(V3);
            float px = b.half.x - Math.abs(V3.x);
            float py = b.half.y - Math.abs(V3.y);
            float pz = b.half.z - Math.abs(V3.z);
            if (px <= 0f || py <= 0f || pz <= 0f) {
                continue;
            }
            float depth;
            // Ties prefer x over y and z, then y over z; e.g. penetrations 0.02, 0.1 and 0.05 pick
            // the x axis with depth 0.02.
            if (px <= py && px <= pz) {
                depth = px;
                V4.set(V3.x < 0f ? -1f : 1f, 0f, 0f);
            } else if (py <= pz) {
                depth = py;
                V4.set(0f, V3.y < 0f ? -1f : 1f, 0f);
            } else {
                depth = pz;
                V4.set(0f, 0f, V3.z < 0f ? -1f : 1f);
            }
            depth = Math.min(depth, MAX_BODY_PUSH);
            b.rot.transform(V4);
            V1.cross(V4, V5);
            a.inverseInertiaTimes(V5, V6);
            float wa = a.invMass + V5.dot(V6);
            V2.cross(V4, V7);
            b.inverseInertiaTimes(V7, V8);
            float wb = b.invMass + V7.dot(V8);

            float lambda = depth / (wa + wb);
            a.pos.fma(lambda * a.invMass, V4);
            V6.mul(lambda);
            a.rotateBy(clampTurn(V6));
            b.pos.fma(-lambda * b.invMass, V4);
            V8.mul(-lambda);
            b.rotateBy(clampTurn(V8));
        }
    }

    private void detectContacts(Level level, boolean coarse) {
        // Rebuilds the contact list and every bone's touching flag for this substep from the
        // predicted pose.
        contactCount = 0;
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            bone.touching = false;
            if (bone.free) {
                continue;
            }
            float[] points = coarse ? bone.coarse : bone.fine;
            for (int k = 0; k + 2 < points.length; k += 3) {
                // The limit is for all bones together, so once it is reached the remaining bones
                // get no contacts this substep.
                if (contactCount >= SkeletonBuilder.MAX_FINE) {
                    break;
                }
                V2.set(points[k], points[k + 1], points[k + 2]);
                bone.rot.transform(V2);
                V1.set(bone.pos).add(V2);
                if (!World.probe(level, ox + V1.x, oy + V1.y, oz + V1.z)) {
                    continue;
                }
                float nx = World.FACE_DX[World.hitFace];
                float ny = World.FACE_DY[World.hitFace];
                float nz = World.FACE_DZ[World.hitFace];
                int c = contactCount++;
                contactBone[c] = i;
                contactLocal[c * 3] = points[k];
                contactLocal[c * 3 + 1] = points[k + 1];
                contactLocal[c * 3 + 2] = points[k + 2];
                contactNormal[c * 3] = nx;
                contactNormal[c * 3 + 1] = ny;
                contactNormal[c * 3 + 2] = nz;
                // The target plane lies hitDepth beyond the point along the normal, so
                // solveContacts starts with that depth and it shrinks as the point moves out.
                contactPlane[c] = nx * V1.x + ny * V1.y + nz * V1.z + World.hitDepth;
                bone.angVel.cross(V2, V3);
                // Normal speed of the contact point, linear plus angular velocity times the
                // offset, taken before any correction.
                contactSpeed[c] = nx * (bone.vel.x + V3.x) + ny * (bone.vel.y + V3.y) + nz * (bone.vel.z + V3.z);
                bone.touching = true;
            }
        }
    }

    /**
     * Re-measures each contact's depth from the bone's current pose, so earlier pushes in the same
     * iteration reduce later ones; e.g. a plane value of 1.3 and a point at 1.2 give depth 0.1,
     * capped at MAX_PUSH.
     */
    private void solveContacts() {
        for (int i = 0; i < contactCount; i++) {
            Bone bone = bones[contactBone[i]];
            float cx = contactLocal[i * 3];
            float cy = contactLocal[i * 3 + 1];
            float cz = contactLocal[i * 3 + 2];
            V1.set(cx, cy, cz);
            bone.rot.transform(V1);
            float nx = contactNormal[i * 3];
            float ny = contactNormal[i * 3 + 1];
            float nz = contactNormal[i * 3 + 2];
            float depth = contactPlane[i] - (nx * (bone.pos.x + V1.x) + ny * (bone.pos.y + V1.y) + nz * (bone.pos.z + V1.z));
            if (depth <= 0f) {
                continue;
            }
            float push = Math.min(depth, MAX_PUSH);
            V1.cross(nx, ny, nz, V2);
            bone.inverseInertiaTimes(V2, V3);
            float w = bone.invMass + V2.dot(V3);
            float lambda = push / w;
            bone.pos.add(nx * bone.invMass * lambda, ny * bone.invMass * lambda, nz * bone.invMass * lambda);
            V3.mul(lambda);
            bone.rotateBy(clampTurn(V3));

            // Friction: undo the contact point's tangential slip over this
            // substep, up to FRICTION times the push.
            V4.set(cx, cy, cz);
            bone.prevRot.transform(V4);
            V4.add(bone.prevPos);
            V5.set(cx, cy, cz);
            bone.rot.transform(V5);
            V5.add(bone.pos);
            V5.sub(V4);
            float along = V5.x * nx + V5.y * ny + V5.z * nz;
            V5.sub(nx * along, ny * along, nz * along);
            float magnitude = V5.length();
            // Written as a negated comparison so a NaN magnitude is also skipped.
            if (!(magnitude > 1e-6f)) {
                continue;
            }
            float correction = Math.min(magnitude, FRICTION * push);
            V5.mul(1f / magnitude);
            V1.cross(V5, V6);
            bone.inverseInertiaTimes(V6, V7);
            float wf = bone.invMass + V6.dot(V7);
            float lf = correction / wf;
            bone.pos.fma(-lf * bone.invMass, V5);
            V7.mul(-lf);
            bone.rotateBy(clampTurn(V7));
        }
    }

    // ---- per-frame -------------------------------------------------

    double distanceSquared(Vec3 camera) {
        // Also records the result for simulate's near or far detail choice, so the level of detail
        // follows whenever this was last called.
        Vector3f p = bones[0].pos;
        double dx = ox + p.x - camera.f_82479_;
        double dy = oy + p.y - camera.f_82480_;
        double dz = oz + p.z - camera.f_82481_;
        double result = dx * dx + dy * dy + dz * dz;
        viewDistanceSquared = (float) result;
        return result;
    }

    /**
     * A cube of half-size radius centred on the root bone's current position.
     */
    AABB bounds() {
        Vector3f p = bones[0].pos;
        return new AABB(ox + p.x - radius, oy + p.y - radius, oz + p.z - radius,
                ox + p.x + radius, oy + p.y + radius, oz + p.z + radius);
    }

    void render(PoseStack stack, MultiBufferSource.BufferSource buffers, Vec3 camera, float partial, boolean viewFromHead) {
        Vector3f p = bones[0].pos;
        // Light is sampled at the block containing the root bone.
        int light = LevelRenderer.m_109541_(entity.m_9236_(), BlockPos.m_274561_(ox + p.x, oy + p.y, oz + p.z));

        // The layer list is edited in place and put back from the copy in finally; a null list is
        // left alone.
        List<Object> layers = Layers.list(renderer);
        List<Object> original = null;
        if (layers != null && viewFromHead) {
            // Viewed from the head, no layers are drawn.
            original = new ArrayList<>(layers);
            layers.clear();
        } else if (layers != null && Layers.hasUnsafe(layers)) {
            original = new ArrayList<>(layers);
            // Only layers that Layers.follows accepts are kept for this draw.
            layers.removeIf(layer -> !Layers.follows(layer));
        }

        int savedDeath = entity.f_20919_;
        int savedHurt = entity.f_20916_;
        hideHead = viewFromHead;

        stack.m_85836_();
        // Origin is expressed relative to the camera, and render pops this entry in finally.
        stack.m_85837_(ox - camera.f_82479_, oy - camera.f_82480_, oz - camera.f_82481_);
        hook.delegate = buffers;
        hook.stack = stack;
        hook.partial = partial;
        hook.applied = false;
        // The inverse of the matrix at this point lets applyPoses isolate what the renderer adds
        // on top of it, which is the entity-local to model transform.
        hook.baseInverse.set(stack.m_85850_().m_252922_()).invert();

        entity.f_20919_ = 0;
        entity.f_20916_ = age < 10 ? 1 : 0; // hurt tint for the first ten ticks only
        entity.m_6842_(false);
        try {
            // If this throws, failed is set and the finally block still restores the parts,
            // layers, entity fields and stack.
            renderer.m_7392_(entity, entity.m_146908_(), partial, stack, hook, light);
        } catch (RuntimeException e) {
            failed = true;
            return;
        } finally {
            // Put the model parts back if they were posed.
            if (hook.applied) {
                restorePoses();
            }
            if (original != null) {
                layers.clear();
                layers.addAll(original);
            }
            entity.f_20919_ = savedDeath;
            entity.f_20916_ = savedHurt;
            // The flag passed to m_6842_ here is the negation of failed rather than the value the
            // entity had before.
            entity.m_6842_(!failed);
            hook.stack = null;
            stack.m_85849_();
        }
    }

    /**
     * Poses every model part from the bone state. Runs at the first buffer
     * request, when the stack holds the renderer's model transform.
     */
    private void applyPoses(float partial) {
        // Saves all six values and visibility of every part, since restorePoses writes them all
        // back.
        for (Piece piece : pieces) {
            piece.saved[0] = piece.part.f_104200_;
            piece.saved[1] = piece.part.f_104201_;
            piece.saved[2] = piece.part.f_104202_;
            piece.saved[3] = piece.part.f_104203_;
            piece.saved[4] = piece.part.f_104204_;
            piece.saved[5] = piece.part.f_104205_;
            piece.savedVisible = piece.part.f_104207_;
        }

        // Entity-local -> model transform.
        relative.set(hook.baseInverse).mul(hook.stack.m_85850_().m_252922_());
        relative.getScale(V1);
        float currentScale = (V1.x + V1.y + V1.z) / 3.0f;
        // A zero, tiny or NaN scale falls back to the skeleton's scale so the division below stays
        // finite.
        if (!(currentScale > 0.0001f)) {
            currentScale = scale;
        }
        relative.getNormalizedRotation(curRot);
        curRotInv.set(curRot).conjugate();
        relative.getTranslation(curOffset);

        // Bone poses, interpolated and expressed in model space.
        for (Bone bone : bones) {
            Piece piece = pieces[bone.piece];
            bone.drawPos.lerp(bone.pos, partial, V1);
            bone.drawRot.slerp(bone.rot, partial, Q1);
            V2.set(bone.center).mul(scale);
            Q1.transform(V2);
            V3.set(V1).sub(V2).sub(curOffset);
            curRotInv.transform(V3);
            V3.mul(1.0f / currentScale);
            piece.modelPos.set(V3);
            piece.modelRot.set(curRotInv).mul(Q1);
        }

        // Pieces without their own bone follow their owner bone's piece.
        for (Piece piece : pieces) {
            if (piece.bone < 0) {
                // These pieces are rigid relative to the piece of their owner bone, which the
                // previous loop has already placed.
                Piece base = pieces[bones[piece.owner].piece];
                piece.modelRot.set(base.modelRot).mul(piece.relRot);
                piece.modelPos.set(piece.relPos);
                base.modelRot.transform(piece.modelPos);
                piece.modelPos.add(base.modelPos);
            }
        }

        // Express each piece's pose relative to its parent, then relative to
        // its own rest pose in that frame.
        for (Piece piece : pieces) {
            if (piece.parent >= 0) {
                Piece a = pieces[piece.parent];
                Q1.set(a.modelRot).conjugate();
                V1.set(piece.modelPos).sub(a.modelPos);
                Q1.transform(V1);
                Q2.set(Q1).mul(piece.modelRot);
                Q1.set(a.restRot).conjugate();
                V2.set(piece.restPos).sub(a.restPos);
                Q1.transform(V2);
                Q3.set(Q1).mul(piece.restRot);
            } else {
                V1.set(piece.modelPos);
                Q2.set(piece.modelRot);
                V2.set(piece.restPos);
                Q3.set(piece.restRot);
            }
            Q1.set(Q3).conjugate();
            V1.sub(V2);
            Q1.transform(V1);
            Q3.set(Q1).mul(Q2);

            // Apply the piece's own local offset and rotation.
            Q2.set(Q3);
            // The local offset and rotation are applied on top of the delta, giving the values the
            // part itself holds.
            piece.localRot.transform(V1, V4);
            V4.add(piece.localPos);
            Q3.set(piece.localRot).mul(Q2);
            write(piece.part, V4, Q3);
        }

        // Hides every piece whose owner is the head bone; restorePoses puts visibility back.
        if (hideHead) {
            for (Piece piece : pieces) {
                if (piece.owner == head) {
                    piece.part.f_104207_ = false;
                }
            }
        }
    }

    private void restorePoses() {
        for (Piece piece : pieces) {
            piece.part.f_104200_ = piece.saved[0];
            piece.part.f_104201_ = piece.saved[1];
            piece.part.f_104202_ = piece.saved[2];
            piece.part.f_104203_ = piece.saved[3];
            piece.part.f_104204_ = piece.saved[4];
            piece.part.f_104205_ = piece.saved[5];
            piece.part.f_104207_ = piece.savedVisible;
        }
    }

    /**
     * Positions are multiplied by 16 before being stored; e.g. the identity quaternion gives m20 =
     * 0, m21 = 0, m22 = 1, m10 = 0 and m00 = 1, so all three angles are zero.
     */
    private static void write(ModelPart part, Vector3f pos, Quaternionf q) {
        part.f_104200_ = pos.x * 16.0f;
        part.f_104201_ = pos.y * 16.0f;
        part.f_104202_ = pos.z * 16.0f;

        // Quaternion to the Euler angles the model part applies (Z, then Y, then X).
        float m20 = 2.0f * (q.x * q.z - q.w * q.y);
        // Below this bound asin and both atan2 terms are well defined; at or beyond it the other
        // two angles cannot be separated.
        if (Math.abs(m20) < 0.99999f) {
            float m21 = 2.0f * (q.y * q.z + q.w * q.x);
            float m22 = 1.0f - 2.0f * (q.x * q.x + q.y * q.y);
            float m10 = 2.0f * (q.x * q.y + q.w * q.z);
            float m00 = 1.0f - 2.0f * (q.y * q.y + q.z * q.z);
            part.f_104204_ = (float) Math.asin(-m20);
            part.f_104203_ = (float) Math.atan2(m21, m22);
            part.f_104205_ = (float) Math.atan2(m10, m00);
        } else {
            // Gimbal lock at a yaw of +/-90 degrees; put the remaining turn into X.
            float m11 = 1.0f - 2.0f * (q.x * q.x + q.z * q.z);
            float m12 = 2.0f * (q.y * q.z - q.w * q.x);
            // The middle angle is fixed at a right angle, and Z is set to zero.
            part.f_104204_ = m20 < 0.0f ? HALF_PI : -HALF_PI;
            part.f_104203_ = (float) Math.atan2(-m12, m11);
            part.f_104205_ = 0.0f;
        }
    }

    void finish(Level level) {
        // Players, and entities removed more than five ticks ago, leave a puff of smoke.
        boolean puff = entity instanceof Player || (removedAt >= 0 && age - removedAt > 5);
        if (!puff) {
            return;
        }
        Vector3f p = bones[0].pos;
        RandomSource random = entity.m_217043_();
        // Twenty particles are scattered up to 0.4 either side horizontally and 0.2 vertically
        // around the root bone.
        for (int i = 0; i < 20; i++) {
            level.m_7106_(ParticleTypes.f_123759_,
                    ox + p.x + (random.m_188500_() - 0.5) * 0.8,
                    oy + p.y + (random.m_188500_() - 0.5) * 0.4,
                    oz + p.z + (random.m_188500_() - 0.5) * 0.8,
                    random.m_188583_() * 0.02, random.m_188583_() * 0.02, random.m_188583_() * 0.02);
        }
    }

    // ---- render plumbing -------------------------------------------

    /** Pass-through buffer source that poses the model on the first buffer request. */
    private final class HookBuffers implements MultiBufferSource {
        /**
         * render resets these fields before each draw; applied makes applyPoses run once per draw,
         * and later requests only pass through.
         */
        final Matrix4f baseInverse = new Matrix4f();

        MultiBufferSource delegate;
        PoseStack stack;
        float partial;
        boolean applied;

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            if (!applied) {
                applied = true;
                applyPoses(partial);
            }
            return delegate.m_6299_(type);
        }
    }

    /** Records the pose matrix at the first buffer request and aborts the render. */
    private static final class Probe implements MultiBufferSource {
        /**
         * A fresh stack, so the recorded matrix holds only what the renderer itself pushed.
         */
        final PoseStack stack = new PoseStack();

        Matrix4f matrix;
        boolean stopped;

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // The matrix is copied so later changes to the stack cannot alter it.
            matrix = new Matrix4f(stack.m_85850_().m_252922_());
            throw STOP;
        }
    }

    /** Stackless exception used to abort the probe render. */
    private static final class Stop extends RuntimeException {
        Stop() {
            // No message, no cause, suppression off and a non-writable stack trace, so the shared
            // instance carries no state from earlier throws.
            super(null, null, false, false);
        }
    }

}
