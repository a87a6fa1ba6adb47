/*
 * Builds a physics skeleton for ragdolls from an arbitrary entity model and its world pose matrix,
 * returning null when no usable skeleton results. build first gathers the model's root parts by
 * reflection and walks each one with a Collector, which records one Node per part path: its rest
 * frame, cube boxes and bounds. Visible parts become Pieces with parent links. Pieces sharing a
 * frame and nested bounds merge into groups, and the largest group targets become Bones with a
 * root chosen for centrality. Each bone then gets collision point clouds, mass, inertia, joint
 * anchors and a parent bone.
 */
package com.valnovik.enableragdolls.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Extracts a bone skeleton from any {@link EntityModel} at runtime. */
final class SkeletonBuilder {
    private SkeletonBuilder() {}

    /**
     * Budget on the total number of hull points across all bones; build also checks the coarse
     * hull against it.
     */
    static final int MAX_FINE = 256;
    private static final int MAX_PIECES = 256;
    private static final int MAX_BONES = 24;
    private static final int MAX_EXTRAS = 64;

    /**
     * The uniform scale is the mean of the three axis scales of the pose; the negated comparison
     * also rejects NaN.
     */
    static Skeleton build(EntityModel<?> model, Matrix4f pose) {
        Vector3f localScale = pose.getScale(new Vector3f());
        float scale = (localScale.x + localScale.y + localScale.z) / 3F;
        if (!(scale > 0.0001F)) return null;
        Quaternionf baseRot = pose.getNormalizedRotation(new Quaternionf());
        Vector3f baseOffset = pose.getTranslation(new Vector3f());

        // The collector's top and topIndex must be set before each traversal, because every Node
        // it creates copies them and keys by them.
        List<ModelPart> tops = topParts(model);
        Collector collector = new Collector();
        for (int t = 0; t < tops.size(); t++) {
            collector.top = tops.get(t);
            collector.topIndex = t;
            tops.get(t).m_171309_(new PoseStack(), collector);
        }

        // One piece per ModelPart, in deterministic visitation order.
        Set<ModelPart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Nodes arrive in LinkedHashMap insertion order, so piece indices stay stable between
        // calls for the same model.
        List<Node> kept = new ArrayList<>();
        for (Node node : collector.nodes.values()) {
            ModelPart part = resolve(node.top, node.path);
            if (part == null || !seen.add(part)) continue;  // same part referenced twice
            node.part = part;
            kept.add(node);
        }
        int n = kept.size();
        // More than MAX_PIECES visible parts, or none, gives no skeleton.
        if (n == 0 || n > MAX_PIECES) return null;

        Piece[] pieces = new Piece[n];
        float[] volume = new float[n];
        Map<String, Integer> keys = new HashMap<>();
        for (int i = 0; i < n; i++) {
            Node node = kept.get(i);
            Piece piece = new Piece(node.part);
            piece.restPos.set(node.pos);
            piece.restRot.set(node.rot);
            piece.localPos.set(node.part.f_104200_ / 16F, node.part.f_104201_ / 16F, node.part.f_104202_ / 16F);
            piece.localRot.rotationZYX(node.part.f_104205_, node.part.f_104204_, node.part.f_104203_);
            pieces[i] = piece;
            // Volume is that of the node's axis-aligned part-space bounds, not the sum of its
            // cubes.
            volume[i] = (node.max.x - node.min.x) * (node.max.y - node.min.y) * (node.max.z - node.min.z);
            // Keys use the same "topIndex|path" form as the collector, so ancestors can be found
            // by trimming the path.
            keys.put(node.topIndex + "|" + node.path, i);
        }
        // Parent = nearest ancestor path that is itself a piece.
        for (int i = 0; i < n; i++) {
            Node node = kept.get(i);
            String p = node.path;
            int parentIndex = -1;
            // Each pass drops the last path segment and stops at the first ancestor that survived
            // as a piece; if none matches, the piece is a root with parent -1.
            while (!p.isEmpty()) {
                p = p.substring(0, p.lastIndexOf('/'));
                Integer hit = keys.get(node.topIndex + "|" + p);
                if (hit != null) { parentIndex = hit; break; }
            }
            // A piece is never recorded as its own parent.
            pieces[i].parent = parentIndex == i ? -1 : parentIndex;
        }

        // ── Group twins: same frame, and one's bounds contain the other's ───
        int[] twin = new int[n];
        Arrays.fill(twin, -1);
        // A piece already merged into another is skipped, so each piece points at most once, and
        // always at one whose own link was unset at that moment.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (twin[i] >= 0 || twin[j] >= 0) continue;
                if (sameFrame(pieces[i], pieces[j])) {
                    if (contains(kept.get(i), kept.get(j))) twin[j] = i;
                    else if (contains(kept.get(j), kept.get(i))) twin[i] = j;
                }
            }
        }
        // Following twin links to their end gives the group target. For example, if twin[5] = 2
        // and twin[2] = 0 while twin[0] = -1, then target[5] = 0.
        int[] target = new int[n];
        for (int i = 0; i < n; i++) {
            int it = i;
            while (twin[it] >= 0) it = twin[it];
            target[i] = it;
        }

        // ── Pick group targets → bones for chain roots ──────────────────────
        List<Integer> candidates = new ArrayList<>();
        // Only group targets compete for bones, largest volume first.
        for (int i = 0; i < n; i++) if (target[i] == i) candidates.add(i);
        candidates.sort((a, b) -> Float.compare(volume[b], volume[a]));
        // Clamping to 1e-6 keeps the thresholds below meaningful when every volume is zero.
        float maxVolume = Math.max(volume[candidates.get(0)], 1e-6F);
        List<Integer> selected = new ArrayList<>();
        for (int c : candidates) {
            if (selected.size() >= MAX_BONES) break;
            // The four largest groups always become bones. Smaller ones need at least 3% of the
            // largest volume, and there are at most MAX_BONES. With a largest volume of 1.0, a
            // fifth group of 0.02 is skipped while one of 0.05 is kept.
            if (selected.size() < 4 || volume[c] >= maxVolume * 0.03F) selected.add(c);
        }

        // Root = the most "central" of the substantial targets.
        Vector3f[] centers = new Vector3f[selected.size()];
        for (int s = 0; s < selected.size(); s++) {
            int idx = selected.get(s);
            Node node = kept.get(idx);
            centers[s] = new Vector3f(node.min).add(node.max).mul(0.5F);
            pieces[idx].restRot.transform(centers[s]);
            centers[s].add(pieces[idx].restPos);
        }
        int mainPos = 0;
        float bestScore = Float.MAX_VALUE;
        // Only groups of at least a quarter of the largest volume may be root. The score sums
        // distances to all other selected centers weighted by their volumes, and the lowest wins;
        // if none qualifies, mainPos stays 0, the largest.
        for (int s = 0; s < selected.size(); s++) {
            if (volume[selected.get(s)] < maxVolume * 0.25F) continue;
            float score = 0;
            for (int t = 0; t < selected.size(); t++) if (t != s)
                score += centers[s].distance(centers[t]) * volume[selected.get(t)];
            if (score < bestScore) { bestScore = score; mainPos = s; }
        }
        List<Integer> boneIndex = new ArrayList<>();
        boneIndex.add(selected.get(mainPos));
        // Bone 0 is always the root; the rest keep their descending-volume order.
        for (int s = 0; s < selected.size(); s++) if (s != mainPos) boneIndex.add(selected.get(s));
        float mainVolume = Math.max(volume[boneIndex.get(0)], 1e-6F);
        int count = boneIndex.size();

        int[] boneOf = new int[n];   // piece index → bone number (-1 = not a root)
        int[] owner = new int[n];    // piece index → owning bone number
        Arrays.fill(boneOf, -1);
        Arrays.fill(owner, -1);
        for (int k = 0; k < count; k++) { boneOf[boneIndex.get(k)] = k; owner[boneIndex.get(k)] = k; }

        // Owner: nearest ancestor that is a bone, else nearest bone by distance.
        for (int c : candidates) {
            if (owner[c] >= 0) continue;
            int o = -1;
            for (int p = pieces[c].parent; p >= 0; p = pieces[p].parent)
                if (boneOf[p] >= 0) { o = boneOf[p]; break; }
            if (o < 0) {
                float best = Float.MAX_VALUE; o = 0;
                for (int k = 0; k < count; k++) {
                    float d = pieces[boneIndex.get(k)].restPos.distanceSquared(pieces[c].restPos);
                    if (d < best) { best = d; o = k; }
                }
            }
            owner[c] = o;
        }
        // Merged twins inherit their group target's owner, so every piece ends up with an owner.
        for (int i = 0; i < n; i++) if (target[i] != i) owner[i] = owner[target[i]];

        // Every piece stores its rest transform relative to its owning bone.
        for (int i = 0; i < n; i++) {
            pieces[i].owner = owner[i];
            pieces[i].bone = boneOf[i];
            Piece base = pieces[boneIndex.get(owner[i])];
            // A bone's own piece is skipped. Every other piece stores its rotation and offset in
            // the frame of its owning bone's piece, as inverse(base rotation) times its own
            // rotation and offset.
            if (base != pieces[i]) {
                Quaternionf invRot = new Quaternionf(base.restRot).conjugate();
                pieces[i].relRot.set(invRot).mul(pieces[i].restRot);
                pieces[i].relPos.set(pieces[i].restPos).sub(base.restPos);
                invRot.transform(pieces[i].relPos);
            }
        }

        // ── Assemble bones: own boxes + corners of the owned non-bone pieces ─
        Bone[] bones = new Bone[count];
        List<List<float[]>> extras = new ArrayList<>();   // per bone, bone-local corners
        for (int k = 0; k < count; k++) {
            int i = boneIndex.get(k);
            Node node = kept.get(i);
            Piece piece = pieces[i];
            Bone bone = new Bone();
            bone.piece = i;
            bone.cubes.addAll(node.cubes);
            bone.boundsMin.set(node.min);
            bone.boundsMax.set(node.max);
            bone.center.set(node.min).add(node.max).mul(0.5F);
            bone.volume = volume[i];
            // Origin is the piece's rest position scaled and carried through the pose rotation and
            // translation into world space.
            bone.origin.set(piece.restPos).mul(scale);
            baseRot.transform(bone.origin);
            bone.origin.add(baseOffset);
            bone.rot.set(baseRot).mul(piece.restRot);
            bone.initRot.set(bone.rot);
            Vector3f centerOffset = new Vector3f(bone.center).mul(scale);
            bone.rot.transform(centerOffset);
            // The body position sits at the bounds center, not at the part origin, so the center
            // offset is rotated by the bone's world rotation.
            bone.pos.set(bone.origin).add(centerOffset);
            bone.half.set(bone.boundsMax).sub(bone.boundsMin).mul(0.5F * scale);
            // The starting radius is the length of the scaled half extents, which reaches the box
            // corners; owned extras below can only enlarge it.
            bone.radius = bone.half.length();
            bones[k] = bone;
            extras.add(new ArrayList<>());
        }
        for (int i = 0; i < n; i++) {
            int k = owner[i];
            // Only non-bone group targets add corners. Each adds eight, so the check against
            // MAX_EXTRAS stops a bone at exactly 64 extra points, from eight pieces.
            if (target[i] != i || boneOf[i] >= 0 || extras.get(k).size() >= MAX_EXTRAS) continue;
            Node node = kept.get(i);
            Piece piece = pieces[i];
            Bone bone = bones[k];
            for (int xi = 0; xi < 2; xi++) for (int yi = 0; yi < 2; yi++) for (int zi = 0; zi < 2; zi++) {
                Vector3f corner = new Vector3f(xi == 0 ? node.min.x : node.max.x,
                    yi == 0 ? node.min.y : node.max.y, zi == 0 ? node.min.z : node.max.z);
                // Corners go from the piece's part space into the owning bone's part space, then
                // are centered on the bone's bounds center and scaled, matching the hull points.
                piece.relRot.transform(corner);
                corner.add(piece.relPos).sub(bone.center).mul(scale);
                extras.get(k).add(new float[] {corner.x, corner.y, corner.z});
                bone.radius = Math.max(bone.radius, corner.length());
            }
        }

        // Collision hulls: fine surface grid, relaxed until under budget; then the
        // coarse corner set (else full boxes); still over → no skeleton.
        float spacing = 0.35F;
        int total = 0;
        float[][] fine = new float[count][];
        // Spacing grows by 1.4 on each failed attempt: 0.35, 0.49, 0.686 and so on, for six tries.
        // total keeps the last attempt's count, and the fine result is used only if that count is
        // within budget.
        for (int attempt = 0; attempt < 6; attempt++) {
            total = 0;
            for (int k = 0; k < count; k++) {
                fine[k] = surfacePoints(bones[k], extras.get(k), scale, spacing);
                total += fine[k].length / 3;
            }
            if (total <= MAX_FINE) break;
            spacing *= 1.4F;
        }
        float[][] coarse = new float[count][];
        int coarseTotal = 0;
        for (int k = 0; k < count; k++) {
            // The coarse hull first uses each cube's corners, or one bounds box for bones with
            // more than four cubes. If that exceeds the budget, it retries with a single bounds
            // box per bone.
            coarse[k] = cornerPoints(bones[k], extras.get(k), scale, false);
            coarseTotal += coarse[k].length / 3;
        }
        if (coarseTotal > MAX_FINE) {
            coarseTotal = 0;
            for (int k = 0; k < count; k++) {
                coarse[k] = cornerPoints(bones[k], extras.get(k), scale, true);
                coarseTotal += coarse[k].length / 3;
            }
            if (coarseTotal > MAX_FINE) return null;
        }
        for (int k = 0; k < count; k++) {
            bones[k].coarse = coarse[k];
            // When no fine grid fit the budget, the fine hull falls back to the coarse one.
            bones[k].fine = total <= MAX_FINE ? fine[k] : coarse[k];
        }

        // Mass and inertia from each bone's own size (thin axes get floors),
        // plus a joint limit that grows for smaller bones.
        for (int k = 0; k < count; k++) {
            Bone bone = bones[k];
            // Thin sides are floored at 0.12 model units scaled, so flat parts do not get extreme
            // inverse inertia.
            float floor = 0.12F * scale;
            float sx = Math.max((bone.boundsMax.x - bone.boundsMin.x) * scale, floor);
            float sy = Math.max((bone.boundsMax.y - bone.boundsMin.y) * scale, floor);
            float sz = Math.max((bone.boundsMax.z - bone.boundsMin.z) * scale, floor);
            // Mass is 100 per cubic unit of scaled bounds volume, with a minimum of 1.
            float mass = Math.max(bone.volume * scale * scale * scale * 100F, 1F);
            bone.invMass = 1F / mass;
            // These are the solid-box inertia formulas inverted, (12 / (m (b² + c²))) per axis,
            // and each is capped at 150.
            bone.invInertia.set(
                Math.min(12F / (mass * (sy * sy + sz * sz)), 150F),
                Math.min(12F / (mass * (sx * sx + sz * sz)), 150F),
                Math.min(12F / (mass * (sx * sx + sy * sy)), 150F));
            // The joint limit runs from 0.9 for bones as large as the root up to 1.5 for tiny
            // ones. A bone with half the root's volume gets 0.9 + 0.6 × 0.5 = 1.2.
            bone.limit = Math.max(0.9F, Math.min(1.5F, 0.9F + 0.6F * (1F - Math.min(1F, bone.volume / mainVolume))));
        }

        // Tree: the nearest ancestor piece owned by another bone names the parent.
        for (int k = 1; k < count; k++) {
            // Walking up the piece tree, the first ancestor owned by a different bone names the
            // parent; when none exists, the bone hangs off the root.
            int p = pieces[bones[k].piece].parent;
            int parentBone = 0;
            while (p >= 0) {
                int o = pieces[p].owner;
                if (o >= 0 && o != k) { parentBone = o; break; }
                p = pieces[p].parent;
            }
            bones[k].parent = parentBone;
        }
        // Cycle guard: any bone whose chain does not reach the root hangs off it.
        for (int k = 1; k < count; k++) {
            int cur = k, hops = 0;
            while (cur != 0 && hops++ <= count) cur = bones[cur].parent;
            if (cur != 0) bones[k].parent = 0;
        }
        // Joint anchors and the rest orientation relative to the parent.
        for (int k = 1; k < count; k++) {
            Bone bone = bones[k];
            Bone parent = bones[bone.parent];
            // anchorSelf points from the body center back to the bone's origin in bone space.
            // anchorParent is that same origin expressed in the parent body's frame.
            bone.anchorSelf.set(bone.center).mul(-scale);
            Vector3f joint = new Vector3f(bone.origin).sub(parent.pos);
            new Quaternionf(parent.rot).conjugate().transform(joint);
            bone.anchorParent.set(joint);
            // The rest orientation relative to the parent is inverse(parent rotation) times the
            // bone's rotation.
            bone.restRelative.set(parent.rot).conjugate().mul(bone.rot);
        }

        int head = -1;
        if (model instanceof HumanoidModel<?> humanoid) {
            // For humanoid models the head bone is whichever bone owns the piece whose part is
            // humanoid.f_102808_.
            for (int i = 0; i < n && head < 0; i++) if (pieces[i].part == humanoid.f_102808_) head = pieces[i].owner;
        }
        // Otherwise, or if that part was not kept, the head is the bone whose world position is
        // highest.
        if (head < 0) {
            head = 0;
            for (int k = 1; k < count; k++) if (bones[k].pos.y > bones[head].pos.y) head = k;
        }
        return new Skeleton(pieces, bones, head, scale, baseRot, baseOffset);
    }

    // ── Hull point clouds ───────────────────────────────────────────────────

    private static float[] surfacePoints(Bone bone, List<float[]> extras, float scale, float spacing) {
        List<float[]> points = new ArrayList<>();
        for (float[] cube : bone.cubes) {
            float sx = (cube[3] - cube[0]) * scale, sy = (cube[4] - cube[1]) * scale, sz = (cube[5] - cube[2]) * scale;
            int nx = Math.max(1, Math.min(6, (int) Math.ceil(sx / spacing)));
            int ny = Math.max(1, Math.min(6, (int) Math.ceil(sy / spacing)));
            int nz = Math.max(1, Math.min(6, (int) Math.ceil(sz / spacing)));
            for (int i = 0; i <= nx; i++) for (int j = 0; j <= ny; j++) for (int k = 0; k <= nz; k++) {
                // Nodes with every index strictly inside the lattice are interior and skipped.
                if (i != 0 && i != nx && j != 0 && j != ny && k != 0 && k != nz) continue;
                float x = cube[0] + (cube[3] - cube[0]) * i / nx;
                float y = cube[1] + (cube[4] - cube[1]) * j / ny;
                float z = cube[2] + (cube[5] - cube[2]) * k / nz;
                points.add(new float[] {(x - bone.center.x) * scale, (y - bone.center.y) * scale, (z - bone.center.z) * scale});
            }
        }
        points.addAll(extras);
        return flatten(points);
    }

    /**
     * union forces one box from the bone's overall bounds; otherwise bones with at most four cubes
     * contribute eight corners per cube.
     */
    private static float[] cornerPoints(Bone bone, List<float[]> extras, float scale, boolean union) {
        List<float[]> boxes = new ArrayList<>();
        if (union || bone.cubes.size() > 4) {
            boxes.add(new float[] {bone.boundsMin.x, bone.boundsMin.y, bone.boundsMin.z, bone.boundsMax.x, bone.boundsMax.y, bone.boundsMax.z});
        } else {
            boxes.addAll(bone.cubes);
        }
        List<float[]> points = new ArrayList<>();
        for (float[] box : boxes) for (int xi = 0; xi < 2; xi++) for (int yi = 0; yi < 2; yi++) for (int zi = 0; zi < 2; zi++) {
            points.add(new float[] {
                ((xi == 0 ? box[0] : box[3]) - bone.center.x) * scale,
                ((yi == 0 ? box[1] : box[4]) - bone.center.y) * scale,
                ((zi == 0 ? box[2] : box[5]) - bone.center.z) * scale});
        }
        points.addAll(extras);
        return flatten(points);
    }

    /**
     * Packs points as x, y, z triples into one array, so point count is length / 3.
     */
    private static float[] flatten(List<float[]> points) {
        float[] out = new float[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            out[i * 3] = points.get(i)[0];
            out[i * 3 + 1] = points.get(i)[1];
            out[i * 3 + 2] = points.get(i)[2];
        }
        return out;
    }

    // ── Twin grouping ───────────────────────────────────────────────────────

    private static boolean sameFrame(Piece a, Piece b) {
        return a.restPos.distanceSquared(b.restPos) < 4e-6F
            && Math.abs(a.restRot.dot(b.restRot)) > 0.9999F;
    }

    /** True if big's part-space bounds contain small's (0.05 unit tolerance). */
    private static boolean contains(Node big, Node small) {
        float tolerance = 0.05F;
        return small.min.x >= big.min.x - tolerance && small.min.y >= big.min.y - tolerance
            && small.min.z >= big.min.z - tolerance && small.max.x <= big.max.x + tolerance
            && small.max.y <= big.max.y + tolerance && small.max.z <= big.max.z + tolerance;
    }

    // ── Traversal ───────────────────────────────────────────────────────────

    /** Roots the traversal starts from: the hierarchical model's root first,
     *  then every ModelPart stored in an instance field, array, map or iterable. */
    private static List<ModelPart> topParts(EntityModel<?> model) {
        List<ModelPart> out = new ArrayList<>();
        if (model instanceof HierarchicalModel<?> hierarchical) addUnique(out, hierarchical.m_142109_());
        for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    gather(out, field.get(model));
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
        }
        return out;
    }

    private static void gather(List<ModelPart> out, Object value) {
        // Only direct elements are inspected: parts inside nested collections, or stored as map
        // keys, are not gathered.
        if (value instanceof ModelPart part) addUnique(out, part);
        else if (value instanceof ModelPart[] parts) for (ModelPart p : parts) addUnique(out, p);
        else if (value instanceof Map<?, ?> map) {
            for (Object v : map.values()) if (v instanceof ModelPart p) addUnique(out, p);
        } else if (value instanceof Iterable<?> iter) {
            for (Object v : iter) if (v instanceof ModelPart p) addUnique(out, p);
        }
    }

    /**
     * The identity scan is linear, so gathering is quadratic in the number of parts found.
     */
    private static void addUnique(List<ModelPart> out, ModelPart part) {
        if (part == null) return;
        for (ModelPart existing : out) if (existing == part) return;
        out.add(part);
    }

    /** Resolves a traversal path to its ModelPart, or null if any part on the way is hidden. */
    private static ModelPart resolve(ModelPart top, String path) {
        try {
            ModelPart cur = top;
            if (!cur.f_104207_) return null;
            for (String seg : path.split("/")) {
                if (seg.isEmpty()) continue;
                cur = cur.m_171324_(seg);
                if (!cur.f_104207_) return null;
            }
            return cur;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Traversal record for one part path under one top part, filled by the collector before the
     * matching ModelPart is resolved and stored in part.
     */
    private static final class Node {
        final ModelPart top;
        final int topIndex;
        final String path;
        final Vector3f pos = new Vector3f();
        final Quaternionf rot = new Quaternionf();
        /**
         * Bounds start inverted so that the first cube sets them outright.
         */
        final Vector3f min = new Vector3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        final Vector3f max = new Vector3f(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        final List<float[]> cubes = new ArrayList<>();
        ModelPart part;
        Node(ModelPart top, int topIndex, String path) {
            this.top = top; this.topIndex = topIndex; this.path = path;
        }
    }

    /**
     * Visitor that turns per-cube callbacks into Nodes keyed by "topIndex|path".
     */
    private static final class Collector implements ModelPart.Visitor {
        final Map<String, Node> nodes = new LinkedHashMap<>();
        ModelPart top;
        int topIndex;

        @Override
        public void m_171341_(PoseStack.Pose pose, String path, int index, ModelPart.Cube cube) {
            String key = topIndex + "|" + path;
            Node node = nodes.get(key);
            if (node == null) {
                // Only the first cube seen for a path records the pose translation and rotation;
                // later cubes only add boxes and widen the bounds.
                node = new Node(top, topIndex, path);
                pose.m_252922_().getTranslation(node.pos);
                pose.m_252922_().getNormalizedRotation(node.rot);
                nodes.put(key, node);
            }
            // Cube bounds in part space, sorted per axis so mirrored cubes work.
            float x0 = Math.min(cube.f_104335_, cube.f_104338_) / 16F, y0 = Math.min(cube.f_104336_, cube.f_104339_) / 16F, z0 = Math.min(cube.f_104337_, cube.f_104340_) / 16F;
            float x1 = Math.max(cube.f_104335_, cube.f_104338_) / 16F, y1 = Math.max(cube.f_104336_, cube.f_104339_) / 16F, z1 = Math.max(cube.f_104337_, cube.f_104340_) / 16F;
            // Stored boxes are {minX, minY, minZ, maxX, maxY, maxZ} in part space, divided by 16.
            node.cubes.add(new float[] {x0, y0, z0, x1, y1, z1});
            node.min.set(Math.min(node.min.x, x0), Math.min(node.min.y, y0), Math.min(node.min.z, z0));
            node.max.set(Math.max(node.max.x, x1), Math.max(node.max.y, y1), Math.max(node.max.z, z1));
        }
    }
}
