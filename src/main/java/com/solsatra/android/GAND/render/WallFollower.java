/*
 * A sprite that tracks a 3D position. select decides visibility through the city camera and copies
 * the position into the sprite's integer coordinates before the base selection runs. When its
 * attached tween completes, it moves from the back render queue to the front one. init resets it
 * to sequence 59 of sprite set 8 at scale 2.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.shader.CameraController;

public final class WallFollower extends ScaledSprite implements TweenListener
{
    public Vec3 origin;
    public Vec3 position;
    public Vec3 offset;
    /**
     * Tween whose completion triggers the queue move; onComplete ignores other tweens and clears
     * this after the move.
     */
    public Tween attached;
    private Attachable owner;
    public boolean visible;
    
    public WallFollower() {
        this.origin = new Vec3();
        this.position = new Vec3();
        this.offset = new Vec3();
        this.init();
    }
    
    @Override
    public void select(final int mode) {
        final CameraController cameraController = CityManager.getInstance().cityView;
        // Visible when any of the four points 50 units out diagonally from the position is on
        // screen, so a partly shown sprite still counts.
        if (cameraController.containsScreenPoint(this.position.x + 50.0f, this.position.y + 50.0f, this.position.z) || cameraController.containsScreenPoint(this.position.x - 50.0f, this.position.y - 50.0f, this.position.z) || cameraController.containsScreenPoint(this.position.x + 50.0f, this.position.y - 50.0f, this.position.z) || cameraController.containsScreenPoint(this.position.x - 50.0f, this.position.y + 50.0f, this.position.z)) {
            this.visible = true;
        }
        else {
            this.visible = false;
        }
        // Truncates toward zero, so 12.9 becomes 12.
        final int x = (int)this.position.x;
        this.x = x;
        final int y = (int)this.position.y;
        this.y = y;
        final int z = (int)this.position.z;
        this.z = z;
        super.select(mode);
    }
    
    @Override
    public void onComplete(final Tween tween) {
        if (this.attached == tween) {
            final RenderQueues renderQueues = RenderQueues.getInstance();
            renderQueues.backQueue.remove(this);
            renderQueues.frontQueue.add(this);
            this.attached = null;
        }
    }
    
    public void setOrigin(final float x, final float y, final float z) {
        this.origin.set(x, y, z);
    }
    
    /**
     * Keeps the integer coordinates in step with the vector, truncating toward zero.
     */
    public void setPosition(final float x, final float y, final float z) {
        this.position.set(x, y, z);
        this.x = (int)x;
        this.y = (int)y;
        this.z = (int)z;
    }
    
    public void setOffset(final float x, final float y, final float z) {
        this.offset.set(x, y, z);
    }
    
    /**
     * The constructor calls this, and it can also reuse an instance. It clears the vectors, the
     * tween and the owner before super.reset, then loads the sprite data again.
     */
    public void init() {
        this.setOrigin(0.0f, 0.0f, 0.0f);
        this.setPosition(0.0f, 0.0f, 0.0f);
        this.setOffset(0.0f, 0.0f, 0.0f);
        this.attached = null;
        this.owner = null;
        super.reset();
        this.setData(SpriteLoader.getSprite(8));
        this.play(59, -1);
        this.setScale(2.0f);
    }
}
