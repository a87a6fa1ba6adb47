/*
 * Bundles the Piece and Bone arrays, a head index, a scale and a frame rotation and offset; the
 * constructor stores the arrays and objects it is given, not copies.
 */
package com.valnovik.enableragdolls.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class Skeleton {
    final Piece[] pieces;
    final Bone[] bones;
    final int head;
    final float scale;
    final Quaternionf frameRot;
    final Vector3f frameOffset;

    Skeleton(Piece[] pieces, Bone[] bones, int head, float scale, Quaternionf frameRot, Vector3f frameOffset) {
        this.pieces = pieces;
        this.bones = bones;
        this.head = head;
        this.scale = scale;
        this.frameRot = frameRot;
        this.frameOffset = frameOffset;
    }
}
