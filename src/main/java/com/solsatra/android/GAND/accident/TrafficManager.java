/*
 * Spawns walkers into the current city while traffic is active. start creates a pool of ten
 * walkers marked dead (fewer under the tutorial throttle), gives each eligible building a walker
 * or a pending group through spawnForBuilding, and applies table 39 rows for the pedestrianTypes
 * ids, which may add route walkers or replace the pending group. update then grows the pending
 * group by one walker per cooldown until it has four members; each member starts at the tile
 * findSpawnPoint chose beside the group's owner. Walkers are registered with the city and tracked
 * in spawned and spawnedPedestrians. stop clears those lists, the pending group and the neighbour
 * map so that start can run again.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.actor.Team;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.actor.Walker;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;

public final class TrafficManager {
    private static TrafficManager instance = null;
    /**
     * Cycle length for both tutorial throttles: sessionCount and launchCount go back to 0 once
     * they reach it.
     */
    private static int maxSpawnCount = 5;
    /**
     * Static, so the throttle counts carry across start and stop cycles; stop resets them only
     * while the tutorial is enabled.
     */
    private static int sessionCount = 0;
    private static int launchCount = 0;
    private BoardTile spawnPoint;
    public boolean routeReady = false;
    public boolean routeBlocked = false;
    /**
     * Holds the start pool, the route walkers and the group members. Walkers created by
     * spawnForBuilding go only into spawnedPedestrians.
     */
    private ArrayList<Walker> spawned = new ArrayList<>();
    public ArrayList<Walker> spawnedPedestrians = new ArrayList<>();
    public Team pendingGroup = null;
    public ArrayList<Point2> routesLow = new ArrayList<>();
    public ArrayList<Point2> routesHigh = new ArrayList<>();
    public ArrayList<Integer> pedestrianTypes = new ArrayList<>();
    public HashMap<BoardTile, ArrayList<BoardTile>> neighborMap = new HashMap<>();
    /**
     * Counted down by update's delta. A group step runs only once the value is 0 or below, and
     * each step resets it to 1000.
     */
    private int spawnCooldown = 1000;
    public boolean active = false;
    /**
     * Set when a building unlocks boat (table 39 type 8) or plane (type 11) traffic.
     */
    public boolean seaTrafficEnabled = false;
    public boolean airTrafficEnabled = false;

    /**
     * Route walkers are placed at the given point with the given direction and are tracked only in
     * spawned.
     */
    private final void addPedestrian(Point2 point, int direction) {
        Walker walker = new Walker();
        walker.spawn(point.x, point.y, direction);
        this.spawned.add(walker);
        CityManager.getInstance().currentCity.addEntity(walker);
    }

    public static boolean isPedestrianType(int id) {
        return 5 == id || 6 == id || 8 == id || 11 == id;
    }

    /**
     * Steps the direction 0→1→2→3→0. nextDirection is its inverse, so
     * nextDirection(previousDirection(d)) == d for d in 0..3; values outside 0..3 give -1.
     */
    private static int previousDirection(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 0;
            default:
                return -1;
        }
    }

    private static int nextDirection(int dir) {
        switch (dir) {
            case 0:
                return 3;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * The walker is added to the city before it gets its random side and leaves the tile. blocked
     * is computed from the direction argument, not from the random side chosen here.
     */
    private synchronized Walker createPedestrian(BoardTile tile, int direction) {
        Walker walker = new Walker();
        if (walker.row == -1) {
            walker.row = MathUtil.randomIntInRange(0, Walker.directionCount);
        }
        walker.dead = false;
        walker.sprite = new ScaledSprite();
        walker.sprite.setSource(SpriteLoader.getSprite(6));
        SpriteLoader.getSprite(6).setCullable(false);
        walker.setDirection(walker.direction);
        walker.busy = false;
        walker.sprite.setPosition(0, 0);
        walker.sprite.setScale(GameConfig.rotateFactor);
        walker.syncFrame();
        CityManager.getInstance().currentCity.addEntity(walker);

        int sideIdx = MathUtil.randomIntInRange(0, 4);
        walker.setDirection(GameConfig.sideIndices[sideIdx]);
        walker.moveOffTile(tile);
        walker.blocked = isBlocked(tile, direction);
        return walker;
    }

    /**
     * Differs from createPedestrian only in the fixed row 4 and in busy being set to true.
     */
    private synchronized Walker createGroupPedestrian(BoardTile tile, int direction) {
        Walker walker = new Walker();
        walker.row = 4;
        walker.dead = false;
        walker.sprite = new ScaledSprite();
        walker.sprite.setSource(SpriteLoader.getSprite(6));
        SpriteLoader.getSprite(6).setCullable(false);
        walker.setDirection(walker.direction);
        walker.busy = true;
        walker.sprite.setPosition(0, 0);
        walker.sprite.setScale(GameConfig.rotateFactor);
        walker.syncFrame();
        CityManager.getInstance().currentCity.addEntity(walker);

        int sideIdx = MathUtil.randomIntInRange(0, 4);
        walker.setDirection(GameConfig.sideIndices[sideIdx]);
        walker.moveOffTile(tile);
        walker.blocked = isBlocked(tile, direction);
        return walker;
    }

    // Walks along the unit's edges and returns the first matchable tile next to them.
    private static BoardTile findSpawnPoint(Unit unit) {
        // Table 0 columns 1 and 2 give the lengths walked along the sides: even side indices use
        // column 1's value and odd ones column 2's.
        TileMap tileMap = CityManager.getInstance().currentCity.tileMap;
        int row = OdsTables.getIntValue(0, 1, unit.entityId);
        int col = OdsTables.getIntValue(0, 2, unit.entityId);
        // snapToTile leaves its result in GameWorld.tileX and GameWorld.tileY, which the next line
        // reads.
        GameWorld.snapToTile(unit.getX(), unit.getY());
        BoardTile startTile = tileMap.getTile(GameWorld.tileX, GameWorld.tileY);

        // startTile carries over from one side to the next and moves steps - 1 tiles per side, so
        // the walk traces the outline. Example: with values 2 and 3, side 0 checks 2 positions and
        // side 1 checks 3, each against every side neighbour. A null start tile yields null.
        for (int i = 0; i < GameConfig.sideIndices.length; i++) {
            int dir = GameConfig.sideIndices[i];
            int steps = i % 2 == 0 ? row : col;

            for (int s = 0; s < steps; s++) {
                if (startTile != null) {
                    for (int d = 0; d < GameConfig.sideIndices.length; d++) {
                        BoardTile candidate = tileMap.getDirectionalTile(startTile, GameConfig.sideIndices[d]);
                        if (candidate != null && candidate.isMatchable()) {
                            return candidate;
                        }
                    }
                    if (s < steps - 1) {
                        startTile = tileMap.getNeighbour(startTile, dir);
                    }
                }
            }
        }
        return null;
    }

    public static TrafficManager getInstance() {
        if (instance == null) {
            instance = new TrafficManager();
        }
        return instance;
    }

    /**
     * Returns null for a tile that has no entry; stop empties the map.
     */
    public final ArrayList<BoardTile> getNeighbors(BoardTile tile) {
        return neighborMap.get(tile);
    }

    /**
     * Does nothing while inactive. With delta 16 and the cooldown at 1000, calls 1 to 63 only
     * count down (the 63rd leaves -8), and the 64th performs a group step.
     */
    public final void update(int delta) {
        if (this.active) {
            if (this.spawnCooldown > 0) {
                this.spawnCooldown -= delta;
                return;
            }
            // Only the pending group is handled here; spawnForBuilding creates single walkers
            // directly.
            if (this.pendingGroup != null) {
                int memberCount = this.pendingGroup.members.size();
                // The first member fixes the group's tile and its index, which is the random side
                // the new walker was turned to; later members reuse both.
                if (memberCount == 0) {
                    if (!this.pendingGroup.owner.isDead()) {
                        this.spawnPoint = findSpawnPoint(this.pendingGroup.owner);
                        if (this.spawnPoint != null) {
                            Walker walker = createGroupPedestrian(this.spawnPoint, BoardTile.getGlobalMode());
                            walker.currentTile = this.spawnPoint;
                            walker.owner = this.pendingGroup.owner;
                            this.pendingGroup.owner.addWalker(walker);
                            this.pendingGroup.tile = this.spawnPoint;
                            this.pendingGroup.index = walker.direction;
                            this.pendingGroup.members.add(walker);
                            walker.team = this.pendingGroup;
                            this.spawned.add(walker);
                            this.spawnedPedestrians.add(walker);
                        }
                    }
                } else if (memberCount < 4) {
                    Walker walker = createGroupPedestrian(this.pendingGroup.tile, this.pendingGroup.index);
                    walker.currentTile = this.pendingGroup.tile;
                    walker.owner = this.pendingGroup.owner;
                    walker.busy = true;
                    walker.team = this.pendingGroup;
                    this.pendingGroup.owner.addWalker(walker);
                    this.pendingGroup.members.add(walker);
                    this.spawned.add(walker);
                    this.spawnedPedestrians.add(walker);
                }
                // Reset even when nothing was spawned, for example when the owner is dead or no
                // spawn point was found.
                this.spawnCooldown = 1000;
            }
        }
    }

    /**
     * When tile.coords[0] is not 0, it checks the tiles on both sides of tile, then of the tile
     * ahead, then of the tile after that. It stops at the first row where a side is not enabled,
     * or at the third row, and returns whether that row's previousDirection side is disabled. When
     * coords[0] is 0, it returns whether the nextDirection neighbour is enabled.
     */
    public final boolean isBlocked(BoardTile tile, int direction) {
        TileMap tileMap = CityManager.getInstance().currentCity.tileMap;
        boolean blocked = false;
        if (tile.coords[0] != 0) {
            BoardTile leftTile = tileMap.getDirectionalTile(tile, previousDirection(direction));
            BoardTile rightTile = tileMap.getDirectionalTile(tile, nextDirection(direction));
            if (leftTile.isEnabled() && rightTile.isEnabled()) {
                BoardTile forwardTile = tileMap.getDirectionalTile(tile, direction);
                leftTile = tileMap.getDirectionalTile(forwardTile, previousDirection(direction));
                rightTile = tileMap.getDirectionalTile(forwardTile, nextDirection(direction));
                if (leftTile.isEnabled() && rightTile.isEnabled()) {
                    BoardTile farTile = tileMap.getDirectionalTile(forwardTile, direction);
                    leftTile = tileMap.getDirectionalTile(farTile, previousDirection(direction));
                    rightTile = tileMap.getDirectionalTile(farTile, nextDirection(direction));
                }
            }
            blocked = !leftTile.isEnabled();
        } else {
            BoardTile targetTile = tileMap.getDirectionalTile(tile, nextDirection(direction));
            blocked = targetTile.isEnabled();
        }
        return blocked;
    }

    /**
     * Overwrites the shared spawnPoint field even when it returns false. Returns true both when a
     * walker was created and when a group was only queued.
     */
    public final boolean spawnForBuilding(Unit city) {
        if (city.isDead()) {
            return false;
        }
        this.spawnPoint = findSpawnPoint(city);
        if (this.spawnPoint == null) {
            return false;
        }
        if (OdsTables.getIntValue(0, 89, city.entityId) == -1) {
            // Tutorial throttle: spawns pass while sessionCount ≤ walkerLimit, and the count
            // resets once it reaches maxSpawnCount. With walkerLimit 2, calls 1–2 spawn and
            // calls 3–5 are refused, giving two walkers out of every five.
            if (GameConfig.tutorialEnabled) {
                sessionCount++;
                if (sessionCount > DeviceProfile.walkerLimit) {
                    if (sessionCount >= maxSpawnCount) {
                        sessionCount = 0;
                    }
                    return false;
                }
            }

            Walker walker = createPedestrian(this.spawnPoint, BoardTile.getGlobalMode());
            walker.currentTile = this.spawnPoint;
            walker.owner = city;
            city.addWalker(walker);
            this.spawnedPedestrians.add(walker);
        } else {
            this.pendingGroup = new Team();
            this.pendingGroup.owner = city;
        }
        return true;
    }

    /**
     * Clears the city's whole sprites list, not only walkers. routesLow, routesHigh and
     * pedestrianTypes are kept for the next start.
     */
    public final void stop() {
        if (this.active) {
            this.active = false;
            GeomUtil.logMessage("PEDESTRIAN FALSE");
            CityManager.getInstance().currentCity.sprites.clear();
            this.spawnedPedestrians.clear();
            this.spawned.clear();
            this.pendingGroup = null;
            this.neighborMap.clear();

            if (GameConfig.tutorialEnabled) {
                sessionCount = 0;
                launchCount = 0;
            }
        }
    }

    public final void start() {
        if (!this.active) {
            this.active = true;
            GeomUtil.logMessage("PEDESTRIAN TRUE");

            // Each pool walker is created dead, facing direction 0, with prevFrame set to the loop
            // index. Under the tutorial throttle with walkerLimit 2 and launchCount starting at 0,
            // the count runs 1, 2 (create), 3, 4, 5 (skip, reset), then repeats, so only the
            // walkers with prevFrame 2, 3, 7 and 8 are made.
            for (int i = 2; i < 12; i++) {
                if (GameConfig.tutorialEnabled && ++launchCount > DeviceProfile.walkerLimit) {
                    if (launchCount >= maxSpawnCount) {
                        launchCount = 0;
                    }
                } else {
                    Walker walker = new Walker();
                    if (walker.row == -1) {
                        walker.row = MathUtil.randomIntInRange(0, Walker.directionCount);
                    }
                    walker.dead = true;
                    walker.sprite = new ScaledSprite();
                    walker.sprite.setSource(SpriteLoader.getSprite(6));
                    SpriteLoader.getSprite(6).setCullable(false);
                    walker.setDirection(0);
                    walker.sprite.setScale(GameConfig.rotateFactor);
                    walker.syncFrame();
                    walker.prevFrame = i;
                    CityManager.getInstance().currentCity.addEntity(walker);
                    this.spawned.add(walker);
                }
            }

            ArrayList<GameEntity> buildings = CityManager.getInstance().currentCity.buildings;
            for (int i = 0; i < buildings.size(); i++) {
                Unit entity = (Unit) buildings.get(i);
                // Every entry of buildings is cast to Unit. Only buildings whose computeMask(26)
                // is 0 get spawnForBuilding.
                if (entity.computeMask(26) == 0 && entity.computeMask(26) != 6 && entity.computeMask(26) != 9) {
                    spawnForBuilding(entity);
                }
            }

            // Acts only outside the home city. For each of the 30 rows of table 39 whose column 3
            // equals the type id, column 0 decides: 5 queues a group owned by findBuildingById's
            // result when it is not null (replacing any group queued above), and 6 spawns all
            // route walkers once for that row.
            for (Integer pedestrianType : this.pedestrianTypes) {
                int eligibleUnitId = pedestrianType.intValue();

                for (int row = 0; row < 30; row++) {
                    CityManager cityManager = CityManager.getInstance();
                    boolean isOwnCity = cityManager.homeCity == cityManager.currentCity;
                    if (!isOwnCity && OdsTables.getIntValue(39, 3, row) == eligibleUnitId) {
                        switch (OdsTables.getIntValue(39, 0, row)) {
                            case 5:
                                Unit entity = CityManager.getInstance().currentCity.findBuildingById(eligibleUnitId);
                                if (entity != null) {
                                    this.pendingGroup = new Team();
                                    this.pendingGroup.owner = entity;
                                }
                                break;
                            case 6:
                                spawnRoutes();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call adds one walker per stored point, so repeated calls add more walkers on the same
     * routes. High routes get directions from randomInt(80, 91) and low routes from randomInt(73,
     * 79).
     */
    public final void spawnRoutes() {
        int highCount = this.routesHigh.size();
        for (int i = 0; i < highCount; i++) {
            addPedestrian(this.routesHigh.get(i), GeomUtil.randomInt(80, 91));
        }
        int lowCount = this.routesLow.size();
        for (int i = 0; i < lowCount; i++) {
            addPedestrian(this.routesLow.get(i), GeomUtil.randomInt(73, 79));
        }
    }
}
