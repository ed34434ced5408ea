/*
 * Builds a board block from four parts: a body model whose height scale shrinks, a flat base
 * sprite, a roof model, and four ChargeSkill pieces placed one per corner bone (bones 2 to 5) of
 * the body. Each frame, select lowers the body by the charging progress of the pieces. When the
 * camera view is dirty, it also projects the four corner bones to screen points that form two hit
 * triangles. updateEntity draws the base sprite until a part is used, then the body, and adds the
 * roof once height exceeds 0.95. setPosition keeps the base sprite, roof, pieces and the bounds
 * shared with the hit tester at the block's position.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.render.FrameSprite;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.BoundsOutline;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.gllib.camera.Camera;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.android.GAND.listener.RectPairHitTester;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.math.Triangle2D;
import com.solsatra.gllib.math.Vector3;

/**
 * Block on the game board made of four pieces placed at the corner bones of its model.
 */
public final class BoardBlock extends BaseSkill {
    /**
     * When set, select only animates the roof and stops reshaping and reprojecting the body.
     */
    public boolean completed;
    /**
     * Full body height scale before lowering; updateHeight subtracts the pieces' progress from it,
     * and updateEntity adds the roof only above 0.95.
     */
    public float height = 0.1F;
    /**
     * Six floats that setPosition fills with the same point twice, handed by reference to the hit
     * tester in setBodySprite.
     */
    private float[] bounds = new float[6];
    private int totalParts;
    /**
     * While this equals totalParts only the base sprite is drawn; isCleared reports true once it
     * reaches zero.
     */
    public int remainingParts;
    /**
     * Height lost per fully charged part: 1.8 split over totalParts, so 6 parts give 0.3 each.
     */
    public final float heightStep;
    private FrameSprite baseSprite;
    public NodeRenderer roofLayer;
    /**
     * Indices 0 to 3 match corner bones 2 to 5 in setPosition and carry rotations of 270, 0, 90
     * and 180 degrees.
     */
    public ChargeSkill[] pieces;

    public BoardBlock(int totalParts) {
        super(10);
        radius = 100;
        this.totalParts = totalParts;
        remainingParts = totalParts;
        heightStep = 1.8F / this.totalParts;

        NodeRenderer body = new NodeRenderer();
        mainLayer = body;
        Skeleton bodyModel = ModelCache.getModel(218);
        bodyModel.setScale(1.0F, 1.0F, height);
        body.setNode(bodyModel);
        body.nodeIndex = -1;

        baseSprite = new FrameSprite(8, 217);
        baseSprite.setScale(5.0F, 5.0F);

        roofLayer = new NodeRenderer();
        Skeleton roofModel = ModelCache.getModel(224);
        roofModel.setScale(0.8F, 0.8F, 0.8F);
        roofLayer.setNode(roofModel);
        roofLayer.nodeIndex = -1;
        roofLayer.rotate(270.0F);

        pieces = new ChargeSkill[4];
        // The loop counts bone numbers 2 to 5, so each piece index is the bone number minus 2, the
        // same mapping setPosition uses.
        for (int i = 2; i <= 5; i++) {
            ChargeSkill piece = new ChargeSkill(this, this.totalParts);
            pieces[i - 2] = piece;
        }
        // Successive pieces turn a further 90 degrees each, wrapping from 270 to 0.
        pieces[0].mainLayer.node.setRotationZ(270.0F);
        pieces[1].mainLayer.node.setRotationZ(0.0F);
        pieces[2].mainLayer.node.setRotationZ(90.0F);
        pieces[3].mainLayer.node.setRotationZ(180.0F);

        renderMode = new BoundsOutline(null);
        radius = 100;
    }

    // Projects the four corner bones to the screen and rebuilds the two hit triangles.
    private void updateScreenPoints() {
        // The point array and both triangles are allocated on the first call and kept in inherited
        // fields, so later calls only rewrite their values.
        int[] points = indexBuffer;
        Triangle2D triangleA = overlayPrimary;
        Triangle2D triangleB = overlaySecondary;
        if (points == null) {
            points = new int[8];
            triangleA = new Triangle2D(0, 0, 0, 0, 0, 0);
            triangleB = new Triangle2D(0, 0, 0, 0, 0, 0);
            indexBuffer = points;
            setTextures(triangleA, triangleB);
        }
        Camera camera = CityManager.getInstance().cityView;
        Skeleton node = mainLayer.node;
        Vector3 corner0 = node.getBoneOffset(2);
        float[] screen0 = camera.project(corner0.values[0], corner0.values[1], corner0.values[2]);
        // Each corner fills two slots, x then y; the int cast drops the fraction of the projected
        // coordinate.
        points[0] = (int) screen0[0];
        points[1] = (int) screen0[1];
        Vector3 corner1 = node.getBoneOffset(3);
        float[] screen1 = camera.project(corner1.values[0], corner1.values[1], corner1.values[2]);
        points[2] = (int) screen1[0];
        points[3] = (int) screen1[1];
        Vector3 corner2 = node.getBoneOffset(4);
        float[] screen2 = camera.project(corner2.values[0], corner2.values[1], corner2.values[2]);
        points[4] = (int) screen2[0];
        points[5] = (int) screen2[1];
        Vector3 corner3 = node.getBoneOffset(5);
        float[] screen3 = camera.project(corner3.values[0], corner3.values[1], corner3.values[2]);
        points[6] = (int) screen3[0];
        points[7] = (int) screen3[1];
        // The corner quad is split along the diagonal from corner 0 to corner 2. Triangle2D A covers
        // corners 0, 1 and 2, and triangle B covers corners 0, 3 and 2.
        triangleA.reset(points[0], points[1], points[2], points[3], points[4], points[5]);
        triangleB.reset(points[0], points[1], points[6], points[7], points[4], points[5]);
        bodySprite.setBoxes(triangleA, triangleB);
    }

    @Override
    public void select(int delta) {
        // Nothing updates while the host is paused, so the height and screen points stay as they
        // were.
        if (!getHost().paused) {
            updateVisibility();
            if (completed) {
                roofLayer.update(delta);
            } else {
                updateHeight();
                // The projection is redone only when the camera changed. setBodySprite computes
                // the first one.
                if (CityManager.getInstance().cityView.viewDirty) {
                    updateScreenPoints();
                }
                if (DeviceProfile.depthOfFieldEnabled) {
                    // The outline reads the same array that updateScreenPoints rewrites, so it
                    // follows later projections without another assignment.
                    renderMode.corners = indexBuffer;
                }
            }
        }
    }

    @Override
    public void setPosition(float x, float y, float z) {
        super.setPosition(x, y, z);
        // Java runs field initializers only after the superclass constructor returns, so if
        // setPosition runs during it these fields are still null and are skipped.
        if (baseSprite != null) {
            baseSprite.setPose(x, y, z);
        }
        if (roofLayer != null) {
            // The roof takes the block's x and y but a fixed z of -40, whatever z was passed.
            roofLayer.translate(x, y, -40.0F);
        }
        if (pieces != null) {
            // Pieces are placed at the current corner bone offsets with z set to 0.
            Skeleton node = mainLayer.node;
            for (int i = 2; i <= 5; i++) {
                Vector3 corner = node.getBoneOffset(i);
                pieces[i - 2].setPosition(corner.values[0], corner.values[1], 0.0F);
            }
        }
        if (bounds != null) {
            // Both halves of the array receive the same position.
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = z;
            bounds[3] = x;
            bounds[4] = y;
            bounds[5] = z;
        }
    }

    @Override
    public void setHost(GameStage host) {
        super.setHost(host);
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].setHost(host);
        }
    }

    @Override
    public void setBodySprite(RectPairHitTester area) {
        super.setBodySprite(area);
        updateScreenPoints();
        // Passing the array itself means later setPosition calls also change the tester's bounds.
        area.bounds = bounds;
    }

    @Override
    public void updateEntity() {
        if (visible) {
            // Until a part is spent, the untouched block shows only the base sprite.
            if (remainingParts == totalParts) {
                RenderLayers.addDrawable(baseSprite, 3);
            } else {
                RenderLayers.addDrawable(mainLayer, 3);
                if (height > 0.95F) {
                    RenderLayers.addDrawable(roofLayer, 3);
                }
            }
            if (DeviceProfile.depthOfFieldEnabled) {
                RenderLayers.addDrawable(renderMode, 118);
            }
        }
    }

    @Override
    public boolean isPressed() {
        GameStage host = getHost();
        // Without a host the block is never reported as pressed.
        return host != null ? host.isPressed() : false;
    }

    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public boolean isHeld() {
        return false;
    }

    public boolean isCleared() {
        return remainingParts == 0;
    }

    /**
     * Lowers the block by the progress of every active piece.
     */
    public void updateHeight() {
        // Only pieces with nonzero charges count, and multiplying by heightStep first keeps the
        // sum in float. Example: with height 1.0 and 6 parts, heightStep is 0.3; one piece at
        // elapsed 500 of threshold 1000 lowers the body by 0.15, giving a z scale of 0.85.
        float lowered = 0.0F;
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].charges != 0) {
                ChargeSkill piece = pieces[i];
                lowered += heightStep * piece.elapsed / piece.threshold;
            }
        }
        mainLayer.node.setScale(1.0F, 1.0F, height - lowered);
    }
}
