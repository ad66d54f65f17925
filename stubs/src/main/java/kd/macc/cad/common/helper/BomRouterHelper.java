package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the cost app's BOM and router helper: whether a material uses auxiliary properties. */
public class BomRouterHelper {

    public static boolean isEnableAuxprop(DynamicObject material) {
        return material.getBoolean("isuseauxpty");
    }
}
