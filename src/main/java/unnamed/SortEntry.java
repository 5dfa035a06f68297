package unnamed;

/**
 * Holds one mesh with its center, bounds and an index.
 */
public final class SortEntry {
  public Mesh item;
  public Vec3 center = new Vec3();
  public Vec3 min = new Vec3();
  public Vec3 max = new Vec3();
  public int index;
}
