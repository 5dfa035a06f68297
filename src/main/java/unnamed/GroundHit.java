package unnamed;

/**
 * A ray hit on the ground grid: the mesh, the point, the triangle's normal, the offset from the
 * ray's start to the point, and the triangle's index.
 */
public final class GroundHit {
  public Mesh mesh;
  public Vec3 point = new Vec3();
  public Vec3 normal = new Vec3();
  public Vec3 delta = new Vec3();
  public int index;
}
