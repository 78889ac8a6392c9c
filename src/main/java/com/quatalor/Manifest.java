/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.quatalor;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.quatalor.permission.C2D_MESSAGE";
  }
}
