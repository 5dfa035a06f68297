/*
 * Loads one race track and runs it frame by frame. loadRace reshapes the track mesh, which has
 * eleven vertices per cross-section, with sine and random noise, then derives a centre point and a
 * direction per segment. From those it builds the side walls, decorations, checkpoint, vehicle
 * start pose and camera. After loading, update drives the car and a once-per-second clock or
 * countdown, and animate moves the camera, picks the visible window of segments and shifts
 * decorations into it. The scratch vectors, quaternion and cameraTransform are overwritten by most
 * methods, so no value in them survives from one call to the next.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericApp;

import java.util.Enumeration;

/**
 * Screen for one race: owns the track geometry and decorations, and reacts to key actions through
 * onKeyAction.
 */
public final class RaceScene extends AppScreen implements KeyListener {
    private Sprite progressBar;
    private Sprite gauge;
    private Sprite navigator;
    private Sprite navigatorText;
    private Sprite speedometer;
    /**
     * Five turn-arrow textures indexed by arrowIndex + 2; slot 2 stays null and means no arrow is
     * shown.
     */
    private Texture[] arrowSprites;
    /**
     * Number of cross-sections in the track mesh; every per-segment index below wraps modulo this
     * value.
     */
    public int segmentCount;
    /**
     * Centre vertex (index 5 of the 11) of each cross-section, read after loadRace has applied its
     * height noise.
     */
    public Vec3[] trackPoints;
    /**
     * Normalized difference between point i and point i + 1; the last entry pairs with point 0, so
     * the track is treated as a closed loop.
     */
    public Vec3[] trackDirections;
    private Group3D trackNode;
    private Group3D checkpointNode;
    private Mesh trackSegment;
    /**
     * Lateral limits in cross-section vertex steps from the centre, defaulting to -5 and 5 and
     * narrowed inward by buildSideWall.
     */
    public int borderLeft;
    public int borderRight;
    /**
     * Number of segments the visible window extends on the side the camera looks toward; the other
     * side gets 2.
     */
    public int lookAhead;
    private Mesh woodsBand;
    private Mesh guardRail;
    /**
     * Number of sides (0, 1 or 2) the woods band was built with; it sets the triangles per segment
     * for linking and ranges.
     */
    private int woodsBandCount;
    private int guardRailCount;
    /**
     * Decoration instances: entries before billboardCount are placed as billboards, the rest after
     * them.
     */
    private ObjectBuffer decorList;
    private int billboardCount;
    /**
     * Five evenly spaced segment indices; entry 4 always works out to segment 0 and holds the
     * checkpoint.
     */
    public int[] sectorIndices;
    public int minLaps;
    /**
     * Unwrapped segmentsTraveled value seen at the last relink; -1 after loading, so the first
     * updateGameplay always relinks.
     */
    private int lastSegment;
    private int startSegment;
    private boolean reversed;
    /**
     * Camera view number last passed to setCameraView on finishing.
     */
    private int phase;
    /**
     * Previous decoration window [rangeStartA, rangeEndA), compared with the new one to move only
     * the decorations that left it.
     */
    private int rangeStartA;
    private int rangeEndA;
    /**
     * True until the first full decoration layout; after that only the difference between windows
     * is applied.
     */
    private boolean needsRebuild;
    private int arrowIndex;
    /**
     * Visible window bounds wrapped into [0, segmentCount); when visibleFrom > visibleTo the
     * window crosses segment 0 and wrapped is set.
     */
    public int visibleFrom;
    public int visibleTo;
    /**
     * The same window bounds before wrapping, which can be negative or past segmentCount.
     */
    private int trackStart;
    private int trackEnd;
    public boolean wrapped;
    /**
     * Full width of the progress bar sprite as laid out; the drawn width is scaled against it.
     */
    private int maxProgress;
    /**
     * Squared camera-to-target distance recorded on the previous frame of the finish camera.
     */
    public float bestDistance;
    /**
     * After loading, this serves as a scratch transform for the checkpoint and decoration
     * placement.
     */
    private Matrix4 cameraTransform = new Matrix4();
    private Matrix4 tempTransform = new Matrix4();
    public Vec3 tempVector = new Vec3();
    private Vec3 tempVector2 = new Vec3();
    private Quaternion tempQuat = new Quaternion();
    /**
     * Exponentially smoothed frame time; it is static, so its value carries over from one race to
     * the next.
     */
    private static float frameTime = 0.0F;
    /** Game time since the last updateCountdown. */
    private float secondTime;
    /**
     * Scratch for the four window bounds that updateDecorationLayout sorts.
     */
    private static int[] rangeBuffer;
    static {
        rangeBuffer = new int[4];
    }

    public RaceScene(GenericApp app) {
        super(app);
        this.arrowSprites = new Texture[5];
        this.sectorIndices = new int[5];
        // Makes this instance the value of the inherited current reference.
        current = this;
    }

    /**
     * Disposes the track and checkpoint nodes, frees the decoration list and drops references;
     * onKeyAction calls it right before handing control back with quitRace.
     */
    private void releaseResources() {
        this.trackNode.dispose();
        this.trackNode = null;
        this.checkpointNode.dispose();
        this.checkpointNode = null;
        this.decorList.free();
        this.decorList = null;
        this.trackSegment = null;
        this.woodsBand = null;
        this.guardRail = null;
        this.trackPoints = null;
        this.trackDirections = null;
        this.progressBar = null;
        this.gauge = null;
        this.navigator = null;
        this.navigatorText = null;
        this.speedometer = null;
    }

    public final void loadRace(int trackIndex, int vehicleIndex) {
        ResourceProperties guiSettings = new ResourceProperties();
        guiSettings.load("/gui/gsetting.txt", null, false);
        // The strSensitivity choice picks a steering rate; with the default index 1 the rate is
        // 1.5.
        float[] sensitivityLevels = new float[]{1.0F, 1.5F, 2.0F};
        this.steerRate = sensitivityLevels[guiSettings.getInt("strSensitivity", "selected", 1)];
        guiSettings.clear();
        this.title = this.app.trackNames[trackIndex];
        this.text = this.app.vehicleNames[vehicleIndex];
        String trackDir = "/scenes/" + this.title + "/";
        this.music = this.sounds.acquire("/scenes/" + this.title + "/music.mid", true);
        this.loadLayout("/gui/gamecanvas.txt", true);
        this.showProgress(Application.getTextFromLT("LOAD", "Loading ..."), 0);
        this.scene3D = (Scene3D) this.getChild("scene3D");
        this.menu = (Scene) this.getChild("sceneGUI");
        this.dialog = (Scene) this.getChild("sceneMsg");
        this.progressBar = this.menu.findSprite("sptProgressBar");
        this.gauge = this.menu.findSprite("sptProgressGauge");
        this.navigator = this.menu.findSprite("sptNavigator");
        this.navigatorText = this.menu.findSprite("txtNavigator");
        this.speedometer = this.menu.findSprite("sptSpeedometer");
        this.menu.visible = false;
        // The laid-out width becomes the maximum and the bar starts empty, growing in
        // updateCountdown.
        this.maxProgress = this.progressBar.width;
        this.progressBar.width = 0;

        // Loads arrowL2, arrowL1, arrowR1, arrowR2 into slots 0, 1, 3, 4 and scales each to the
        // canvas; i = 0 leaves slot 2 null.
        for (int i = -2; i <= 2; ++i) {
            if (i != 0) {
                this.arrowSprites[i + 2] = this.textureCache.load("/gui/arrow" + (i < 0 ? 'L' : 'R') + Math.abs(i) + ".gif", false);
                Texture arrow = this.arrowSprites[i + 2];
                arrow.resize(GameCanvas.scale(arrow.textureWidth), GameCanvas.scale(arrow.textureHeight));
            } else {
                this.arrowSprites[i + 2] = null;
            }
        }

        // The track layout file fills properties, which every later step reads for colours,
        // fluctuation, borders, walls and decorations.
        this.loadLayout(trackDir + "track.txt", false);
        this.backgroundColor = parseColor(this.properties.get("scene.bkgColor"));
        int hazeColor = parseColor(this.properties.get("scene.haze"));
        this.skyColor = parseColor(this.properties.get("scene.skyColor"));
        this.ambientColor = parseColor(this.properties.get("scene.ambientColor"));
        parseColor(this.properties.get("scene.smokeColor"));
        this.scene3D.ambientColor = ColorUtil.scaleColor(this.ambientColor, 128);
        this.showProgress("Loading racing course ...", 10);
        this.trackNode = this.resourceCache.load(trackDir + "track.3DS", 800.0F, this.textureCache);
        // The first object of the loaded model is the drivable strip whose vertex and
        // texture-coordinate arrays are edited below.
        this.trackSegment = (Mesh) this.trackNode.objects.getAt(0);
        this.trackSegment.name.set("track");
        Material2 meshStats = new Material2();
        meshStats.texture = this.textureCache.load(trackDir + "track.gif", true);
        meshStats.mode = 1;
        this.trackSegment.material = meshStats;
        this.trackNode.addMaterial("track", meshStats);
        this.showProgress("Setting up racing course ...", 20);
        IntBlock positions = this.trackSegment.positions;
        ShortBlock texCoords = this.trackSegment.texCoords;
        // Three ints per vertex and 11 vertices per cross-section: 3300 ints give 100 segments.
        this.segmentCount = positions.size / 3 / 11;
        this.trackPoints = new Vec3[this.segmentCount];
        this.trackDirections = new Vec3[this.segmentCount];
        float terrainRolling = this.properties.getFloat("terrain.fluctuation", "rolling", 0.0F);
        float terrainZigzag = this.properties.getFloat("terrain.fluctuation", "zigzag", 0.0F);
        float trackRolling = this.properties.getFloat("track.fluctuation", "rolling", 0.0F);
        float trackBumpy = this.properties.getFloat("track.fluctuation", "bumpy", 0.0F);
        this.borderLeft = this.properties.getInt("track.border", "left", -5);
        this.borderRight = this.properties.getInt("track.border", "right", 5);
        int vertexOffset = 0;
        // Across-track texture coordinate for each of the 11 vertices, from 0 at one edge to 255
        // at the other.
        short[] colorSegments = new short[]{0, 24, 48, 72, 96, 128, 160, 183, 207, 231, 255};
        // Per-segment step of the rolling sine wave; for 100 segments it is 98 * 0.25 / 100 =
        // 0.245.
        float wavePhase = (this.segmentCount - 2) * 0.25F / this.segmentCount;
        // vertex positions are 16.16 fixed point
        int[] vertexData = positions.data;
        int vertexBase = positions.start;
        short[] colorData = texCoords.data;
        int colorBase = texCoords.start;

        // Deforms each cross-section in place: the edges get random lateral and vertical noise,
        // the whole section gets a shared height shift, and texture coordinates are rewritten.
        for (int i = 0; i < this.segmentCount; ++i) {
            // Offset of vertex 5, the centre of cross-section i.
            int centerOffset = vertexBase + (i * 11 + 5) * 3;
            // Height offset for the whole section in 16.16 fixed point: the rolling sine term
            // plus, when bumpy is non-zero, a random amount within plus or minus bumpy.
            int heightShift = (int) ((trackRolling * MathUtil.sin(wavePhase * i) + (trackBumpy != 0.0F ? MathUtil.randomFloat(-trackBumpy, trackBumpy) : 0.0F)) * 65536.0F);

            for (int k = 0; k < 11; ++k) {
                int vertex = vertexOffset + k;
                int colorIndex = vertex << 1;
                int vertexIndex = vertex * 3;
                // The along-track coordinate alternates 0 and 255 from segment to segment, so the
                // texture repeats once every two segments.
                colorData[colorBase + colorIndex] = (short) (255 * (i & 1));
                colorData[colorBase + colorIndex + 1] = colorSegments[k];
                // Vertices 4, 5 and 6 are left in place; further out the weight grows from 1 at
                // vertices 3 and 7 to 4 at vertices 0 and 10.
                int segmentDist = Math.abs(k - 5);
                if (segmentDist >= 2) {
                    int weight = segmentDist - 1;
                    // zigzag is the random factor times weight in 1/32 steps; the shift by 5 below
                    // divides that back out, moving the vertex that fraction of its distance
                    // toward or away from the centre.
                    int zigzag = (int) (MathUtil.randomFloat(-terrainZigzag, terrainZigzag) * weight * 32.0F);
                    vertexData[vertexBase + vertexIndex] += (vertexData[centerOffset] - vertexData[vertexBase + vertexIndex]) * zigzag >> 5;
                    vertexData[vertexBase + vertexIndex + 2] += (vertexData[centerOffset + 2] - vertexData[vertexBase + vertexIndex + 2]) * zigzag >> 5;
                    // Vertical noise grows linearly with the weight, so the outermost vertices get
                    // up to four times the spread.
                    vertexData[vertexBase + vertexIndex + 1] += (int) (MathUtil.randomFloat(-terrainRolling, terrainRolling) * 65536.0F) * weight;
                }

                // Applied to all 11 vertices after the edge noise, so the centre keeps the height
                // shift as well.
                vertexData[vertexBase + vertexIndex + 1] += heightShift;
            }

            vertexOffset += 11;
            this.trackPoints[i] = new Vec3();
            // Read after the loop above, so the centre point includes this section's height shift.
            this.trackPoints[i].setFixed(vertexData[centerOffset], vertexData[centerOffset + 1], vertexData[centerOffset + 2]);
            if (i % 10 == 1) {
                this.tempVector.differenceOf(this.trackPoints[i], this.trackPoints[i - 1]);
            }
        }

        // Directions wrap at the end, so the last segment points back to point 0.
        for (int i = 0; i < this.segmentCount; ++i) {
            int next = (i + 1) % this.segmentCount;
            this.trackDirections[i] = new Vec3();
            this.trackDirections[i].differenceOf(this.trackPoints[i], this.trackPoints[next]);
            this.trackDirections[i].normalize();
        }

        this.lookAhead = 5;
        this.trackNode.setMaterialMode(1);
        this.trackNode.cullMode = 0;
        this.trackNode.setFogged(true);
        System.gc();
        this.showProgress("Analyzing terrain ...", 50);
        // Builds the ground grid from the reshaped track; findGround on it later drops walls,
        // decorations and the camera onto the surface.
        this.ground = new TriangleGrid(this.trackNode, false, 50, 1, 50, "track", null, null, null, true);
        this.ground.normalsOnDemand = true;
        System.out.println("Analyzer:\n" + this.ground.toString());
        this.woodsBand = null;
        // buildSideWall stores the new mesh in woodsBand or guardRail itself and returns how many
        // sides it built, or 0 when the track has no such section.
        this.woodsBandCount = this.buildSideWall(trackDir, "woodsband");
        if (this.woodsBand != null) {
            this.woodsBand.radius = 400.0F;
        }

        this.guardRail = null;
        this.guardRailCount = this.buildSideWall(trackDir, "guardrail");
        if (this.guardRail != null) {
            this.guardRail.radius = 300.0F;
        }

        // Render buffers are built and textures uploaded before the CPU arrays of the walls are
        // freed below.
        this.trackNode.buildRenderBuffers(true);
        TextureUtil.uploadTextures(this.trackNode);
        this.trackSegment.releaseArrays();
        if (this.woodsBand != null) {
            releaseSegment(this.woodsBand);
        }

        if (this.guardRail != null) {
            releaseSegment(this.guardRail);
        }

        this.showProgress("Loading decoration ...", 60);
        // Decorations are only created here; they are positioned later by updateDecorationLayout
        // from updateGameplay.
        this.buildDecorations(trackDir);
        this.placeCheckpoint(trackDir);
        this.scene3D.addNode("grpTrack", this.trackNode);
        this.minLaps = 2;
        this.lastSegment = -1;
        // Together with lastSegment = -1 this makes the first updateGameplay relink the track.
        this.reversed = true;
        this.phase = 0;
        this.started = false;
        this.finished = false;
        this.countdown = 0;
        this.musicStarted = false;
        this.needsRebuild = true;
        this.arrowIndex = 0;
        this.showProgress("Loading vehicle ...", 70);
        this.vehicle = new KartCar("/scenes/" + this.title + "/", "/vehicle/", this.text, this);
        this.vehicle.active = true;
        // The car starts on the last segment; startSegment keeps that value so progress counts
        // from zero.
        int startIndex = this.segmentCount - 1;
        this.startSegment = startIndex;
        vehicle.segmentsTraveled = startIndex;
        vehicle.segmentIndex = startIndex % this.segmentCount;
        // Takes the car's current forward vector and the track direction at its segment, both
        // flattened to the ground plane, to work out the yaw that lines them up.
        this.tempVector.set(0.0F, 0.0F, -1.0F);
        vehicle.body.transform.rotate(this.tempVector);
        this.tempVector.y = 0.0F;
        this.tempVector2.copyFrom(this.trackDirections[vehicle.segmentIndex]);
        this.tempVector2.y = 0.0F;

        // rotation turning tempVector onto tempVector2
        float cosAngle = (this.tempVector.x * this.tempVector2.x + this.tempVector.y * this.tempVector2.y + this.tempVector.z * this.tempVector2.z)
                / (this.tempVector.length() * this.tempVector2.length());
        if (cosAngle < -1.0F) {
            cosAngle = -1.0F;
        }
        if (cosAngle > 1.0F) {
            cosAngle = 1.0F;
        }
        float angle = MathUtil.acos(cosAngle);
        if (angle > 1e-10F) {
            // Near a half turn the cross product has no usable direction, so the vertical axis is
            // used instead.
            if (angle >= 3.141592653489793) {
                Quaternion.tmpAxis.set(0.0F, 1.0F, 0.0F);
            } else {
                Quaternion.tmpAxis.cross(this.tempVector, this.tempVector2);
            }
            AxisAngle axisAngle = Quaternion.tmpAxisAngle;
            axisAngle.x = Quaternion.tmpAxis.x;
            axisAngle.y = Quaternion.tmpAxis.y;
            axisAngle.z = Quaternion.tmpAxis.z;
            axisAngle.angle = angle;
            // Axis-angle to quaternion: w = cos(angle/2) and the unit axis times sin(angle/2); for
            // a quarter turn w and the axis part are both about 0.707.
            float axisLength = (float) Math.sqrt(axisAngle.x * axisAngle.x + axisAngle.y * axisAngle.y + axisAngle.z * axisAngle.z);
            // A zero-length axis yields an all-zero quaternion rather than dividing by zero.
            if (axisLength < 1e-10F) {
                this.tempQuat.w = 0.0F;
                this.tempQuat.x = 0.0F;
                this.tempQuat.y = 0.0F;
                this.tempQuat.z = 0.0F;
            } else {
                float invLength = 1.0F / axisLength;
                float halfSin = MathUtil.sin(axisAngle.angle * 0.5F);
                this.tempQuat.w = MathUtil.cos(axisAngle.angle * 0.5F);
                this.tempQuat.x = axisAngle.x * invLength * halfSin;
                this.tempQuat.y = axisAngle.y * invLength * halfSin;
                this.tempQuat.z = axisAngle.z * invLength * halfSin;
            }
        } else {
            this.tempQuat.setIdentity();
        }

        this.cameraTransform.setRotation(this.tempQuat);
        // The start point is midway between the last track point and point 0 (getTrackPoint wraps
        // segmentCount to 0), lifted by 0.32.
        this.tempVector.copyFrom(this.getTrackPoint(startIndex));
        this.tempVector2.copyFrom(this.getTrackPoint(startIndex + 1));
        this.tempVector.addInPlace(this.tempVector2);
        this.tempVector.scaleInPlace(0.5F);
        this.tempVector.y += 0.32000002F;
        this.cameraTransform.setTranslation(this.tempVector);

        // reset the vehicle body onto the start position
        Body body = vehicle.body;
        body.speed = 0.0F;
        body.acceleration = 0.0F;
        body.gravity = 9.8F;
        body.friction = 5.0F;
        body.rotationX = 0.0F;
        body.rotationZ = 0.0F;
        body.rotationY = 0.0F;
        body.airborne = true;
        body.sliding = false;
        body.bumping = false;
        body.offTrack = false;
        body.braking = false;
        body.shape = vehicle.mesh;
        this.cameraTransform.getTranslation(Body.tmpVec);
        body.position.set(Body.tmpVec.x, Body.tmpVec.y, Body.tmpVec.z);
        body.previousPosition.set(Body.tmpVec.x, Body.tmpVec.y, Body.tmpVec.z);
        body.transform.set(this.cameraTransform);
        body.forward.set(0.0F, 0.0F, 1.0F);
        body.transform.rotate(body.forward);
        // One fixed 0.1 step lets the vehicle settle on its start pose before the first frame.
        this.vehicle.update(0.1F);
        this.loadSkyDome(trackDir, hazeColor);
        System.gc();
        this.showProgress("Initializing 3D engine ...", 80);
        this.scene3D.enabled = false;
        this.scene3D.init(this.app.graphicsEngineType, true);
        this.scene3D.owner = this;
        this.showProgress("Setting up camera ...", 90);
        this.camera = this.scene3D.renderer;
        this.camera.setPerspective(55.0F, 1.0F, 400.0F);
        // View -1 is the opening view; updateCountdown switches to view 0 at the start signal.
        this.setCameraView(-1);
        this.showProgress("Done", 100);
        // playTime feeds both the on-screen clock and the trial time limit, so it starts from zero
        // here.
        this.app.playTime = 0.0F;
        this.skyEnabled = true;
        this.menu.visible = true;
        this.running = true;
        System.gc();
        Runtime runtime = Runtime.getRuntime();
        // Reports memory in use in kilobytes: total minus free memory, each shifted right by 10.
        int totalMem = (int) (runtime.totalMemory() >> 10);
        System.out.println("Game Started!!!!!!!!!!!!!!! Mem:" + (totalMem - (int) (runtime.freeMemory() >> 10)));
    }

    /**
     * Maps a view number to a camera follow setup around the car; numbers outside -1 to 6 change
     * nothing.
     */
    private void setCameraView(int view) {
        Matrix4 carTransform = this.vehicle.mesh.transform;
        // Up vector passed only by views -1 and 0.
        Vec3 carUp = new Vec3(0.0F, 2.0F, 0.0F);
        switch (view) {
            case -1:
                // View -1 first moves the camera to a point 15 up and 100 back in the car's body
                // space, then follows from there.
                this.tempVector.set(0.0F, 15.0F, 100.0F);
                this.vehicle.body.transform.transformPoint(this.tempVector);
                this.camera.setPosition(this.tempVector);
                this.camera.follow(5, carTransform, 15.0F, 85.0F, new Vec3(0.0F, 0.3F, -1.0F), carUp);
                return;
            case 0:
                this.camera.follow(5, carTransform, 5.0F, 75.0F, new Vec3(0.0F, 0.4F, -1.0F), carUp);
                return;
            case 1:
                this.camera.follow(5, carTransform, 10.0F, 20.0F, new Vec3(0.0F, 0.1F, 0.9F));
                return;
            case 2:
                this.camera.follow(5, carTransform, 10.0F, 20.0F, new Vec3(-0.5F, 0.1F, -0.7F));
                return;
            case 3:
                this.camera.follow(5, carTransform, 10.0F, 20.0F, new Vec3(0.5F, 0.1F, -0.7F));
                return;
            case 4:
                this.camera.follow(5, carTransform, 10.0F, 20.0F, new Vec3(-0.5F, 0.1F, 0.7F));
                return;
            case 5:
                this.camera.follow(5, carTransform, 10.0F, 20.0F, new Vec3(0.5F, 0.1F, 0.7F));
                return;
            // The finish view passes 0 instead of 5 as follow's first argument and sets
            // finishScene, which the mode-0 branch of updateGameplay checks.
            case 6:
                this.camera.finishScene = this;
                this.camera.follow(0, carTransform, 70.0F, 95.0F, new Vec3(0.0F, -0.05F, -0.95F));
                break;
            default:
                break;
        }
    }

    /**
     * Frees the CPU-side vertex, texture-coordinate and normal arrays of a mesh. The indices stay:
     * the walls are relinked from them every frame. Each one is checked, so a second call is
     * harmless.
     */
    private static void releaseSegment(Mesh mesh) {
        if (mesh.positions != null) {
            mesh.positions.free();
            mesh.positions = null;
        }

        if (mesh.texCoords != null) {
            mesh.texCoords.free();
            mesh.texCoords = null;
        }

        if (mesh.normals != null) {
            mesh.normals.free();
            mesh.normals = null;
        }
    }

    private int buildSideWall(String trackPath, String sideName) {
        // Without a section of this name nothing is built, the matching field stays null and 0
        // sides are reported.
        if (this.properties.get(sideName) == null) {
            return 0;
        }
        // The name decides both the field that receives the mesh and the texture source: woods
        // bands use a texture from the track folder, guard rails a shared one.
        boolean isWoods = sideName.indexOf("woodsband") != -1;
        Mesh wall = new Mesh();
        if (isWoods) {
            this.woodsBand = wall;
        } else {
            this.guardRail = wall;
        }

        Material2 stats = new Material2();
        stats.mode = 1;
        stats.alphaTested = true;
        if (isWoods) {
            // The same texture serves as colour and alpha map, and alpha testing cuts out its
            // transparent parts.
            stats.texture = stats.alphaTexture = this.textureCache.load(trackPath + sideName + ".gif", true);
        } else {
            stats.texture = stats.alphaTexture = this.textureCache.load("/scenes/common/guardrail.gif", true);
        }

        stats.prepare();
        this.trackNode.addMaterial(sideName, stats);
        wall.material = stats;
        TextBuffer sideSection = this.properties.get(sideName);
        TextBuffer sideType;
        if (sideSection == null) {
            sideType = null;
        } else {
            // sideType is read through the shared settings object, which is cleared right after so
            // the next reader starts empty.
            ResourceProperties.sharedSettings.load(sideSection);
            sideType = TextBuffer.of(ResourceProperties.sharedSettings.getBuffer("sideType"));
            ResourceProperties.sharedSettings.clear();
        }

        float height = this.properties.getFloat(sideName, "height", 1.0F);
        int offset = this.properties.getInt(sideName, "offset", 0);
        // offsets[0] is offsetRight and offsets[1] is offsetLeft, each in cross-section vertex
        // steps from the centre, both defaulting to offset.
        int[] offsets = new int[]{offset, offset};
        offsets[0] = this.properties.getInt(sideName, "offsetRight", offsets[0]);
        offsets[1] = this.properties.getInt(sideName, "offsetLeft", offsets[1]);
        int sideCount = 2;
        boolean[] sides = new boolean[]{true, true};
        int leftEdge = -offsets[1];
        int rightEdge = offsets[0];
        // A LEFT wall disables side 0 and lifts the right limit to 10000; a RIGHT wall does the
        // reverse, so only the built side narrows the border.
        if (sideType.matches("LEFT")) {
            sideCount = 1;
            sides[0] = false;
            rightEdge = 10000;
        } else if (sideType.matches("RIGHT")) {
            sideCount = 1;
            sides[1] = false;
            leftEdge = -10000;
        }

        // Borders only move inward: with offset 4, leftEdge -4 replaces the default -5 and
        // rightEdge 4 replaces 5.
        if (leftEdge > this.borderLeft) {
            this.borderLeft = leftEdge;
        }

        if (rightEdge < this.borderRight) {
            this.borderRight = rightEdge;
        }

        IntBlock track = this.trackSegment.positions;
        int[] trackVerts = track.data;
        int trackOffset = track.start;
        int vertexCount = 0;

        // Runs one cross-section past the end and reuses section 0 there, so the wall closes the
        // loop.
        for (int c = 0; c <= this.segmentCount; ++c) {
            int src = c != this.segmentCount ? c : 0;
            short v = (short) ((c & 1) * 255);

            for (int j = 0; j < 2; ++j) {
                if (sides[j]) {
                    // Side 0 uses vertex 5 - offsets[0] and side 1 uses vertex 5 + offsets[1];
                    // with both offsets at 4 these are vertices 1 and 9.
                    int vertIdx = src * 11 + 5 + ((j << 1) - 1) * offsets[j];
                    int index = trackOffset + vertIdx * 3;
                    this.tempVector.setFixed(trackVerts[index], trackVerts[index + 1], trackVerts[index + 2]);
                    // A negative fraction of 0.15 / offset moves the point slightly away from the
                    // centre point.
                    this.tempVector.lerp(this.trackPoints[src], -0.15F / offsets[j]);
                    // Lifted 10 units and dropped onto the ground grid, so the wall base sits on
                    // the terrain.
                    this.tempVector.y += 10.0F;
                    this.ground.findGround(this.tempVector, this.tempVector2, true);
                    // Each side adds a base vertex with V = 255 and a top vertex raised by height
                    // with V = 0; U alternates 0 and 255 per section.
                    wall.addVertex(this.tempVector.x, this.tempVector.y, this.tempVector.z, v, (short) 255);
                    wall.addVertex(this.tempVector.x, this.tempVector.y + height, this.tempVector.z, v, (short) 0);
                    vertexCount += 2;
                    // Joins this pair to the same side's previous pair: 4 vertices back with two
                    // sides, 2 back with one. For example, with two sides at c = 1, j = 0, new
                    // vertices 4 and 5 join 0 and 1 as triangles (5,4,1) and (4,0,1).
                    if (c != 0) {
                        if (sideCount == 2) {
                            wall.addTriangle(vertexCount - 1, vertexCount - 2, vertexCount - 5);
                            wall.addTriangle(vertexCount - 2, vertexCount - 6, vertexCount - 5);
                        } else {
                            wall.addTriangle(vertexCount - 1, vertexCount - 2, vertexCount - 3);
                            wall.addTriangle(vertexCount - 2, vertexCount - 4, vertexCount - 3);
                        }
                    }
                }
            }
        }

        this.trackNode.addObject(sideName, wall);
        sideType.release();
        // The side count also fixes how many triangles each segment owns: two per side.
        return sideCount;
    }

    private void buildDecorations(String trackPath) {
        // Each track.decor. section becomes one or more decoration instances, which are then
        // reordered so billboards lead the list.
        this.decorList = new ObjectBuffer(256);
        this.billboardCount = 0;
        Enumeration keys = this.properties.keys();

        while (keys.hasMoreElements()) {
            TextBuffer key = (TextBuffer) keys.nextElement();
            // Only keys containing track.decor. are decoration sections.
            if (key.indexOf("track.decor.", 0) != -1) {
                SettingsSection decorSettings = new SettingsSection(this.properties.lookup(key));
                TextBuffer model = decorSettings.get("model");
                // A section without a model becomes a textured billboard; otherwise the model is
                // loaded.
                boolean isBillboard = model == null;
                float sizeRandom = decorSettings.getFloat("sizeRandom", 0.0F);
                Group3D deco;
                float halfHeight;
                if (isBillboard) {
                    float width = decorSettings.getFloat("width", 1.0F);
                    float height = decorSettings.getFloat("height", 1.0F);
                    Texture texture = this.textureCache.load(trackPath + decorSettings.get("texture"), true);
                    // Billboard scale: 0.005 plus a random sizeRandom share of 0.01, so billboards
                    // of one section vary in size.
                    float planeSize = 0.005F + MathUtil.randomFloat(-sizeRandom, sizeRandom) * 0.01F;
                    Billboard billboard = new Billboard(planeSize, (int) (width * 100.0F), (int) (height * 100.0F), 2, texture, texture);
                    deco = billboard;
                    halfHeight = billboard.height;
                    Material2 planeMaterial = billboard.getMaterial();
                    planeMaterial.twoSided = true;
                } else {
                    // Model radius varies by up to plus or minus sizeRandom around the configured
                    // value.
                    float radius = decorSettings.getFloat("radius", 1.0F) + MathUtil.randomFloat(-sizeRandom, sizeRandom);
                    deco = this.resourceCache.load(StringUtil.resolvePath(trackPath, model.toString()), radius, this.textureCache);
                    Vec3 boundsMin = new Vec3();
                    Vec3 boundsMax = new Vec3();
                    deco.getBounds(boundsMin, boundsMax, null, null);
                    // Half the model's bounding-box height, later used to lift it onto the ground.
                    halfHeight = (boundsMax.y - boundsMin.y) * 0.5F;
                    TextBuffer textureSpec;
                    // A texture entry has the form index;file: the part before the semicolon
                    // selects the material and the part after is the image path.
                    if ((textureSpec = decorSettings.get("texture")) != null) {
                        int separator = textureSpec.indexOf(';', 0);
                        TextBuffer materialIndex = textureSpec.substring(0, separator);
                        TextBuffer textureFile = textureSpec.substring(separator + 1);
                        Texture texture = this.textureCache.load(StringUtil.resolvePath(trackPath, textureFile.toString()), true);
                        ((Material2) deco.materials.getAt(materialIndex.toInt())).texture = texture;
                        materialIndex.release();
                        textureFile.release();
                    }
                }

                deco.setMaterialMode(decorSettings.getInt("detailLevel", 1));
                deco.rotationMode = decorSettings.getInt("billboard", 0);
                deco.cullMode = 0;
                int number = decorSettings.getInt("number", 1);
                // -1000 is below the -100 threshold in placeDecoration, so sections without
                // aspectAngle are not turned to the track.
                float aspectAngle = decorSettings.getFloat("aspectAngle", -1000.0F);
                int lateralOffset = decorSettings.getInt("offset", 0);
                float lateralRandom = decorSettings.getFloat("offsetRandom", 0.0F);

                // The first instance builds its render buffers and uploads textures before unload;
                // the other instances are duplicates of it.
                for (int i = 0; i < number; ++i) {
                    if (i == 0) {
                        deco.buildRenderBuffers(true);
                        TextureUtil.uploadTextures(deco);
                        deco.unload();
                    }

                    Group3D instance = i == 0 ? deco : deco.duplicate();
                    Keyframe placement = new Keyframe(null);
                    placement.angle = aspectAngle;
                    // The configured offset is stored negated; placeDecoration adds it to the
                    // centre vertex index 5.
                    placement.offset = -lateralOffset;
                    placement.offsetRandom = lateralRandom;
                    placement.heightOffset = halfHeight;
                    instance.userData = placement;
                    instance.cullMode = 0;
                    this.scene3D.addNode(key.toString(), instance);
                    this.decorList.add(instance);
                    // Counts instances whose key contains billboard; the reordering below treats
                    // that many leading entries as billboards.
                    if (key.indexOf("billboard", 0) != -1) {
                        ++this.billboardCount;
                    }
                }

                decorSettings.clear();
            }
        }

        int decorCount = this.decorList.size;
        // Twice as many random swaps as there are non-billboard entries, all among indices
        // billboardCount and up.
        int swapCount = decorCount - this.billboardCount << 1;

        for (int i = 0; i < swapCount; ++i) {
            int first = MathUtil.randomInt(this.billboardCount, decorCount - 1);
            int second = MathUtil.randomInt(this.billboardCount, decorCount - 1);
            if (first != second) {
                Group3D decoA = (Group3D) this.decorList.getAt(first);
                Group3D decoB = (Group3D) this.decorList.getAt(second);
                // Swaps involving a banner are skipped, so banners keep their list position.
                if (decoA.script.indexOf("banner", 0) == -1 && decoB.script.indexOf("banner", 0) == -1) {
                    Object swap = this.decorList.getAt(first);
                    this.decorList.set(first, this.decorList.getAt(second));
                    this.decorList.set(second, swap);
                }
            }
        }

        // In each group of four billboards the second and third are swapped.
        for (int i = 0; i < this.billboardCount; i += 4) {
            Object swap = this.decorList.getAt(i + 1);
            this.decorList.set(i + 1, this.decorList.getAt(i + 2));
            this.decorList.set(i + 2, swap);
        }

        // Billboard offsets alternate 2 and -2 by index, putting them two vertices to either side
        // of the centre.
        for (int i = 0; i < this.billboardCount; ++i) {
            Group3D deco = (Group3D) this.decorList.getAt(i);
            Keyframe placement = (Keyframe) deco.userData;
            placement.offset = 2 - ((i & 1) << 2);
        }
    }

    /**
     * Places the checkpoint model at the last sector segment, turned so its local +Z runs along
     * the flattened track direction.
     */
    private void placeCheckpoint(String trackPath) {
        for (int i = 0; i < 5; ++i) {
            // For 100 segments the indices are 20, 40, 60, 80 and 0, since 5 * 100 / 5 wraps to 0.
            this.sectorIndices[i] = (i + 1) * this.segmentCount / 5 % this.segmentCount;
        }

        int sectorIndex = this.sectorIndices[4];
        Vec3 direction = new Vec3();
        direction.copyFrom(this.trackDirections[sectorIndex]);
        direction.y = 0.0F;
        this.cameraTransform.setToTranslation(this.trackPoints[sectorIndex]);
        this.tempVector.set(0.0F, 0.0F, 1.0F);

        // rotation turning tempVector onto direction
        float cosAngle = (this.tempVector.x * direction.x + this.tempVector.y * direction.y + this.tempVector.z * direction.z)
                / (this.tempVector.length() * direction.length());
        if (cosAngle < -1.0F) {
            cosAngle = -1.0F;
        }
        if (cosAngle > 1.0F) {
            cosAngle = 1.0F;
        }
        float angle = MathUtil.acos(cosAngle);
        if (angle > 1e-10F) {
            if (angle >= 3.141592653489793) {
                Quaternion.tmpAxis.set(0.0F, 1.0F, 0.0F);
            } else {
                Quaternion.tmpAxis.cross(this.tempVector, direction);
            }
            AxisAngle axisAngle = Quaternion.tmpAxisAngle;
            axisAngle.x = Quaternion.tmpAxis.x;
            axisAngle.y = Quaternion.tmpAxis.y;
            axisAngle.z = Quaternion.tmpAxis.z;
            axisAngle.angle = angle;
            float axisLength = (float) Math.sqrt(axisAngle.x * axisAngle.x + axisAngle.y * axisAngle.y + axisAngle.z * axisAngle.z);
            if (axisLength < 1e-10F) {
                this.tempQuat.w = 0.0F;
                this.tempQuat.x = 0.0F;
                this.tempQuat.y = 0.0F;
                this.tempQuat.z = 0.0F;
            } else {
                float invLength = 1.0F / axisLength;
                float halfSin = MathUtil.sin(axisAngle.angle * 0.5F);
                this.tempQuat.w = MathUtil.cos(axisAngle.angle * 0.5F);
                this.tempQuat.x = axisAngle.x * invLength * halfSin;
                this.tempQuat.y = axisAngle.y * invLength * halfSin;
                this.tempQuat.z = axisAngle.z * invLength * halfSin;
            }
        } else {
            this.tempQuat.setIdentity();
        }

        this.tempTransform.setRotation(this.tempQuat);
        // Applies the rotation on top of the translation to the track point.
        this.cameraTransform.multiply(this.tempTransform);
        this.checkpointNode = this.resourceCache.load(StringUtil.resolvePath(trackPath, "../common/checkpoint.3DS"), 12.0F, this.textureCache);
        // Raises the model by a quarter of its bounding-box height through the transform's m13
        // entry.
        this.cameraTransform.m13 += this.checkpointNode.boundingBox.y * 0.25F;
        this.checkpointNode.transform.set(this.cameraTransform);
        Material2 banner = this.checkpointNode.getMaterial("banner");
        banner.texture = this.textureCache.load(StringUtil.resolvePath(trackPath, "..\\common\\checkpoint.gif"), true);
        this.checkpointNode.buildRenderBuffers(true);
        TextureUtil.uploadTextures(this.checkpointNode);
        this.checkpointNode.unload();
        this.scene3D.addNode("checkpoint", this.checkpointNode);
    }

    /**
     * Reacts only to action 1 with a focused sprite; the sprite's script names the button.
     */
    public final void onKeyAction(int action) {
        if (!this.running) {
            return;
        }
        if (action != 1) {
            return;
        }
        Sprite focusedSprite;
        if ((focusedSprite = (Sprite) this.focusNode) == null) {
            return;
        }

        TextBuffer actionName = focusedSprite.script;
        // While a dialog is open, the button is matched against the message id shown in the
        // dialog's txtContext sprite.
        if (this.isDialogOpen()) {
            String messageId = this.dialog.visible ? this.dialog.findSprite("txtContext").text.toString() : null;

            // Yes on the quit question, and OK on a finish, demo-finish or time-out message, free
            // the race and return with the matching code.
            if (actionName.indexOf("btnYes", 0) != -1) {
                if (messageId.equals("QUIT")) {
                    this.app.prepareQuitRace();
                    this.releaseResources();
                    this.app.quitRace(GenericApp.QUIT_RACE);
                }
            } else if (actionName.indexOf("btnNo", 0) != -1) {
                if (messageId.equals("QUIT")) {
                    // No on the quit question resets the exit button fill, resumes sounds and
                    // reactivates the screen.
                    this.menu.findSprite("exitButton").fillType = 0;
                    this.sounds.resumeAll();
                    this.setActivated(true);
                }
            } else if (actionName.indexOf("btnOk", 0) != -1) {
                if (messageId.equals("FINISH_RACE")) {
                    this.app.prepareQuitRace();
                    this.releaseResources();
                    this.app.quitRace(GenericApp.FINISH_RACE);
                } else if (messageId.equals("FINISH_DEMO")) {
                    this.app.prepareQuitRace();
                    this.releaseResources();
                    this.app.quitRace(GenericApp.FINISH_DEMO);
                } else if (messageId.equals("TIME_OUT")) {
                    this.app.prepareQuitRace();
                    this.releaseResources();
                    this.app.quitRace(GenericApp.QUIT_RACE);
                }
            }

            // Every handled button closes the dialog, including ones that match no case.
            if (this.dialog != null) {
                this.dialog.visible = false;
            }
            return;
        }

        // The exit button pauses sounds and deactivates the screen before asking to quit; No above
        // undoes both.
        if (actionName.indexOf("exit", 0) != -1 && !this.isDialogOpen()) {
            this.sounds.pauseAll();
            this.setActivated(false);
            this.showMessage(Application.getTextFromLT("QUIT_NOW", "Quit Now ?"), "QUIT", 2);
            this.refresh();
        }
    }

    /**
     * If the visible range wraps past the end of the track (from > to), the covered segments are
     * those outside the gap between to and from, so the result is inverted.
     */
    public final boolean isSegmentVisible(int segment) {
        // Example: from 95 to 3 is wrapped, and segment 98 gives true then false, so the wrapped
        // flag true is returned; in an unwrapped 10 to 17, segment 12 gives equal tests and
        // returns true.
        if ((this.visibleFrom <= segment) == (segment <= this.visibleTo)) {
            return !this.wrapped;
        } else {
            return this.wrapped;
        }
    }

    public final Vec3 getTrackPoint(int index) {
        // Wraps the index, so segmentCount reads point 0 and -1 reads the last point.
        return this.trackPoints[IndexUtil.wrap(index, 0, this.segmentCount)];
    }

    /**
     * Per-frame view update: shows the finish message, moves the camera for its mode, recomputes
     * the visible window and, when the car's segment or view direction changes, relinks geometry,
     * moves decorations, picks the turn arrow and shows or hides the checkpoint.
     */
    public final void updateGameplay(float dt) {
        if (!this.running) {
            return;
        }
        // Shown once, because the open dialog blocks the check on later frames; 75.4 seconds reads
        // 1:15.
        if (this.finished && !this.isDialogOpen()) {
            float elapsed = this.vehicle.finishTime;
            int minutes = (int) (elapsed / 60.0F);
            this.showMessage(Application.getTextFromLT("STAGE_FINI1", "Stage") + " " + this.title
                    + " " + Application.getTextFromLT("STAGE_FINI2", "finished.\nTotal time:") + " "
                    + minutes + ":" + (int) (elapsed - minutes * 60.0F + 0.5F),
                    this.app.isInExercise ? "FINISH_DEMO" : "FINISH_RACE", 1);
        }

        // camera tracking for the current camera mode
        CameraBase cam = this.camera;
        // Mode -2 or a missing target transform leaves the camera untouched.
        if (cam.mode != -2 && cam.targetTransform != null) {
            switch (cam.mode) {
                case -1:
                    cam.targetTransform.getTranslation(CameraBase.tmpA);
                    // Mode -1 aims at the car's position plus offset and targetOffset without
                    // moving the camera.
                    CameraBase.tmpA.addInPlace(cam.offset);
                    CameraBase.tmpD.sumOf(CameraBase.tmpA, cam.targetOffset);
                    cam.setTarget(CameraBase.tmpD);
                    break;
                case 0:
                    cam.targetTransform.getTranslation(CameraBase.tmpA);
                    CameraBase.tmpD.sumOf(CameraBase.tmpA, cam.targetOffset);
                    cam.setTarget(CameraBase.tmpD);
                    // In the finish camera the view resets only when the camera is beyond its
                    // distance and farther than on the previous frame; bestDistance is overwritten
                    // each frame.
                    if (cam.finishScene != null) {
                        RaceScene race = cam.finishScene;
                        float distance = race.camera.distance;
                        race.tempVector.differenceOf(race.camera.target, race.camera.position);
                        float distanceSquared = race.tempVector.lengthSquared();
                        boolean tooFar = distanceSquared > distance * distance && distanceSquared > race.bestDistance;
                        race.bestDistance = distanceSquared;
                        if (tooFar) {
                            cam.reset();
                        }
                        break;
                    }
                    // Otherwise mode 0 resets once the car is more than distance away from the
                    // camera.
                    CameraBase.tmpA.subtractInPlace(cam.position);
                    if (CameraBase.tmpA.lengthSquared() > cam.distance * cam.distance) {
                        cam.reset();
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    cam.targetTransform.getTranslation(CameraBase.tmpA);
                    CameraBase.tmpD.sumOf(CameraBase.tmpA, cam.targetOffset);
                    cam.setTarget(CameraBase.tmpD);
                    // Modes 1 to 3 orbit at a fixed distance along the offset rotated by the car;
                    // mode 2 forces the direction to straight up with a tiny -Z part, the others
                    // keep the offset's unrotated height.
                    CameraBase.tmpB.copyFrom(cam.offset);
                    cam.targetTransform.rotate(CameraBase.tmpB);
                    if (cam.mode == 2) {
                        CameraBase.tmpB.x = 0.0F;
                        CameraBase.tmpB.z = -0.001F;
                    } else {
                        CameraBase.tmpB.y = cam.offset.y;
                    }
                    // A near-zero direction is not normalized, leaving the camera at the car's
                    // position.
                    if (CameraBase.tmpB.lengthSquared() > 1e-18F) {
                        CameraBase.tmpB.normalize();
                        CameraBase.tmpB.scaleInPlace(cam.distance);
                        CameraBase.tmpA.addInPlace(CameraBase.tmpB);
                    }
                    cam.setPosition(CameraBase.tmpA);
                    break;
                case 4: {
                    // Mode 4 rides at offset times distance in the car's space and looks along the
                    // same offset at least 10 units out, using the car's rotated up vector.
                    CameraBase.tmpA.setScaled(cam.distance, cam.offset);
                    cam.targetTransform.transformPoint(CameraBase.tmpA);
                    cam.setPosition(CameraBase.tmpA);
                    float lookDistance;
                    // The look distance is a third of the summed absolute coordinates, raised to
                    // 10 when smaller.
                    if ((lookDistance = (Math.abs(CameraBase.tmpA.x) + Math.abs(CameraBase.tmpA.y) + Math.abs(CameraBase.tmpA.z)) * 0.33333F) < 10.0F) {
                        lookDistance = 10.0F;
                    }
                    CameraBase.tmpA.setScaled(lookDistance, cam.offset);
                    cam.targetTransform.transformPoint(CameraBase.tmpA);
                    cam.setTarget(CameraBase.tmpA);
                    CameraBase.tmpA.set(0.0F, 1.0F, 0.0F);
                    cam.targetTransform.rotate(CameraBase.tmpA);
                    cam.setUp(CameraBase.tmpA);
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    // follow = 1 - lag / 100: lag 20 moves the camera 80 percent of the way to the
                    // wanted spot this frame.
                    float follow = 1.0F - cam.lag * 0.01F;
                    cam.targetTransform.getTranslation(CameraBase.tmpA);
                    CameraBase.tmpD.sumOf(CameraBase.tmpA, cam.targetOffset);
                    cam.setTarget(CameraBase.tmpD);
                    CameraBase.tmpA.copyFrom(cam.offset);
                    CameraBase.tmpA.scaleInPlace(cam.distance);
                    // Mode 7 offsets from the target unrotated; modes 5 and 6 use the car's
                    // transform.
                    if (cam.mode == 7) {
                        CameraBase.tmpA.addInPlace(cam.target);
                    } else {
                        cam.targetTransform.transformPoint(CameraBase.tmpA);
                    }
                    CameraBase.tmpB.copyFrom(cam.position);
                    CameraBase.tmpB.lerp(CameraBase.tmpA, follow);
                    cam.setPosition(CameraBase.tmpB);
                    CameraBase.tmpC.differenceOf(cam.position, cam.target);
                    float distanceSquared = cam.distance * cam.distance;
                    // When the camera sits farther than distance, lag drops below baseLag and it
                    // catches up faster: squared distance 150 against 100 with dt 0.02 lowers lag
                    // by 0.01.
                    float stretch = (CameraBase.tmpC.lengthSquared() - distanceSquared) / distanceSquared * dt;
                    cam.lag = cam.baseLag - stretch;
                    cam.lag = MathUtil.clamp(cam.lag, 0.0F, 100.0F);
                    // Mode 6 also blends its up vector toward the car's up by the same share.
                    if (cam.mode == 6) {
                        CameraBase.tmpA.set(0.0F, 1.0F, 0.0F);
                        cam.targetTransform.rotate(CameraBase.tmpA);
                        CameraBase.tmpA.lerp(cam.up, 1.0F - follow);
                        cam.setUp(CameraBase.tmpA);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // After the start, the chase camera shortens itself when it trails: distance 10, squared
        // gap 200, dt 0.05 give a ratio of 0.95, distance 9.5 and a 0.025 lift.
        if (this.started && this.camera.mode == 5) {
            float cameraRadius = this.camera.distance * this.camera.distance;
            this.tempVector.differenceOf(this.camera.target, this.camera.position);
            float distRatio = MathUtil.clamp(1.0F - (this.tempVector.lengthSquared() - cameraRadius) / cameraRadius * dt, 0.15F, 1.2F);
            this.camera.distance = 10.0F * distRatio;
            this.camera.position.y += (10.0F - this.camera.distance) * 0.05F;
            this.tempVector.copyFrom(this.camera.position);
            // Keeps the camera at least 1 unit above the ground below it.
            if (this.ground.findGround(this.tempVector, this.tempVector2, true) != null && this.camera.position.y < this.tempVector.y + 1.0F) {
                this.camera.position.y = this.tempVector.y + 1.0F;
            }
        }

        this.viewDir.differenceOf(this.camera.target, this.camera.position);
        this.viewDir.normalize();
        // The view pitch is saved before the direction is flattened for the comparison with the
        // track.
        this.viewPitch = this.viewDir.y;
        this.viewDir.y = 0.0F;
        this.viewDir.normalize();
        this.tempVector.copyFrom(this.trackDirections[vehicle.segmentIndex]);
        // Reverse means the flattened view points against the direction of the car's segment.
        boolean isReverse = this.tempVector.x * this.viewDir.x + this.tempVector.y * this.viewDir.y + this.tempVector.z * this.viewDir.z < 0.0F;
        int segment = vehicle.segmentsTraveled;
        // The window covers lookAhead segments on the side the view points to and 2 on the other;
        // at segment 3 with lookAhead 5 and not reversed it runs from -2 to 5, which wraps to 98
        // to 5.
        if (isReverse) {
            this.visibleFrom = segment - 2;
            this.visibleTo = segment + this.lookAhead;
        } else {
            this.visibleFrom = segment - this.lookAhead;
            this.visibleTo = segment + 2;
        }

        this.trackStart = this.visibleFrom;
        this.trackEnd = this.visibleTo;
        this.visibleFrom = IndexUtil.wrap(this.visibleFrom, 0, this.segmentCount);
        this.visibleTo = IndexUtil.wrap(this.visibleTo, 0, this.segmentCount);
        this.wrapped = this.visibleFrom > this.visibleTo;
        // Relinking runs only when the segment or the view side changes, not every frame.
        if (this.lastSegment != segment || this.reversed != isReverse) {
            // Each track segment owns 20 triangles: ten quads between two cross-sections of 11
            // vertices.
            SegmentLinker.link(this, this.trackSegment, 20);
            if (this.woodsBand != null) {
                SegmentLinker.link(this, this.woodsBand, this.woodsBandCount << 1);
            }

            if (this.guardRail != null) {
                SegmentLinker.link(this, this.guardRail, this.guardRailCount << 1);
            }

            // Ranges are in triangles: 20 per track segment and 2 per built side for the walls.
            this.trackSegment.rangeStart = this.visibleFrom * 20;
            this.trackSegment.rangeEnd = this.visibleTo * 20;
            if (this.woodsBand != null) {
                this.woodsBand.rangeStart = this.visibleFrom * this.woodsBandCount << 1;
                this.woodsBand.rangeEnd = this.visibleTo * this.woodsBandCount << 1;
            }

            if (this.guardRail != null) {
                this.guardRail.rangeStart = this.visibleFrom * this.guardRailCount << 1;
                this.guardRail.rangeEnd = this.visibleTo * this.guardRailCount << 1;
            }

            this.reversed = isReverse;
            this.lastSegment = segment;
            // The reverse flag is passed as the forward parameter of updateDecorationLayout.
            this.updateDecorationLayout(isReverse);
            // The vertical part of the cross product of consecutive directions scales the turn: y
            // = 0.2 gives 20 >> 3 = 2, y = 0.05 gives 0 and no arrow, y = -0.1 gives -2.
            this.tempVector.cross(this.trackDirections[IndexUtil.wrap(this.lastSegment, 0, this.segmentCount)], this.trackDirections[IndexUtil.wrap(this.lastSegment + 1, 0, this.segmentCount)]);
            this.arrowIndex = (int) (this.tempVector.y * 100.0F) >> 3;
            this.arrowIndex = MathUtil.clamp(this.arrowIndex, -2, 2);
            int checkpointSegment = this.sectorIndices[4];
            int lap = this.vehicle.lapsLeft;
            int sector = this.vehicle.checkpoint;
            // The checkpoint shows only when its segment is in the window and either lapsesLeft is
            // at least minLaps with checkpoint at most 1, or lapsLeft is at most 1 with checkpoint
            // at least 3.
            this.checkpointNode.visible = this.isSegmentVisible(checkpointSegment) && (lap >= this.minLaps && sector <= 1 || lap <= 1 && sector >= 3);
        }
    }

    /** The frame hooks: the car, then the countdown once a second of game time, then the view. */
    public final void update(float dt) {
        this.updateVehicle(dt);
        // The remainder carries over: steps of 0.4 reach 1.2, fire once and keep 0.2.
        if ((this.secondTime += dt) >= 1.0F) {
            this.secondTime -= 1.0F;
            this.updateCountdown();
        }
    }

    public final void animate(float dt) {
        this.updateGameplay(dt);
    }

    /**
     * Runs the car on a smoothed time step, applies input after the start and switches to the
     * finish camera when the car finishes.
     */
    public final void updateVehicle(float dt) {
        if (!this.running) {
            return;
        }
        float smoothed;
        // Each frame keeps 80 percent of the old value: 0.05 followed by a 0.1 frame gives 0.06.
        frameTime = smoothed = frameTime * 0.8F + dt * 0.2F;
        this.vehicle.update(smoothed);
        if (!this.finished) {
            if (this.started) {
                this.app.playTime += smoothed;
                if (this.running) {
                    // Key bits: 4 and 8 steer one way or the other, with 4 winning when both are
                    // set; 1 accelerates, 2 brakes; keyPressed is cleared each frame.
                    int input = this.keyState;
                    this.keyPressed = 0;
                    Body body = this.vehicle.body;
                    // A retired or airborne car receives no input.
                    if (!this.vehicle.retired && !body.airborne) {
                        if ((input & 4) != 0) {
                            this.vehicle.steer(0, smoothed);
                        } else if ((input & 8) != 0) {
                            this.vehicle.steer(1, smoothed);
                        } else {
                            this.vehicle.steer(2, smoothed);
                        }

                        if ((input & 1) != 0) {
                            this.vehicle.accelerate(smoothed);
                        } else if ((input & 2) != 0) {
                            this.vehicle.brake(smoothed);
                        } else if (this.vehicle.fast) {
                            this.vehicle.accelerate(smoothed);
                        } else if (Math.abs(body.speed) < 3.0F) {
                            body.speed = 0.0F;
                            this.vehicle.resetSteer();
                        }
                    }
                }
            }

            // Finishing clears the navigator, switches to view 6 and stops all sounds; the early
            // return skips the speedometer update.
            if (this.vehicle.finished) {
                this.finished = true;
                this.navigator.texture = null;
                this.navigatorText.setText("");
                this.phase = 6;
                this.setCameraView(this.phase);
                this.sounds.stopAll();
                return;
            }
        }

        // Speedometer frame from speed: 46.9 maps to frame 10 and 20 to frame 4, truncated.
        this.speedometer.texture.setFrame((int) (this.vehicle.body.speed * 10.9F / 46.9F));
    }

    /**
     * Once a second: enforces the trial limit, then before the start counts down, and after it
     * updates the clock, progress bar, music and navigator.
     */
    public final void updateCountdown() {
        if (!this.running) {
            return;
        }
        // Trial builds stop after 100 seconds of play time and show a message that onKeyAction
        // answers by leaving the race.
        if (this.app.isTrial && this.app.playTime > 100.0F) {
            this.app.playTime = 0.0F;
            this.sounds.stopAll();
            this.setActivated(false);
            this.showMessage("Trial Edition Times Out.\nThank you for playing!", "TIME_OUT", 1);
            this.refresh();
            return;
        }
        if (this.started) {
            if (!this.finished) {
                // Clock in mm:ss from playTime: 125 seconds reads 02:05.
                TextBuffer timeText = this.gauge.text;
                timeText.setLength(0);
                int elapsed = (int) this.app.playTime;
                int minutes = elapsed / 60;
                int seconds = elapsed - minutes * 60;
                if (minutes < 10) {
                    timeText.append("0");
                }

                timeText.appendInt(minutes);
                timeText.append(":");
                if (seconds < 10) {
                    timeText.append("0");
                }

                timeText.appendInt(seconds);
                // Progress over minLaps laps: with width 100, 50 segments travelled, 2 laps and
                // 100 segments it is 25, clamped to the bar's width.
                int progress = this.maxProgress * (this.lastSegment - this.startSegment) / (this.minLaps * this.segmentCount);
                this.progressBar.width = MathUtil.clamp(progress, 0, this.maxProgress);
                // On the first tick after the start the whistles stop and the music loop begins,
                // once.
                if (!this.musicStarted) {
                    this.navigatorText.setText("");
                    this.sounds.stop("whistle0");
                    this.sounds.stop("whistle1");
                    this.music.playLoop();
                    this.musicStarted = true;
                }

                // Going the right way shows the turn arrow, or none for index 0; reversing shows
                // Wrong Way! instead.
                if (!this.vehicle.reverse) {
                    this.navigator.texture = this.arrowIndex != 0 ? this.arrowSprites[this.arrowIndex + 2] : null;
                    this.navigatorText.setText("");
                    return;
                }
                this.navigator.texture = null;
                this.navigatorText.setText("Wrong Way!");
            }
        } else {
            // Counts 1, 2, 3 showing 3, 2, 1 with the first whistle, then at 4 shows GO!, plays
            // the second whistle, starts the race and switches to view 0.
            ++this.countdown;
            if (this.countdown > 0) {
                this.navigatorText.setText(this.countdown == 4 ? "GO!" : String.valueOf(4 - this.countdown));
                if (this.countdown == 4) {
                    this.getSound("whistle1").playOnce();
                    this.started = true;
                    this.setCameraView(0);
                    return;
                }

                this.getSound("whistle0").playOnce();
            }
        }
    }

    /**
     * Keeps decorations inside a window of lookAhead - 1 segments on the side chosen by the flag:
     * the first call spreads all of them, and later calls move only those left behind.
     */
    private void updateDecorationLayout(boolean forward) {
        // With lookAhead 5 and trackStart -2 the forward window runs from -1 to 3; only segments
        // first to last - 1 receive decorations.
        int span = this.lookAhead - 1;
        int first;
        int last;
        if (forward) {
            first = this.trackStart + 1;
            last = this.trackStart + span;
        } else {
            first = this.trackEnd - span;
            last = this.trackEnd - 1;
        }

        if (this.needsRebuild) {
            // Each group, billboards and then the rest, is spread evenly: six entries over three
            // segments step by 0.5, so slot 1 lands halfway into segment first.
            int layoutLen = last - first;
            int decorCount = this.decorList.size;
            int slot = 0;
            int count = this.billboardCount;

            for (int i = 0; i < decorCount; ++i) {
                if (i == this.billboardCount) {
                    slot = 0;
                    count = decorCount - this.billboardCount;
                }

                Group3D deco = (Group3D) this.decorList.getAt(i);
                Keyframe placement = (Keyframe) deco.userData;
                float rel = (float) slot * layoutLen / count;
                ++slot;
                // Banners are placed at the far end of their segment; others use the fractional
                // part of their slot position.
                if (deco.script.indexOf("banner", 0) != -1) {
                    placement.fraction = 1.0F;
                } else {
                    placement.fraction = rel - (int) rel;
                }

                this.placeDecoration(IndexUtil.wrap(first + (int) rel, 0, this.segmentCount), deco);
            }

            this.needsRebuild = false;
        } else {
            // The old and new bounds are sorted to find the segments that left the window and
            // those that entered it.
            rangeBuffer[0] = this.rangeStartA;
            rangeBuffer[1] = this.rangeEndA;
            rangeBuffer[2] = first;
            rangeBuffer[3] = last;
            boolean movedUp = rangeBuffer[2] - rangeBuffer[0] >= 0;

            for (int i = 0; i < 4; ++i) {
                for (int j = i + 1; j < 4; ++j) {
                    if (rangeBuffer[i] > rangeBuffer[j]) {
                        int swap = rangeBuffer[i];
                        rangeBuffer[i] = rangeBuffer[j];
                        rangeBuffer[j] = swap;
                    }
                }
            }

            // Moving up from [10,13) to [11,14) sorts to 10, 11, 13, 14 and moves segment 10's
            // decorations to 13; moving down moves 13's to 10.
            if (movedUp) {
                this.refreshSegments(rangeBuffer[0], rangeBuffer[2], rangeBuffer[1] - rangeBuffer[0]);
            } else {
                this.refreshSegments(rangeBuffer[2], rangeBuffer[0], rangeBuffer[3] - rangeBuffer[2]);
            }
        }

        // The new window is remembered for the next comparison.
        this.rangeStartA = first;
        this.rangeEndA = last;
    }

    /**
     * Moves every decoration sitting on segment from + i to segment to + i for i below count, both
     * wrapped; each decoration keeps its offset and fraction.
     */
    private void refreshSegments(int from, int to, int count) {
        int decorCount = this.decorList.size;

        for (int i = 0; i < count; ++i) {
            int idxA = IndexUtil.wrap(from + i, 0, this.segmentCount);
            int idxB = IndexUtil.wrap(to + i, 0, this.segmentCount);

            for (int j = 0; j < decorCount; ++j) {
                Group3D deco = (Group3D) this.decorList.getAt(j);
                if (((Keyframe) deco.userData).segment == idxA) {
                    this.placeDecoration(idxB, deco);
                }
            }
        }
    }

    /**
     * Sets a decoration's transform from its placement: cross-section vertex, random pull toward
     * the centre, position along the segment, ground height and optional turn to the track.
     */
    private void placeDecoration(int segment, Group3D deco) {
        Keyframe placement = (Keyframe) deco.userData;
        placement.segment = segment;
        IntBlock positions = this.trackSegment.positions;
        int[] vertexData = positions.data;
        int vertexBase = positions.start;
        int offset = placement.offset;
        // The start vertex is centre 5 plus the stored offset, so billboards with offset 2 or -2
        // use vertices 7 or 3.
        int vertexIndex = (segment * 11 + 5 + offset) * 3;
        this.tempVector.setFixed(vertexData[vertexBase + vertexIndex], vertexData[vertexBase + vertexIndex + 1], vertexData[vertexBase + vertexIndex + 2]);
        // A random fraction within plus or minus offsetRandom moves the point toward or away from
        // the centre point.
        this.tempVector.lerp(this.trackPoints[segment], MathUtil.randomFloat(-placement.offsetRandom, placement.offsetRandom));
        // fraction moves the point along the vector to the next centre point; banners with 1.0
        // land at the next section.
        this.tempVector2.differenceOf(this.trackPoints[(segment + 1) % this.segmentCount], this.trackPoints[segment]);
        float fraction = placement.fraction;
        this.tempVector.x += this.tempVector2.x * fraction;
        this.tempVector.y += this.tempVector2.y * fraction;
        this.tempVector.z += this.tempVector2.z * fraction;
        // Lifted 10 and dropped onto the ground, then raised by 0.49 of the stored half height.
        this.tempVector.y += 10.0F;
        this.ground.findGround(this.tempVector, this.tempVector2, true);
        this.tempVector.y += placement.heightOffset * 0.49F;
        this.cameraTransform.setToTranslation(this.tempVector);
        float angle;
        // Only angles above -100 turn the model; the -1000 default skips the rotation.
        if ((angle = placement.angle) > -100.0F) {
            float radians = angle * 3.1415927F / 180.0F;
            this.tempVector.set(MathUtil.sin(radians), 0.0F, MathUtil.cos(radians));
            // Decorations on the positive side mirror the angle, so angle 90 gives (-1, 0, 0)
            // there instead of (1, 0, 0).
            if (offset > 0) {
                this.tempVector.x = -this.tempVector.x;
            }

            this.tempVector2.copyFrom(this.trackDirections[segment]);
            this.tempVector2.y = 0.0F;

            // rotation turning tempVector onto tempVector2
            float cosAngle = (this.tempVector.x * this.tempVector2.x + this.tempVector.y * this.tempVector2.y + this.tempVector.z * this.tempVector2.z)
                    / (this.tempVector.length() * this.tempVector2.length());
            if (cosAngle < -1.0F) {
                cosAngle = -1.0F;
            }
            if (cosAngle > 1.0F) {
                cosAngle = 1.0F;
            }
            float rotation = MathUtil.acos(cosAngle);
            if (rotation > 1e-10F) {
                if (rotation >= 3.141592653489793) {
                    Quaternion.tmpAxis.set(0.0F, 1.0F, 0.0F);
                } else {
                    Quaternion.tmpAxis.cross(this.tempVector, this.tempVector2);
                }
                AxisAngle axisAngle = Quaternion.tmpAxisAngle;
                axisAngle.x = Quaternion.tmpAxis.x;
                axisAngle.y = Quaternion.tmpAxis.y;
                axisAngle.z = Quaternion.tmpAxis.z;
                axisAngle.angle = rotation;
                float axisLength = (float) Math.sqrt(axisAngle.x * axisAngle.x + axisAngle.y * axisAngle.y + axisAngle.z * axisAngle.z);
                if (axisLength < 1e-10F) {
                    this.tempQuat.w = 0.0F;
                    this.tempQuat.x = 0.0F;
                    this.tempQuat.y = 0.0F;
                    this.tempQuat.z = 0.0F;
                } else {
                    float invLength = 1.0F / axisLength;
                    float halfSin = MathUtil.sin(axisAngle.angle * 0.5F);
                    this.tempQuat.w = MathUtil.cos(axisAngle.angle * 0.5F);
                    this.tempQuat.x = axisAngle.x * invLength * halfSin;
                    this.tempQuat.y = axisAngle.y * invLength * halfSin;
                    this.tempQuat.z = axisAngle.z * invLength * halfSin;
                }
            } else {
                this.tempQuat.setIdentity();
            }

            this.tempTransform.setRotation(this.tempQuat);
            this.cameraTransform.multiply(this.tempTransform);
        }

        // The transform is copied into the decoration, so the scratch matrix can be reused for the
        // next one.
        deco.transform.set(this.cameraTransform);
    }
}
