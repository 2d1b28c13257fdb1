/*
 * Holds one shared default ModuleInstance, also the only element of instances.
 */
package app.ipc;

import modules.ModuleInstance;

public abstract class ModuleDefaults {
  public static final ModuleInstance defaultInstance = new ModuleInstance();
  public static final ModuleInstance[] instances = new ModuleInstance[]{ModuleDefaults.defaultInstance};
}
