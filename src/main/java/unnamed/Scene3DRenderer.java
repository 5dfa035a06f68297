/*
 * Draws a Scene3D each frame through the M3G Graphics3D immediate-mode API. The constructor builds
 * one shared Appearance, PolygonMode, CompositingMode and Material, plus a linear Fog when the
 * scene has fog settings, and, for an enabled scene, an ambient light and up to four directional
 * lights. Each update recomputes the view matrix if the camera is dirty and re-aims the lights. It
 * then collects the enabled meshes of every visible group into renderQueue, each with a sort key,
 * sorts them, and draws them, binding material state only when the material differs from the
 * previous mesh. The render target is bound for the whole update and released in a finally block,
 * and reset nulls graphics3D, so update cannot run after reset.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Scene3DRenderer extends RenderPipeline {
  private Graphics3D             graphics3D;
  private PerspectiveCamera      sceneCamera;
  /**
   * Static, so the value is shared by every instance; update compares it with the scene camera and
   * calls setCamera only when the two differ.
   */
  private static Camera          camera;
  private Background             background;
  private Appearance             appearance;

  private PolygonMode            polygonMode;
  private Material               material;
  private Fog                    fog;
  private CompositingMode        compositingMode;

  /**
   * Directional light slots; slot i is bound at Graphics3D light index i + 1, because the ambient
   * light is added first and takes index 0.
   */
  private Light[]                lights            = new Light[4];
  /**
   * Scene-space rotation of each directional light, built once in initLights; update prefixes it
   * with the camera rotation every frame.
   */
  private Transform[]            lightTransforms   = new Transform[4];
  /**
   * When set, opaque grouping ignores the material alphaTested flag while choosing sort keys; rendering
   * itself still honours it.
   */
  private boolean                hasDeviceQuirk;

  /**
   * Scratch matrix, used for light rotations and for the environment texture rotation.
   */
  private Matrix4                lightMatrix       = new Matrix4();
  private Transform              modelTransform    = new Transform();
  private Transform              viewTransform     = new Transform();
  private Transform              textureTransform  = new Transform();

  /**
   * Copies of the camera clip distances, refreshed at the start of every update.
   */
  private float                  near;
  private float                  far;

  /**
   * Camera-space origin of the group being gathered, used for whole-group culling and for picking
   * a layer.
   */
  private Vec3           viewPosition      = new Vec3();
  private Vec3           tempPosition      = new Vec3();
  private Matrix4                cameraMatrix      = new Matrix4();
  private Matrix4                worldMatrix       = new Matrix4();

  public Scene3DRenderer (Scene3D scene) {
    super (1, scene);

    graphics3D = Graphics3D.getInstance();
    sceneCamera = (PerspectiveCamera)super.scene.renderer;
    graphics3D.setCamera (sceneCamera.camera, null);
    camera = sceneCamera.camera;

    background = new Background();
    // With colour clearing off, clear only resets depth, and the canvas contents stay as the
    // backdrop.
    background.setColorClearEnable (false);

    appearance = new Appearance();
    // Meshes start unlit; a Material is attached only for lit modes in update.
    appearance.setMaterial (null);

    polygonMode = new PolygonMode();
    // Counter-clockwise triangles are front faces, which matters for back-face culling set per
    // material.
    polygonMode.setWinding(PolygonMode.WINDING_CCW);
    appearance.setPolygonMode (polygonMode);

    material = new Material();

    //create fog
    FogSettings fogSettings;
    // Without fog settings no Fog object exists, and update never calls setFog, because it checks
    // fogSettings first.
    if ((fogSettings = super.scene.fogSettings) != null) {
      fog = new Fog();
      fog.setMode (Fog.LINEAR);
      fog.setColor (fogSettings.color);
      // On Nokia both fog distances are negated, e.g. near 10 and far 100 become -10 and -100.
      float f = Config.isNokia ? -1.0f : 1.0f;
      fog.setLinear (f * fogSettings.near, f * fogSettings.far);
    } else {
      appearance.setFog (null);
    }

    compositingMode = new CompositingMode();
    appearance.setCompositingMode (compositingMode);

    // Lights are built only for an enabled scene; update checks enabled too before touching lights
    // or lightTransforms.
    if (scene.enabled) {
      initLights();
    }

    //device-specific handling of image-only textures, not used on these models
    String platform = Config.platform;
    // The quirk only applies when Config.isSonyEricsson is set and the platform contains none of
    // the listed model strings.
    hasDeviceQuirk = Config.isSonyEricsson &&
                     platform.indexOf ("w900") == -1 && platform.indexOf ("w950") == -1 &&
                     platform.indexOf ("m600") == -1 && platform.indexOf ("p990") == -1;
  }
  
  /**
   * Removes the lights and camera from Graphics3D and drops every reference, so the renderer can't
   * draw afterwards.
   */
  public final void reset() {
    graphics3D.resetLights();
    graphics3D.setCamera (null, null);

    camera = null;
    graphics3D = null;

    modelTransform = null;
    viewTransform = null;

    for (int i = 0; i < 4; i++) {
      lights[i] = null;
      lightTransforms[i] = null;
    }
    lights = null;
    lightTransforms = null;

    super.reset();
  }

  /**
   * Registers the ambient light, then one directional light per scene light, up to four. Each
   * light gets a rotation that turns the z axis into that light's direction.
   */
  private void initLights() {
    graphics3D.resetLights();

    /* create ambient light */
    Light l;
    l = new Light();
    l.setMode (Light.AMBIENT);
    l.setColor (super.scene.ambientColor);

    graphics3D.addLight (l, null);

    /* creating lights */
    for (int i = 0; i < lights.length; i++) {
      // All four Light and Transform slots are filled even when the scene has fewer lights.
      lights[i] = new Light();
      lightTransforms[i] = new Transform();
    }

    /* update lights */
    ObjectBuffer sceneLights = super.scene.lights;
    int lightCount;
    // Scene lights beyond the fourth are ignored; with none, only the ambient light is present.
    if ((lightCount = Math.min (sceneLights.size, 4)) != 0) {
      LightNode light;
      Quaternion quaternion = new Quaternion();
      Vec3 z = new Vec3 (0.0f, 0.0f, 1.0f);
      for (int i = 0; i < lightCount; i++) {
        light = (LightNode)sceneLights.getAt (i);
        l = this.lights[i];
        l.setColor (light.color);
        Vec3 direction = light.direction;

        //rotation that turns the z axis into the light direction
        float cos = (z.x * direction.x + z.y * direction.y + z.z * direction.z) /
                    (z.length() * direction.length());
        // Cosine of the angle between z and the direction; z has unit length, so this is
        // direction.z / |direction|, e.g. (0,0,-2) gives -1. Clamping keeps rounding error from
        // pushing acos outside its domain.
        if (cos < -1.0f) {
          cos = -1.0f;
        }
        if (cos > 1.0f) {
          cos = 1.0f;
        }
        float angle;
        // An angle this close to zero means the direction already is z, so no rotation is needed.
        if ((angle = MathUtil.acos (cos)) > 1e-10f) {
          // Near a half turn the cross product of two opposite vectors vanishes, so the y axis is
          // used; half a turn about y maps +z to -z.
          if (angle >= 3.141592653489793) {
            Quaternion.tmpAxis.set (0.0f, 1.0f, 0.0f);
          } else {
            Quaternion.tmpAxis.cross (z, direction);
          }
          AxisAngle axisAngle = Quaternion.tmpAxisAngle;
          axisAngle.x = Quaternion.tmpAxis.x;
          axisAngle.y = Quaternion.tmpAxis.y;
          axisAngle.z = Quaternion.tmpAxis.z;
          axisAngle.angle = angle;
          // The axis is normalised before building the quaternion; a zero-length axis yields an
          // all-zero quaternion instead of dividing by zero.
          float length = (float)Math.sqrt (axisAngle.x * axisAngle.x +
                                           axisAngle.y * axisAngle.y +
                                           axisAngle.z * axisAngle.z);
          if (length < 1e-10f) {
            quaternion.w = 0.0f;
            quaternion.x = 0.0f;
            quaternion.y = 0.0f;
            quaternion.z = 0.0f;
          } else {
            // Quaternion is (cos(a/2), axis*sin(a/2)); e.g. direction (1,0,0): angle pi/2, axis z
            // x d = (0,1,0), so w = x... gives w = 0.707, y = 0.707, x = z = 0.
            float inverse = 1.0f / length;
            float sin = MathUtil.sin (axisAngle.angle * 0.5f);
            quaternion.w = MathUtil.cos (axisAngle.angle * 0.5f);
            quaternion.x = axisAngle.x * inverse * sin;
            quaternion.y = axisAngle.y * inverse * sin;
            quaternion.z = axisAngle.z * inverse * sin;
          }
        } else {
          quaternion.setIdentity();
        }
        // The rotation is converted to an M3G Transform and registered with its light, in slot
        // order after the ambient light.
        lightMatrix.setRotation (quaternion);
        TextureUtil.setTransform (lightTransforms[i], lightMatrix);
        graphics3D.addLight (l, lightTransforms[i]);
      }
    }
  }

  public final void update (float deltaTime) {
    // frameCounter stamps animated textures, and a zero delta leaves it unchanged, so textures
    // already advanced under this number are not advanced again.
    if (deltaTime > 0.0f) {
      super.frameCounter++;
    }

    //update scene objects
    lastMaterial = null;
    super.scene.render();

    // The finally block releases the target even when drawing throws.
    try {
      OffscreenCanvas offscreenCanvas = super.scene.getSurface();
      graphics3D.bindTarget (offscreenCanvas.g);

      //set the camera only when it changed
      if (camera != sceneCamera.camera) {
        // Updates the cached static camera so the next frame skips this call while the scene
        // camera stays the same.
        graphics3D.setCamera (sceneCamera.camera, null);
        camera = sceneCamera.camera;
      }

      //set up viewport
      graphics3D.setViewport (super.scene.getScreenX(),
                              super.scene.getScreenY(),
                              sceneCamera.viewportWidth, sceneCamera.viewportHeight);

      //erase
      graphics3D.clear (background);

      //get near and far values
      near = sceneCamera.near;
      far = sceneCamera.far;

      //update camera
      Matrix4 matrix = cameraMatrix;
      // Within this block the local camera is sceneCamera, hiding the static field.
      CameraBase camera = sceneCamera;
      // Rebuilds the look-at view matrix: f = normalize(target - position), s = normalize(up x f),
      // u = f x s, with rows s, u, f and translation -R*position. E.g. position (0,0,5), target at
      // origin, up (0,1,0) gives rows (-1,0,0), (0,1,0), (0,0,-1) and m23 = 5, so the position
      // maps to the origin.
      if (camera.dirty) {
        Matrix4 target = camera.matrix;
        Vector3 position = camera.position;
        Vec3 at = camera.target;
        Vec3 up = camera.up;
        // up is copied into tempVectorB before tempVectorA is reused for the forward vector, so
        // camera.up itself is never modified.
        Matrix4.tempVectorB.copyFrom (up);
        up = Matrix4.tempVectorA;
        up.differenceOf (at, position);
        up.normalize();

        Matrix4.tempVectorC.cross (Matrix4.tempVectorB, up);
        Matrix4.tempVectorC.normalize();
        Vec3 s = Matrix4.tempVectorC;

        Matrix4.tempVectorB.cross (up, s);
        Matrix4.tempVectorB.normalize();
        Vec3 u = Matrix4.tempVectorB;
        target.m00 = s.x;
        target.m01 = s.y;
        target.m02 = s.z;
        target.m10 = u.x;
        target.m11 = u.y;
        target.m12 = u.z;
        target.m20 = up.x;
        target.m21 = up.y;
        target.m22 = up.z;
        float x = position.x;
        float y = position.y;
        float z = position.z;
        target.m03 = -(target.m00 * x + target.m01 * y + target.m02 * z);
        target.m13 = -(target.m10 * x + target.m11 * y + target.m12 * z);
        target.m23 = -(target.m20 * x + target.m21 * y + target.m22 * z);
        target.m30 = 0.0f;
        target.m31 = 0.0f;
        target.m32 = 0.0f;
        target.m33 = 1.0f;
        // Clearing dirty means the matrix is rebuilt only after the camera changes again.
        camera.dirty = false;
      }
      matrix.set (camera.matrix);

      /* update lights */
      if (super.scene.enabled) {
        // Each light's stored rotation is prefixed with the camera rotation, without translation,
        // so light directions follow the view each frame. The result is written to light index i +
        // 1.
        int lightCount = Math.min (super.scene.lights.size, 4);
        for (int i = 0; i < lightCount; i++) {
          Matrix4 t = lightMatrix;
          t.setRotationOf (cameraMatrix);
          Transform transform = viewTransform;
          TextureUtil.setTransform (transform, t);
          transform.postMultiply (lightTransforms[i]);
          this.graphics3D.setLight (i + 1, lights[i], transform);
        }
      }

      // Clip distances in 16.16 fixed point, e.g. near 0.5 becomes 32768.
      minDepth = (int)(near * 65536.0f);
      maxDepth = (int)(far * 65536.0f);

      /* Z Sorting */
      Group3D node;
      // Counts groups that pass whole-group culling, not meshes.
      drawCount = 0;
      ObjectBuffer meshes = super.scene.groups;
      int size = meshes.size;
      for (int i = 0; i < size; i++) {
        node = (Group3D)meshes.getAt (i);
        if (node.visible) {
          int frameNumber = super.frameCounter;
          float dt = deltaTime;

          //animated textures
          ObjectBuffer buffer = node.materials;
          // A texture shared by several materials or groups advances at most once per frame
          // number, tracked by lastUpdate.
          int count = buffer.size;
          Material2 material;
          Texture texture;
          for (int j = 0; j < count; j++) {
            material = (Material2)buffer.getAt (j);
            if ((texture = material.texture) != null) {
              if (texture.animated &&
                  texture.lastUpdate != frameNumber) {
                texture.advance (dt);
                texture.lastUpdate = frameNumber;
              }
            }
            if ((texture = material.alphaTexture) != null) {
              if (texture.animated &&
                  texture.lastUpdate != frameNumber) {
                texture.advance (dt);
                texture.lastUpdate = frameNumber;
              }
            }
          }

          // localMatrix is restored from transform every frame, so a billboard rotation applied
          // below does not build up across frames.
          node.localMatrix.set (node.transform);
          node.cameraRelative.setProduct (cameraMatrix, node.localMatrix);

          /* billboard modes */
          if (node.rotationMode != 0) {
            // Mode 2 keeps the camera-space position but replaces the rotation with identity. Mode
            // 1 builds a basis that keeps y fixed and faces the rotated z vector.
            if (node.rotationMode == 2) {
              //drop the rotation, keep the position
              Matrix4 m = node.cameraRelative;
              m.m00 = 1.0f;
              m.m01 = 0.0f;
              m.m02 = 0.0f;
              m.m10 = 0.0f;
              m.m11 = 1.0f;
              m.m12 = 0.0f;
              m.m20 = 0.0f;
              m.m21 = 0.0f;
              m.m22 = 1.0f;
            } else if (node.rotationMode == 1) {
              //face the camera around the y axis
              RenderPipeline.scratchVectorA.set (0.0f, 0.0f, 1.0f);
              // From that z vector and a fixed y, x = normalize(y x z) and z = normalize(x x y).
              // The result fills the 3x3 part of scratchTransform and is multiplied into
              // localMatrix.
              node.cameraRelative.rotate (RenderPipeline.scratchVectorA);
              RenderPipeline.scratchVectorB.set (0.0f, 1.0f, 0.0f);
              RenderPipeline.scratchVectorC.cross (RenderPipeline.scratchVectorB, RenderPipeline.scratchVectorA);
              RenderPipeline.scratchVectorC.normalize();
              RenderPipeline.scratchVectorA.cross (RenderPipeline.scratchVectorC, RenderPipeline.scratchVectorB);
              RenderPipeline.scratchVectorA.normalize();
              Matrix4 rotation = RenderPipeline.scratchTransform;
              rotation.m00 = RenderPipeline.scratchVectorC.x;
              rotation.m01 = RenderPipeline.scratchVectorC.y;
              rotation.m02 = RenderPipeline.scratchVectorC.z;
              rotation.m10 = RenderPipeline.scratchVectorB.x;
              rotation.m11 = RenderPipeline.scratchVectorB.y;
              rotation.m12 = RenderPipeline.scratchVectorB.z;
              rotation.m20 = RenderPipeline.scratchVectorA.x;
              rotation.m21 = RenderPipeline.scratchVectorA.y;
              rotation.m22 = RenderPipeline.scratchVectorA.z;
              // cameraRelative is recomputed from the billboarded local matrix, so viewPosition
              // and every mesh below use the new rotation.
              node.localMatrix.multiply (rotation);
              node.cameraRelative.setProduct (cameraMatrix, node.localMatrix);
            }
          }
          // viewPosition is the group origin in camera space.
          node.cameraRelative.getTranslation (viewPosition);

          /* Frustum culling of the whole node */
          if (node.cullMode != 1 || !isCulled (viewPosition, node.scale)) {
            drawCount++;
            ObjectBuffer queue = node.objects;
            int count2 = queue.size;
            // Layer choice: level = (int)|z / depthBias| - 1, clamped to the last layer. E.g.
            // depthBias 10 and z = -35 give 3.5, then 3, so level 2. Within one depthBias the
            // level is -1 and node.objects is used.
            if (node.layers != null) {
              int level;
              float dist;
              if ((level = (int)Math.abs ((dist = viewPosition.z /
                                    node.depthBias)) - 1) >= 0) {
                if (level >= node.layerCount) {
                  level = node.layerCount - 1;
                }
                queue = node.layers[level];
                count2 = queue.size;
              }
            }
            int index2;
            for (int j = 0; j < count2; j++) {
              Mesh smesh = (Mesh)queue.getAt (j);
              if (smesh.enabled) {
                Material2 sm = smesh.material;
                //opaque meshes are grouped by material
                int opaque = hasDeviceQuirk ?
                  ( (sm.transparency == 0 && sm.alphaTexture == null) ? 1 : 0) :
                  ( (sm.transparency == 0 && (sm.alphaTexture == null || sm.alphaTested)) ? 1 : 0);

                /* Center mesh for sorting */
                worldMatrix.setProduct (node.cameraRelative, smesh.transform);
                Vector3 center;
                Vec3 temp = tempPosition;
                float x;
                float y;
                float z;
                center = smesh.center;
                Vector3 f = center;
                Matrix4 t = worldMatrix;
                // Mesh centre in camera space, through the group camera-relative matrix times the
                // mesh transform.
                x = t.m00 * f.x + t.m01 * f.y + t.m02 * f.z + t.m03;
                y = t.m10 * f.x + t.m11 * f.y + t.m12 * f.z + t.m13;
                z = t.m20 * f.x + t.m21 * f.y + t.m22 * f.z + t.m23;
                temp.x = x;
                temp.y = y;
                temp.z = z;
                // Opaque keys are 0x04000000 plus the low 16 bits of the material hash, so meshes
                // sharing a material get equal keys. Translucent keys follow depth in tenths plus
                // alpha, e.g. z = -12.34 and alpha 0.5 give -123 + 5 = -118.
                int indexID = (int)(tempPosition.z * 10.0f);
                index2 = (opaque != 0) ? 0x04000000 +
                         (sm.hashCode() & 0xFFFF) :
                         indexID + (int)(smesh.alpha * 10.0f);
                // The key is stored even when the mesh is culled on the next line.
                smesh.vertexOffset = index2;
                // Under cullMode 2 each mesh is tested against its own radius at its camera-space
                // centre.
                if (node.cullMode != 2 ||
                    !isCulled (tempPosition, smesh.radius)) {
                  renderQueue.add (smesh);
                }
              }
            }
          }
        }
      }
      int count3;
      // Sorting is skipped for an empty queue, where the upper bound would be -1.
      if ((count3 = renderQueue.size) != 0) {
        quickSortByKey (renderQueue.data, renderQueue.start, 0, count3 - 1);
      }

      // Drawing starts with depth writes and REPLACE blending. The first non-opaque mesh switches
      // to ALPHA and nothing switches back, so every opaque mesh must precede the translucent ones
      // in the sorted queue.
      int opaquePhase = 1;
      compositingMode.setDepthWriteEnable (true);
      compositingMode.setBlending (CompositingMode.REPLACE);

      Mesh mesh;
      Material2 stats;
      boolean opaque;
      // Opacity here ignores hasDeviceQuirk, unlike the grouping step.
      for (int i = 0; i < count3; i++) {
        mesh = (Mesh)renderQueue.getAt (i);
        stats = mesh.material;
        opaque = stats.transparency == 0 && (stats.alphaTexture == null || stats.alphaTested);
        //first translucent mesh switches to alpha blending
        if (opaquePhase != 0 && !opaque) {
          compositingMode.setBlending (CompositingMode.ALPHA);
          int depth;
          // Depth writes stay on for modes 1 and 3 and for alpha-tested materials.
          if ((depth = stats.mode) != 1 && depth != 3 &&
              !stats.alphaTested) {
            // This runs only at the switch, so later translucent meshes keep whatever depth-write
            // setting the first one chose.
            compositingMode.setDepthWriteEnable (false);
          }
          opaquePhase = 0;
        }
        // worldMatrix was last used for the final gathered mesh, so it is rebuilt for this one.
        worldMatrix.setProduct (mesh.group.cameraRelative, mesh.transform);
        // Without scene lighting every mesh is drawn as mode 1.
        int mode = 1;
        if (super.scene.enabled) {
          mode = stats.mode;
        }

        polygonMode.setPerspectiveCorrectionEnable (mesh.smooth);

        VertexBuffer vertices = mesh.vertexBuffer;
        // The top byte holds 255 - transparency as alpha; e.g. transparency 55 and color 0x336699
        // give 0xC8336699.
        vertices.setDefaultColor (((255 - stats.transparency) << 24) | (stats.color));
        TextureUtil.setTransform (modelTransform, worldMatrix);
        if (super.scene.fogSettings != null) {
          appearance.setFog (mesh.fogged ? fog : null);
        }
        // The depth offset units are mesh.depthOffset in 16.16 fixed point.
        compositingMode.setDepthOffset (0.0f,
                                        (int)(mesh.depthOffset * 65536.0f));
        // Lit modes need normals: they are packed once, then wrapped in a byte VertexArray with
        // three components per vertex and attached to the vertex buffer the first time.
        if (mode > 2) {
          if (mesh.normalBytes == null) {
            mesh.packNormals();
          }
          if (mesh.vertexBuffer.getNormals() == null) {
            VertexArray normal;
            Mesh m = mesh;
            int count = mesh.positions.size / 3;
            normal = new VertexArray (count, 3, 1);
            normal.set (m.normalBytes.start, count, m.normalBytes.data);
            m.vertexBuffer.setNormals (normal);
          }
        }
        // texMode 3 applies to mode 5 with an environment texture, otherwise texMode 2.
        // Coordinates are regenerated only when texMode changes, and for texMode 2 only when a
        // texture exists.
        if (stats.envTexture != null && mode == 5) {
          if (mesh.texMode != 3) {
            mesh.texMode = 3;
            mesh.updateTexCoords();
          }
        } else {
          if (mesh.texMode != 2) {
            mesh.texMode = 2;
            if (stats.texture != null ||
                stats.alphaTexture != null) {
              mesh.updateTexCoords();
            }
          }
        }
        // lastMaterial is cleared at the start of update, so the first mesh of each frame always
        // binds. After that, state changes only when the material changes, which relies on
        // same-material meshes sitting together.
        if (lastMaterial != stats) {
          lastMaterial = stats;

          /* bind lighting mode and material */
          mode = 1;
          if (super.scene.enabled) {
            mode = stats.mode;
          }
          // Modes above 2 are lit: the shared Material is attached and flat or smooth shading is
          // chosen; otherwise the appearance has no material.
          boolean invertMode = mode > 2;
          if (super.scene.enabled) {
            if (invertMode) {
              this.appearance.setMaterial (this.material);
              this.polygonMode.setShading ((stats.flatShaded) ?
               PolygonMode.SHADE_FLAT : PolygonMode.SHADE_SMOOTH);
            } else {
              this.appearance.setMaterial (null);
            }
          }

          // Modes 1 and 3 use an alpha of 0 for material colour unless an alpha texture raises it
          // to 255 below.
          int color = stats.color;
          int opacityTexture = stats.transparency;
          if (mode == 1 || mode == 3) {
            opacityTexture = 0;
          }
          // The threshold is reset for every material; only alpha-tested materials with an alpha
          // texture raise it to 0.5.
          compositingMode.setAlphaThreshold (0.0f);
          polygonMode.setCulling (
           (stats.twoSided) ? PolygonMode.CULL_NONE : PolygonMode.CULL_BACK);

          //bind texture
          Texture splat = stats.texture;
          Texture blend = stats.alphaTexture;
          Texture baked =
            (mode == 5) ? stats.envTexture : null;
          // With an alpha texture, alpha-tested materials rely on the threshold, and others blend
          // both textures. An alpha texture without a base texture is uploaded alone with
          // FUNC_BLEND, and material alpha becomes 255.
          if (splat != null || blend != null || baked != null) {
            if (blend != null) {
              if (stats.alphaTested) {
                compositingMode.setAlphaThreshold (0.5f);
              } else {
                TextureUtil.blendTextures (splat, blend, opacityTexture);
              }

              if (splat == null) {
                TextureUtil.uploadTexture (blend, 96);
                blend.getCurrentFrame().texture.setBlending (Texture2D.FUNC_BLEND);
              }
              opacityTexture = 255;
            } else {
              TextureUtil.blendTextures (splat, null,
                                         opacityTexture);
            }

            if (splat != null) {
              TextureUtil.uploadTexture (splat, 100);
              //grey scale of the material color
              int grey = ((color >> 16 & 0xff) * 3 + (color >> 8 & 0xff) * 6 +
                          (color & 0xff)) / 10;
              // Grey = (3R + 6G + B) / 10, e.g. 0xFF8000 gives (765 + 768 + 0) / 10 = 153, so
              // 0x999999. It is then combined with 8421504 (0x808080) through ColorUtil.minColors.
              color = ColorUtil.minColors (grey << 16 | grey << 8 | grey, 8421504);
            }

            if (baked != null) {
              // With an environment map the material colour is 16777215 (0xFFFFFF), so the map is
              // not tinted.
              color = 16777215;
              TextureUtil.blendTextures (baked, null,
                                         opacityTexture);
              TextureUtil.uploadTexture (baked, 100);
              baked.getCurrentFrame().texture.setBlending (
                                    Texture2D.FUNC_MODULATE);
            }

            // Texture unit 0 takes the environment map first, then the base texture, then the
            // alpha texture.
            Texture2D tileTexture = null;
            if (baked != null) {
              tileTexture = baked.getCurrentFrame().texture;
            } else if (splat != null) {
              tileTexture = splat.getCurrentFrame().texture;
            } else if (blend != null) {
              tileTexture = blend.getCurrentFrame().texture;
            }

            int offsetU = stats.offsetU;
            int offsetV = stats.offsetV;
            boolean transform = offsetU != 0 ||
                                offsetV != 0;
            // For environment mapping, the rotation of the mesh in camera space is applied to the
            // texture; offsets then translate it, e.g. offsetU 32768 gives 0.5. When neither
            // applies, the Texture2D keeps the transform it already has.
            if (transform || baked != null) {
              textureTransform.setIdentity();
              if (baked != null) {
                lightMatrix.setRotationOf (worldMatrix);
                Transform t = viewTransform;
                TextureUtil.setTransform (t, lightMatrix);
                textureTransform.postMultiply (t);
              }
              if (transform) {
                // The u and v offsets are 16.16 fixed point; 1.5258789e-05 is 1/65536.
                textureTransform.postTranslate (offsetU * 1.5258789e-05f,
                                                offsetV * 1.5258789e-05f, 0.0f);
              }
              tileTexture.setTransform (textureTransform);
            }
            // Lit modes modulate the texture by the lit colour; unlit modes show the texture
            // colour unchanged.
            if (invertMode) {
              tileTexture.setBlending (Texture2D.FUNC_MODULATE);
            } else {
              tileTexture.setBlending (Texture2D.FUNC_REPLACE);
            }
            appearance.setTexture (0, tileTexture);
          } else { //no texture
            appearance.setTexture (0, null);
          }
          // Mode 3 sets only ambient and diffuse and zeroes shininess, specular and emissive.
          if (invertMode) {
            if (mode == 3) {
              material.setColor (Material.AMBIENT | Material.DIFFUSE,
                                 (opacityTexture << 24) | color);
              material.setShininess (0.0f);
              material.setColor (Material.SPECULAR, 0x0);
              material.setColor (Material.EMISSIVE, 0x0);
            } else {
              // Specular is a grey made from highlight in all three channels, with shininess fixed
              // at 128.
              int highlight = stats.highlight;
              int specular = ColorUtil.rgb (highlight, highlight, highlight);
              int emissive = 0x0;
              int diffuse = color;
              if (mode == 5) {
                emissive = stats.emissive;
                int factor;
                // In mode 5 the diffuse colour is scaled and blended with the emissive colour,
                // unless the factor 255 - luminance(emissive) equals 255.
                if ((factor = 255 - ColorUtil.luminance (emissive)) != 255) {
                  int scaled = ColorUtil.scaleColor (color, factor);
                  diffuse = ColorUtil.blendColor (scaled, emissive, factor);
                }
              }
              // With a base texture the material alpha is 255, so the texture's own alpha decides
              // opacity.
              int opacityMaterial = splat != null ? 255 : opacityTexture;
              material.setColor (Material.AMBIENT | Material.DIFFUSE,
                                 (opacityMaterial << 24) | diffuse);
              material.setShininess (128.0f);
              material.setColor (Material.SPECULAR, specular);
              material.setColor (Material.EMISSIVE, emissive);
            }
          }
        }
        // Each mesh is drawn with the shared appearance as it stands now and its camera-relative
        // model transform.
        graphics3D.render (mesh.vertexBuffer, mesh.stripArray,
                           appearance, modelTransform);
      }
      // Depth writes are re-enabled so the next frame starts its opaque phase correctly.
      compositingMode.setDepthWriteEnable (true);

      // Queue slots are nulled so meshes are not kept past the frame, and size drops to 0.
      ObjectBuffer list = renderQueue;
      MathUtil.clearSlots (list.data, list.start, list.size, null);
      list.size = 0;
      // A queue grown past blockSize is handed to Application.allocBlock with its blockSize.
      if (list.capacity != list.blockSize) {
        Application.allocBlock (list, list.blockSize, false);
      }
    } finally {
      // Releasing the target ends drawing to the canvas, and it happens on every path out of
      // update.
      graphics3D.releaseTarget();
    }
  }
}
