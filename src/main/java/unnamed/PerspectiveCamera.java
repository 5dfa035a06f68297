/*
 * Wraps an M3G Camera with a perspective projection built from field of view, near and far planes,
 * and keeps fixed-point copies of the aspect ratio and the half-angle tangent in the base camera
 * fields.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class PerspectiveCamera extends CameraBase {
  /*------------
    Properties
  ------------*/
  Camera camera;

  /**
   * @param scene
   * @param viewportWidth
   * @param viewportHeight
   * @param parentGroupId
   * @param fov
   * @param near
   * @param far
   */
  public PerspectiveCamera(
    Scene3D scene,
    int viewportWidth,
    int viewportHeight,
    int parentGroupId,
    float fov,
    float near,
    float far) {
    super(scene, parentGroupId);

    // set size
    this.viewportWidth = viewportWidth;
    this.viewportHeight = viewportHeight;

    // aspect ratio in 22.10 fixed point
    aspectFixed = (viewportWidth << 10) / viewportHeight;

    camera = new Camera();
    setPerspective(fov, near, far);
  }

  /**
   * Release resources
   */
  public final void release() {
    camera = null;

    super.release();
  }

  public final void setPerspective(float fov, float near, float far) {
    if (fov <= 0f) {
      fov = 1;
    }

    this.fov = fov;
    this.near = near;
    this.far = far;
    // Converts degrees to radians, then stores the tangent of half the angle in 22.10 fixed point;
    // a 90-degree fov gives tan 45° = 1, stored as 1024.
    tanHalfFovFixed = (int) ((float) Math.tan(this.fov * 0.017453292F * 0.5F) * 1024.0F);

    Matrix4 matrix = new Matrix4();
    matrix.makePerspective(this.fov, (float) scene.width / scene.height, this.near, this.far);

    Transform projection = new Transform();
    TextureUtil.setTransform(projection, matrix);
    // Negates z after the matrix is loaded, flipping the depth axis of the projection given to the
    // camera.
    projection.postScale(1, 1, -1);

    camera.setGeneric(projection);
  }
}
