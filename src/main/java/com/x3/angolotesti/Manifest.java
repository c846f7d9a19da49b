package com.x3.angolotesti;

/**
 * Stub class for Manifest resources.
 */
public final class Manifest {
public static final class permission {
/**
 * Full permission name, prefixed with this class's own package name.
 */
public static final String C2D_MESSAGE="com.x3.angolotesti.permission.C2D_MESSAGE";
}
}
