/*
 * Decides which render layers of a LivingEntityRenderer can be drawn on a ragdoll. list() reads
 * the renderer's layer list by reflection, follows() judges one layer, and hasUnsafe() is true
 * when any layer in a list fails that test. Results for classes outside the fixed armor, cape and
 * ears rules are cached by class.
 */
package com.valnovik.enableragdolls.client;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.Deadmau5EarsLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

final class Layers {
    /**
     * Looked up once when the class loads; if it is null, list() returns null for every renderer.
     */
    private static final Field LIST_FIELD = findListField();
    private static final Map<Class<?>, Boolean> CACHE = new HashMap<>();

    private Layers() {
    }

    private static Field findListField() {
        // Takes the first instance field of a List type declared on LivingEntityRenderer; if
        // making it accessible throws, it gives up rather than trying later fields.
        for (var f : LivingEntityRenderer.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            if (!List.class.isAssignableFrom(f.getType())) continue;
            try {
                f.setAccessible(true);
                return f;
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    static List<Object> list(Object renderer) {
        if (LIST_FIELD == null) return null;
        try {
            Object v = LIST_FIELD.get(renderer);
            // A value that is not a List, or any reflection failure, comes back as null, so
            // callers must check for it.
            return v instanceof List<?> list ? (List<Object>) list : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * An empty list has no unsafe layer and gives false.
     */
    static boolean hasUnsafe(List<Object> layers) {
        for (var layer : layers) {
            if (!follows(layer)) return true;
        }
        return false;
    }

    static boolean follows(Object layer) {
        // Armor layers always pass and cape and ears layers always fail, before the cache or any
        // field scan.
        if (layer instanceof HumanoidArmorLayer) return true;
        if (layer instanceof CapeLayer || layer instanceof Deadmau5EarsLayer) return false;
        Class<?> cls = layer.getClass();
        Boolean cached = CACHE.get(cls);
        if (cached != null) return cached;
        // A layer holding its own model would not follow the ragdoll's posed parts.
        boolean ok = true;
        // Walks the class and its superclasses up to Object, stopping at the first instance field
        // whose type is an EntityModel.
        for (var c = cls; c != null && c != Object.class && ok; c = c.getSuperclass()) {
            for (var f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (EntityModel.class.isAssignableFrom(f.getType())) {
                    ok = false;
                    break;
                }
            }
        }
        // Stored per concrete class, so each layer class is scanned only once.
        CACHE.put(cls, ok);
        return ok;
    }
}
