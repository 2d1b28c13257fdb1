// Stand-in for an unknown library class that ModuleDefaults.java only instantiates; it has no members.
package modules;

public class ModuleInstance {
  public ModuleInstance() {}
}
