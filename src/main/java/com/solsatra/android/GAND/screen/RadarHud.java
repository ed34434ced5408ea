/*
 * Off-screen indicator that points from the city camera's pan position toward a target: either an
 * entity (targetType 0) or a world point stored by setTarget (targetType 1). buildPoints fills a
 * static outline of screen points from the HUD anchors, and the points it picks depend on which
 * menus are visible. updateArrow finds where the line from the screen centre to the target crosses
 * that outline, places and rotates two arrow buttons there, and fades them by distance. update and
 * draw both consult shouldShow; onBack swaps this HUD in for the main menu, and tapping an arrow
 * pans the camera to the target.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.PointerListener;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;

import java.util.ArrayList;

public final class RadarHud extends GroupNode implements TimerCallback
{
    /**
     * Outline vertices in order; updateArrow joins each vertex to the next and the last back to
     * the first. Static, so all instances share one outline.
     */
    private static ArrayList<Point2> points=new ArrayList<Point2>();
    /**
     * Recycled Point2 objects, created by the first constructor call; buildPoints needs an
     * instance built beforehand, or pool.addAll meets null.
     */
    private static ArrayList<Point2> pool;
    private PointerListener touchListener;
    public GameEntity target;
    /**
     * Distance from the crossing point to the target at which alpha reaches 255; e.g. 2500 with
     * 5000 gives 127.
     */
    public int maxDistance=5000;
    /**
     * Applied after the 255 cap, so a value above 255 would win.
     */
    public int minAlpha=0;
    /**
     * Scratch result of the latest camera conversion, overwritten many times in each updateArrow
     * call.
     */
    private float[]screenPos;
    /**
     * Read only when targetType is 1; written by setTarget.
     */
    private float targetX=0;
    private float targetY=0;
    private float targetZ=0;
    /**
     * Value 1 lets onBack proceed when the main menu is not running outside tutorial mode;
     * TouchHandler also picks a fallback icon from it.
     */
    public int mode=-1;
    /**
     * 0 follows target, 1 follows the stored point; any other value hides the HUD and aims at the
     * origin.
     */
    public int targetType=0;
    private boolean active4;
    private boolean wasActive=false;
    public boolean animating=true;
    public boolean showArrow=true;
    /**
     * Chooses which arrow button is active; see updateButtons.
     */
    public boolean reversed=false;

    public RadarHud(int id,short[][]data)
    {
        super(id,data);

        // Only the first instance creates the pool; later ones share it.
        if (pool==null)pool=new ArrayList<>();
        initTouchHandler();
    }

    /**
     * Copy made by setHighlighted; it does not run initTouchHandler itself, so the caller must.
     */
    private RadarHud(RadarHud radar,boolean a3)
    {
        super(radar,a3);
    }

    /**
     * Reuses the first pooled Point2 when one exists, so rebuilds only allocate when the outline
     * grows past the sizes it had before.
     */
    private static void addPoint(int x,int y)
    {
        Point2 point2;

        if (pool.isEmpty())
        {
            point2 =new Point2();
        }
        else
        {
            point2=pool.get(0);
            pool.remove(0);
        }
        point2.set(x,y);
        points.add(point2);
    }

    public static RadarHud instance()
    {
        return(RadarHud)ScreenManager.getScreen(53);
    }

    /**
     * Shows only when the target is off screen. For type 0 that means a non-null entity whose
     * visible flag is false; for type 1, a point the city camera reports out of view. Other types
     * never show.
     */
    private boolean shouldShow()
    {
        boolean res=true;

        switch (targetType)
        {
        case 0:
            if(target==null||target.visible)res=false;
            break;

        case 1:
            CameraController cameraView = CityManager.getInstance().cityView;

            if(cameraView.isInView(targetX,targetY,targetZ))res=false;
            break;

        default:
            res=false;
        }

        return res;
    }

    /**
     * With reversed false, element 17 and arrow 0 are enabled and arrow 1 disabled; reversed true
     * flips all three. update may switch them off again afterwards.
     */
    private void updateButtons()
    {
        boolean rev=reversed;

        getElement(17).setActive(!rev);
        getButton(0).setActive(!rev);
        getButton(1).setActive(rev);
    }

    // Rebuilds the outline the arrow is clamped to; used points go back to the pool first.
    public static void buildPoints()
    {
        // The order of the addPoint calls below is the vertex order, so each block must keep its
        // place in the sequence.
        pool.addAll(points);
        points.clear();

        MainMenu mainMenu=MainMenu.getInstance();
        RadarHud radarHud=instance();

        // First vertices: anchors 2, 3 and 4 while the main menu and its sprite 0 are visible,
        // else anchor 19.
        if(mainMenu.isVisible()&&mainMenu.getSprite(0).isVisible())
        {
            addPoint(radarHud.getAnchor(2).getX(),radarHud.getAnchor(2).getY());

            int pad;

            if(SlideMenuScreen.getInstance().isVisible())
            {
                // Raises anchors 3 and 4 by the ChapterSelectScreen height once per active quest,
                // e.g. 3 quests with a height of 40 lift them by 120.
                pad=QuestManager.getInstance().activeQuests.size()*ChapterSelectScreen.getInstance().getHeight();
            }
            else
            {
                pad=0;
            }
            addPoint(radarHud.getAnchor(3).getX(),radarHud.getAnchor(3).getY()-pad);
            addPoint(radarHud.getAnchor(4).getX(),radarHud.getAnchor(4).getY()-pad);
        }
        else
        {
            addPoint(radarHud.getAnchor(19).getX(),radarHud.getAnchor(19).getY());
        }

        GameHudScene modalDialog=(GameHudScene)ScreenManager.getScreen(0);
        radarHud=instance();
        boolean exitDialog;

        // Screen 0 counts only if both it and its element 0 are visible.
        exitDialog=modalDialog.isVisible()&&modalDialog.getElement(0).isVisible();

        if(exitDialog)
        {
            addPoint(radarHud.getAnchor(16).getX(),radarHud.getAnchor(16).getY());

            // Horizontal offset made from element 1's data[6] plus the dialog's x; it is added to
            // anchor 16's x for the next two vertices.
            int coord=modalDialog.getElement(1).data[6];

            coord+=modalDialog.getX();
            addPoint(radarHud.getAnchor(16).getX()+coord,radarHud.getAnchor(16).getY());

            addPoint(coord+radarHud.getAnchor(16).getX(),radarHud.getAnchor(15).getY());
        }
        else if(UpgradeMenu2.getInstance().isVisible())
        {
            addPoint(radarHud.getAnchor(25).getX(),radarHud.getAnchor(25).getY());
        }

        UpgradeMenu2 upgradeMenu=UpgradeMenu2.getInstance();
        radarHud=instance();
        boolean vehicleMenu;
        // True while the upgrade menu is visible and at least one slot is not enabled.
        vehicleMenu=upgradeMenu.isVisible()&&!UpgradeMenu2.allSlotsEnabled();

        if(vehicleMenu)
        {
            if(!exitDialog)
            {
                // Skipped when screen 0's vertices were added above instead.
                addPoint(radarHud.getAnchor(25).getX(),radarHud.getAnchor(25).getY());
            }
            addPoint(radarHud.getAnchor(14).getX(),radarHud.getAnchor(14).getY());
            addPoint(radarHud.getAnchor(13).getX(),radarHud.getAnchor(13).getY());
            if(MainMenu.getInstance().isVisible())
            {
                MainMenu.getInstance();
            }
            addPoint(radarHud.getAnchor(12).getX(),radarHud.getAnchor(12).getY());
            addPoint(radarHud.getAnchor(11).getX(),radarHud.getAnchor(11).getY());
        }
        else
        {
            // Without that menu, the outline runs along y=0 from x=0 to anchor 8's x.
            addPoint(0,0);
            addPoint(radarHud.getAnchor(8).getX(),0);
        }

        mainMenu=MainMenu.getInstance();
        radarHud=instance();

        // With the main menu hidden, only the vehicle-menu case adds anchor 8; otherwise the
        // main-menu buttons decide the vertices.
        if(!mainMenu.isVisible())
        {
            if(vehicleMenu)
            {
                addPoint(radarHud.getAnchor(8).getX(),
                        radarHud.getAnchor(8).getY());
            }
        }
        else
        {
            // The switch value is the constant 0, so the case 0 block is the one that runs.
            switch(0)
            {
            case 0:
            {
                mainMenu=MainMenu.getInstance();
                radarHud=instance();

                boolean wheel=false;
                boolean xtra=false;

                // wheel and xtra record whether main-menu buttons 2 and 8 are visible.
                if(mainMenu.isVisible())
                {
                    MainMenu tmp=mainMenu;
                    TextItemSprite wheelSprite=tmp.getButton(2);
                    if(wheelSprite.isVisible())wheel=true;
                }

                if(mainMenu.isVisible())
                {
                    MainMenu tmp=  mainMenu;

                    TextItemSprite xtraSprite=tmp.getButton(8);
                    if(xtraSprite.isVisible())xtra=true;
                }

                // With button 2 visible, the outline reaches anchor 7 and then goes to anchor 10's
                // row when button 8 is visible, or to anchor 9's row when it is not. Anchor 8 is
                // added first only when vehicleMenu is false.
                if(wheel)
                {
                    if(!vehicleMenu)
                    {
                        addPoint(radarHud.getAnchor(8).getX(),
                                radarHud.getAnchor(8).getY());
                    }
                    addPoint(radarHud.getAnchor(7).getX(),
                            radarHud.getAnchor(7).getY());
                    if(xtra)
                    {
                        addPoint(radarHud.getAnchor(7).getX(),
                                radarHud.getAnchor(10).getY());
                        addPoint(radarHud.getAnchor(10).getX(),
                                radarHud.getAnchor(10).getY());
                        break;
                    }
                    addPoint(radarHud.getAnchor(7).getX(),
                            radarHud.getAnchor(9).getY());
                    addPoint(radarHud.getAnchor(9).getX(),
                            radarHud.getAnchor(9).getY());
                    break;
                }
                // Without button 2, anchor 8 is added only when vehicleMenu is true.
                if(vehicleMenu)
                {
                    addPoint(radarHud.getAnchor(8).getX(),
                            radarHud.getAnchor(8).getY());
                }
                // Button 8 alone steps the outline around both rows: anchor 9, anchor 7's x on
                // rows 9 and 10, then anchor 10.
                if(xtra)
                {
                    addPoint(radarHud.getAnchor(9).getX(),
                            radarHud.getAnchor(9).getY());
                    addPoint(radarHud.getAnchor(7).getX(),
                            radarHud.getAnchor(9).getY());
                    addPoint(radarHud.getAnchor(7).getX(),
                            radarHud.getAnchor(10).getY());
                    addPoint(radarHud.getAnchor(10).getX(),
                            radarHud.getAnchor(10).getY());
                }
                break;
            }
            case 1:
                if(!vehicleMenu)
                {
                    addPoint(radarHud.getAnchor(8).getX(),
                            radarHud.getAnchor(8).getY());
                }
                addPoint(radarHud.getAnchor(6).getX(),
                        radarHud.getAnchor(6).getY());
                addPoint(radarHud.getAnchor(6).getX(),
                        radarHud.getAnchor(9).getY());

                TextItemSprite xtraSprite=mainMenu.getButton(8);

                if(xtraSprite.isVisible())
                {
                    addPoint(radarHud.getAnchor(7).getX(),
                            radarHud.getAnchor(9).getY());
                    addPoint(radarHud.getAnchor(7).getX(),
                            radarHud.getAnchor(10).getY());
                    addPoint(radarHud.getAnchor(10).getX(),
                            radarHud.getAnchor(10).getY());
                    break;
                }
                addPoint(radarHud.getAnchor(9).getX(),
                        radarHud.getAnchor(9).getY());
                break;
            case 2:
                if(!vehicleMenu)
                {
                    addPoint(radarHud.getAnchor(8).getX(),
                            radarHud.getAnchor(8).getY());
                }
                addPoint(radarHud.getAnchor(6).getX(),
                        radarHud.getAnchor(6).getY());
                addPoint(radarHud.getAnchor(6).getX(),
                        radarHud.getAnchor(10).getY());
                addPoint(radarHud.getAnchor(10).getX(),
                        radarHud.getAnchor(10).getY());
                break;
            case 3:
                if(!vehicleMenu)
                {
                    addPoint(radarHud.getAnchor(8).getX(),
                            radarHud.getAnchor(8).getY());
                }
                addPoint(radarHud.getAnchor(5).getX(),
                        radarHud.getAnchor(9).getY());
                addPoint(radarHud.getAnchor(6).getX(),
                        radarHud.getAnchor(9).getY());
                addPoint(radarHud.getAnchor(6).getX(),
                        radarHud.getAnchor(10).getY());
                addPoint(radarHud.getAnchor(10).getX(),
                        radarHud.getAnchor(10).getY());
                break;
            default:
                if(!vehicleMenu)
                {
                    addPoint(radarHud.getAnchor(8).getX(),
                            radarHud.getAnchor(8).getY());
                }
                break;
            }
        }

        mainMenu=MainMenu.getInstance();
        TextItemSprite itemSprite=mainMenu.getButton(7);
        TextItemSprite itemSprite3=mainMenu.getButton(1);
        radarHud=instance();

        // Closing vertices come from main-menu buttons 7 and 1. The outline ends at anchor 24
        // whenever button 1 is visible; otherwise it ends at anchor 18, with 20, 21, 23 and 22
        // before it if button 7 is visible. With the main menu hidden, only anchor 18 is added.
        if(mainMenu.isVisible())
        {
            if(!itemSprite.isVisible())
            {
                if(itemSprite3.isVisible())
                {
                    addPoint(radarHud.getAnchor(22).getX(),
                            radarHud.getAnchor(22).getY());
                    addPoint(radarHud.getAnchor(23).getX(),
                            radarHud.getAnchor(23).getY());
                    addPoint(radarHud.getAnchor(24).getX(),
                            radarHud.getAnchor(24).getY());
                    return;
                }

                addPoint(radarHud.getAnchor(18).getX(),
                        radarHud.getAnchor(18).getY());
                return;
            }

            addPoint(radarHud.getAnchor(20).getX(),
                    radarHud.getAnchor(20).getY());
            addPoint(radarHud.getAnchor(21).getX(),
                    radarHud.getAnchor(21).getY());
            addPoint(radarHud.getAnchor(23).getX(),
                    radarHud.getAnchor(23).getY());
            if(itemSprite3.isVisible())
            {
                addPoint(radarHud.getAnchor(24).getX(),
                        radarHud.getAnchor(24).getY());
                return;
            }
            // Falls through to the anchor 18 vertex below.
            addPoint(radarHud.getAnchor(22).getX(),
                    radarHud.getAnchor(22).getY());
        }

        addPoint(radarHud.getAnchor(18).getX(),
                radarHud.getAnchor(18).getY());
    }

    /**
     * When no outline edge crosses the centre-to-target line, arrow position and alpha keep their
     * earlier values.
     */
    private void updateArrow()
    {
        //get target location
        float tx;
        float ty;
        float tz;

        switch(targetType)
        {
        case 0:
            // Board actors are read as Unit for their centre x; coordinates are then truncated to
            // whole units. Type 0 needs a non-null target here.
            tx=target instanceof BoardActor?((Unit)target).getCenterX():target.getX();
            ty=target instanceof BoardActor?((Unit)target).getY():target.getY();

            tx=(int)tx;
            ty=(int)ty;
            tz=0;
            break;

        case 1:
            tx=targetX;
            ty=targetY;
            tz=targetZ;
            break;

        default:
            // Other types aim at the origin.
            tx=ty=tz=0;
        }

        //update arrow rotation
        TextItemSprite arrowA=getButton(0);
        TextItemSprite arrowB=getButton(1);
        CameraController cameraCV=CityManager.getInstance().cityView;

        // Angle from the camera pan point to the target, converted to degrees by 180/piApprox and
        // offset by 90; both arrows then add another 180.
        float angle=(180*GeomUtil.angleBetween(cameraCV.panX,cameraCV.panY,tx,ty))
                /MathUtil.piApprox+90;

        arrowA.rotation=180+angle;
        arrowB.rotation=angle+180;

        //update arrow position
        float oldZ=BatchRenderer.depthOffset;

        // The conversions below use the target's depth; the saved offset is restored at the end
        // whether or not an edge was hit.
        BatchRenderer.setDepthOffset(tz);
        // screenX and screenY hold the world position of the screen centre.
        screenPos=cameraCV.screenToWorld(GLLib.getScreenWidth()/2,GLLib.getScreenHeight()/2);

        int screenX=(int)screenPos[0];
        int screenY=(int)screenPos[1];
        int x=-1;
        int y=-1;

        int len=points.size();
        // Each edge joins vertex i to i+1, and the last edge wraps to vertex 0; vertices are
        // converted to world space before the test. The first edge that returns 1 gives the
        // crossing point, read back through getIntersectX/Y. An empty outline skips the loop.
        for(int i=0;i<len;i++)
        {
            screenPos=cameraCV.screenToWorld(points.get(i%len).x,points.get(i%len).y);
            int x1=(int)screenPos[0];
            int y1=(int)screenPos[1];

            screenPos=cameraCV.screenToWorld(points.get((i+1)%len).x,points.get((i+1)%len).y);

            int x2=(int)screenPos[0];
            int y2=(int)screenPos[1];

            if(MathUtil.segmentsIntersect(x1,y1,x2,y2,screenX,screenY,(int)tx,(int)ty)==1)
            {
                x=MathUtil.getIntersectX();
                y=MathUtil.getIntersectY();
                break;
            }
        }
        // x is still -1 when no edge crossed.
        if(x!=-1)
        {
            screenPos=cameraCV.worldToScreen(x,y,tz);

            // Converted back to screen space at the target's depth, then divided by scale to get
            // local coordinates.
            arrowA.setPosition((int)(screenPos[0]/scale),(int)(screenPos[1]/scale));
            arrowB.setPosition((int)(screenPos[0]/scale),(int)(screenPos[1]/scale));

            //compute alpha value
            float dist=MathUtil.sqrt((Math.abs(x-tx)*Math.abs(x-tx))+(Math.abs(y-ty)*Math.abs(y-ty)));
            // dist is a float, so a maxDistance of 0 with a non-zero dist gives infinity, which is
            // capped to 255.
            float alpha=(dist/maxDistance)*255;
            if(alpha>255)alpha=255;
            if(alpha<minAlpha)alpha=minAlpha;

            //apply alpha value
            getButton(0).setAlpha((int)alpha);
            getButton(1).setAlpha((int)alpha);
            getElement(17).setAlpha((int)alpha);
        }

        BatchRenderer.setDepthOffset(oldZ);
    }

    private void initTouchHandler()
    {
        // Each instance, copies included, gets its own handler bound to itself.
        touchListener=new TouchHandler(this);
    }

    @Override
    public final void onExpired(Timer timer)
    {
        // Timer expiry only clears active4; onTick does nothing.
        active4=false;
    }

    @Override
    public final Widget setHighlighted(boolean a1)
    {
        RadarHud radar;
        // Returns a new copy built from this one with the flag, not this instance, and binds a
        // fresh handler to it.
        radar=new RadarHud(this,a1);
        radar.initTouchHandler();
        return radar;
    }

    @Override
    public final void onTick(Timer timer)
    {
    }

    @Override
    public final void resume()
    {
        // active4 is cleared before the base resume and wasActive after it.
        active4=false;
        super.resume();
        wasActive=false;
    }

    @Override
    public final void onHit(int xx)
    {
        switch(xx)
        {
        case 0:
        case 1:
            // Tapping either arrow pans the city camera to the target when animating is set. The
            // locals shadow the fields, so this.targetX reads the stored point; other types pan to
            // (0,0).
            if(animating)
            {
                CameraController cameraView=CityManager.getInstance().cityView;
                float targetX;
                float targetY=0;

                switch(this.targetType)
                {
                case 0:
                    targetX=target instanceof BoardActor?((Unit)target).getCenterX():target.getX();
                    targetY=target instanceof BoardActor?((Unit)target).getY():target.getY();

                    targetX=(int)targetX;
                    targetY=(int)targetY;
                    break;

                case 1:
                    targetX=this.targetX;
                    targetY=this.targetY;
                    break;

                default:
                    targetX=0;
                }

                cameraView.panTo(targetX,targetY,500,-1,0);
            }
            break;
        default:
        }
    }

    @Override
    public final void onBack()
    {
        boolean validTarget=true;

        // The method returns without showing when tutorial mode has no active quests, when labels
        // are hidden, or when the offline store is running. It also returns when the main menu is
        // not running outside tutorial mode and mode is not 1.
        boolean doesntHaveTarget=QuestManager.getTutorialMode()&&QuestManager.getInstance().activeQuests.size()<=0;

        if (doesntHaveTarget
                ||!GameWorld.areLabelsVisible()
                ||OfflineStoreScreen.getInstance().running
                ||(!MainMenu.getInstance().running&&!QuestManager.getTutorialMode()&&mode!=1))                return;

        // Type 0 needs a target, type 1 always passes, and other types never do.
        switch(targetType)
        {
            case 0:
                validTarget=target!=null;
                break;
            case 1:
                break;
            default:
                validTarget=false;
        }

        if (!validTarget)return;

        super.onBack();
        // Buttons and arrow are refreshed before the swap, so they match the current target when
        // this HUD replaces the main menu.
        updateButtons();
        updateArrow();
        InputManager.replaceListener(MainMenu.getInstance(), this);
        ScreenManager.replaceScene(MainMenu.getInstance(),this);
    }

    public final void setTarget(float x,float y,float z)
    {
        // z later becomes the depth offset in updateArrow.
        targetX=x;
        targetY=y;
        targetZ=z;
    }

    @Override
    public final void update(int a,int b,int c)
    {
        // Order matters: updateButtons enables buttons by reversed, a hidden target then switches
        // all three off, and showArrow false turns element 17 off last.
        updateButtons();

        if(shouldShow())
        {
            updateArrow();
        }
        else
        {
            getButton(0).setActive(false);
            getButton(1).setActive(false);
            getElement(17).setActive(false);
        }

        if(!showArrow)getElement(17).setActive(false);
    }

    @Override
    public final boolean draw(float x,float y)
    {
        // The handler is attached to sprite 7 on every call, even when nothing is drawn, and the
        // method returns false either way.
        SpriteLoader.getSprite(7).setListener(touchListener);

        if(shouldShow())
        {
            super.draw(x,y);
        }
        return false;
    }
}
