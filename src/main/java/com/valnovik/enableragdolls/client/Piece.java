/*
 * Holds one ModelPart with position and rotation pairs for its rest, local, rel and model states,
 * plus six saved floats and a saved visibility flag; the parent, owner and bone indices start at
 * -1.
 */
package com.valnovik.enableragdolls.client;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class Piece {
    final ModelPart part;
    final Vector3f restPos = new Vector3f();
    final Quaternionf restRot = new Quaternionf();
    final Vector3f localPos = new Vector3f();
    final Quaternionf localRot = new Quaternionf();
    final Vector3f relPos = new Vector3f();
    final Quaternionf relRot = new Quaternionf();
    final Vector3f modelPos = new Vector3f();
    final Quaternionf modelRot = new Quaternionf();
    final float[] saved = new float[6];
    boolean savedVisible;
    int parent = -1;
    int owner = -1;
    int bone = -1;

    Piece(ModelPart part) {
        this.part = part;
    }
}
