/*
 * Base game object and the world state its instances share. Each object has a position in 1/256
 * pixels, an animation and a type, and update dispatches on type: following the hero, flying
 * shots, ammo pickups, arcing throws, fire, proximity markers and script triggers. Objects live in
 * GameCanvas.objects. Slots below fixedObjectCount hold scene-record objects, read by setup and
 * written back by storeState, while spawn fills the later slots. runScript steps through script
 * bytes and can pause inside an op, resuming on the next call.
 */
import java.util.Random;

public class GameObject {
    public static Hero hero;
    public static GameObject companion;
    public static GameObject boss;
    public static GameObject swapObject;
    public static GameObject lastCheck;
    public static int score;
    public static int levelStartScore;
    public static int missionBonus;
    public static int lastKillFrame;
    public static int timeMark;
    /**
     * Kills in quick succession; Enemy restarts it after 150 quiet frames and caps it at 16.
     */
    public static int killChain;
    public static int shownChain;
    /**
     * Slot of the object drawPointer points at; -1 until a track op sets it.
     */
    public static int trackedIndex;
    /**
     * Camera top-left in 1/256 pixels; the view is 128×120 pixels (32768 × 30720 units).
     */
    public static int cameraX;
    public static int cameraY;
    public static int viewRight;
    public static int viewBottom;
    public static byte weapon;
    public static int ammoA;
    public static int ammoB;
    public static int savedAmmoA;
    public static int savedAmmoB;
    /**
     * Refills left for the boss; the boss op sets it to 3 and Enemy spends one each time the boss
     * reaches zero hp.
     */
    public static int charges;
    public static int savedLives;
    public static int scriptState;
    public static boolean stepFlag;
    public static boolean resetFlag;
    /**
     * Door row in map pixels {x1, y, x2, y}, set by the door op and cleared by open; reset turns
     * it into screen coordinates in GameCanvas.doorRect.
     */
    static int[] doorMap;
    static final int[] DIR_X;
    static final int[] DIR_Y;
    static final int[] OP_SIZES;
    private static final Random random;
    public int index;
    public int type;
    public int state;
    public int posX;
    public int posY;
    public int depthOffset;
    public int hp;
    public int maxHp;
    public int lives;
    public int ammo;
    public int reloadTimer;
    public int hurtTimer;
    public int deathTimer;
    public int flashFrame;
    public int animId;
    public boolean ready;
    public boolean active;
    public boolean persistent;
    public boolean scripted;
    public boolean offscreen;
    public boolean deferred;
    public boolean arrived;
    public boolean skipRequested;
    public byte[] scriptData;
    public GameObject attached;
    public GameObject weaponEffect;
    Sprite sprite;
    int animFrame;
    int animMode;
    int animTick;
    int dir;
    int velX;
    int velY;
    int timer;
    int damage;
    int scriptPos;
    String speech;
    
    static {
        GameObject.trackedIndex = -1;
        // Indexed by dir: 0 down (+y), 1 up, 2 left, 3 right, the same order facing returns.
        DIR_X = new int[] { 0, 0, -1, 1 };
        DIR_Y = new int[] { 1, -1, 0, 0 };
        // Bytes each opcode occupies in a script, opcode included, matching DataGen's encoding;
        // e.g. move is opcode, target and two u16 coordinates, 6 bytes.
        OP_SIZES = new int[] { 1, 4, 3, 6, 3, 2, 3, 5, 5, 3, 2, 2, 2 };
        random = new Random();
    }
    
    public GameObject() {
        this.index = -1;
        this.ready = true;
        this.active = true;
    }
    
    public GameObject(final int sprite, final int anim) {
        this();
        this.sprite = GameCanvas.sprites[sprite];
        this.animId = anim;
    }
    
    public static final int randomRange(final int lo, final int hi) {
        // Shifting out the sign keeps the value non-negative, so the result lies in lo..hi-1; hi
        // must exceed lo.
        return lo + (GameObject.random.nextInt() >>> 1) % (hi - lo);
    }
    
    public static final int clamp(final int v, final int lo, final int hi) {
        return (v < lo) ? lo : ((v > hi) ? hi : v);
    }
    
    public static final void reset(final boolean now) {
        // Puts the hero 64 pixels from the left and 60 from the top, clamped so the view stays on
        // the map.
        final int x = clamp(GameObject.hero.posX - 16384, 0, GameCanvas.mapFixedW - 32768);
        final int y = clamp(GameObject.hero.posY - 15360, 0, GameCanvas.mapFixedH - 30720);
        if (now) {
            GameObject.cameraX = x;
            GameObject.cameraY = y;
            GameObject.timeMark = GameCanvas.frameCounter;
            GameCanvas.cameraDirty = true;
        }
        else {
            // Without now, the camera eases toward that spot by at most 3 pixels (768 units) per
            // axis a call.
            GameObject.cameraX += clamp(x - GameObject.cameraX, -768, 768);
            GameObject.cameraY += clamp(y - GameObject.cameraY, -768, 768);
        }
        GameObject.viewRight = GameObject.cameraX + 32768;
        GameObject.viewBottom = GameObject.cameraY + 30720;
        if (GameObject.doorMap != null && GameCanvas.doorRect != null) {
            for (int i = 0; i < 4; i += 2) {
                // Door corners in screen coordinates, with 16 added to y as in every object draw.
                GameCanvas.doorRect[i] = GameObject.doorMap[i] - (GameObject.cameraX >> 8);
                GameCanvas.doorRect[i + 1] = GameObject.doorMap[i + 1] - (GameObject.cameraY >> 8) + 16;
            }
        }
    }
    
    public static final int rating() {
        // Half the kills plus the hero's lives, clamped to 0-4; the win op turns it into a bonus
        // of 500 to 1500.
        return clamp(Enemy.enemyKills / 2 + GameObject.hero.lives, 0, 4);
    }
    
    public static final void drawPointer() {
        final GameObject target = GameCanvas.objects[GameObject.trackedIndex];
        // Keeps the pointer 4 pixels inside the view and mirrors it on the left half.
        final int x = clamp(target.posX - GameObject.cameraX >> 8, 4, 124);
        final int y = clamp(target.posY - GameObject.cameraY >> 8, 4, 116) + 16;
        GameCanvas.sprites[33].draw(2, x, y, x < 64, false);
    }
    
    public static final void clearEffects() {
        // Releases every slot from fixedObjectCount up, the range spawn hands out.
        for (int i = GameCanvas.fixedObjectCount; i < GameCanvas.objects.length; ++i) {
            if (GameCanvas.objects[i] != null) {
                GameCanvas.objects[i].release();
            }
        }
        GameCanvas.effectActive = false;
    }
    
    /**
     * Takes the first free slot at or above fixedObjectCount and returns null when all are taken,
     * so callers must check.
     */
    public static final GameObject spawn(final int type, final int sprite, final int x, final int y) {
        for (int i = GameCanvas.fixedObjectCount; i < GameCanvas.objects.length; ++i) {
            if (GameCanvas.objects[i] == null) {
                final GameObject obj = new GameObject(sprite, 0);
                obj.index = i;
                obj.type = type;
                obj.posX = x;
                obj.posY = y;
                obj.setAnim(0, 2);
                GameCanvas.objects[i] = obj;
                return obj;
            }
        }
        return null;
    }
    
    public void setup(final int index) {
        // Reads the 17-byte scene record DataGen writes: byte 1 type, 5-8 position in pixels,
        // flags bit 0x4 persistent, 15 state, the low two choose bits the facing, 13 the sprite
        // (negative keeps the current one), 16 the chunk holding its script.
        final byte[] data = GameCanvas.sceneData;
        final int offset = GameCanvas.objectOffsets[index];
        this.type = data[offset + 1];
        this.posX = GameCanvas.readU16(data, offset + 5) << 8;
        this.posY = GameCanvas.readU16(data, offset + 7) << 8;
        this.persistent = ((data[offset + 3] & 0x4) != 0x0);
        this.state = data[offset + 15];
        this.dir = data[offset + 4] & 0x3;
        if (data[offset + 13] >= 0) {
            this.sprite = GameCanvas.sprites[data[offset + 13]];
        }
        // Types 10 and 14 and any object with choose bit 0x10 get script data; type 14 starts with
        // scripted false.
        if (this.type == 10 || this.type == 14 || (data[offset + 4] & 0x10) != 0x0) {
            this.scriptData = GameCanvas.chunkData[data[offset + 16]];
            this.scripted = (this.type != 14);
        }
        // hp from the sub byte: sub 2 gives 30.
        this.hp = (this.maxHp = 10 * data[offset + 14] + 10);
        this.setAnim((this.type < 5) ? this.dir : 0, 2);
    }
    
    public void storeState() {
        // Only scene-record objects are written back, and only while scene data is loaded.
        if (this.index < 0 || this.index >= GameCanvas.fixedObjectCount || GameCanvas.sceneData == null) {
            return;
        }
        final int offset = GameCanvas.objectOffsets[this.index];
        GameCanvas.writeU16(GameCanvas.sceneData, offset + 5, this.posX >> 8);
        GameCanvas.writeU16(GameCanvas.sceneData, offset + 7, this.posY >> 8);
        GameCanvas.sceneData[offset + 15] = (byte)this.state;
        if (!this.active) {
            // Clears flag bit 0x8 in the record once the object has switched off.
            GameCanvas.sceneData[offset + 3] &= ~0x8;
        }
    }
    
    public void release() {
        // Frees the slot only if it still holds this object, so a stale object cannot free a slot
        // another object now uses.
        if (GameCanvas.objects != null && this.index >= 0 && GameCanvas.objects[this.index] == this) {
            GameCanvas.objects[this.index] = null;
        }
        this.active = false;
        this.attached = null;
        this.weaponEffect = null;
    }
    
    /**
     * Mode 1 plays once and sets ready on the last frame; any other mode loops. ready stays false
     * until then.
     */
    public final void setAnim(final int anim, final int mode) {
        this.animId = anim;
        this.animMode = mode;
        this.animFrame = 0;
        this.animTick = 0;
        this.ready = false;
    }
    
    public final void animate() {
        if (this.sprite == null || this.ready) {
            return;
        }
        // One frame every two calls.
        if (++this.animTick >= 2) {
            this.animTick = 0;
            if (++this.animFrame >= this.sprite.anims[this.animId].length) {
                if (this.animMode == 1) {
                    --this.animFrame;
                    this.ready = true;
                }
                else {
                    this.animFrame = 0;
                }
            }
        }
    }
    
    public void draw(final int camX, final int camY) {
        // Hidden whenever bit 1 of hurtTimer is set.
        if (this.sprite != null && (this.hurtTimer & 0x2) == 0x0) {
            final int x = this.posX - camX >> 8;
            final int y = (this.posY - camY >> 8) + 16;
            this.sprite.drawClipped(this.sprite.anims[this.animId][this.animFrame], x, y, false, false, 16, 136);
            if (this.weaponEffect != null && !this.weaponEffect.ready) {
                // The effect sits 8 pixels (2048 units) ahead in the facing direction and 8 pixels
                // up.
                this.weaponEffect.posX = this.posX + (GameObject.DIR_X[this.dir] << 11);
                this.weaponEffect.posY = this.posY + (GameObject.DIR_Y[this.dir] << 11) - 2048;
                this.weaponEffect.draw(camX, camY);
            }
            if (this.speech != null) {
                GameCanvas.setClipRect(GameCanvas.graphics, 0, 16, 128, 120);
                GameCanvas.fonts[0].setStyle(1);
                // Speech goes in an 80-pixel-wide area centred on the object, 30 pixels above it.
                GameCanvas.drawText(this.speech, x - 40, y - 30, 80, 512);
            }
        }
        this.animate();
        // A type 12 object explodes once the one-shot animation that hurt started has finished:
        // radius 32 pixels, 40 damage.
        if (this.type == 12 && this.state == 1 && this.ready) {
            this.state = 2;
            this.active = false;
            blast(this.posX, this.posY, 8192, 40);
        }
    }
    
    public final void moveBy(final int dx, final int dy, final boolean lenient) {
        final int x = this.posX + dx >> 8;
        final int y = this.posY + dy >> 8;
        // Probes the new spot 3 pixels left, 3 pixels right and 2 pixels up; if any probe is
        // blocked, the whole move is dropped.
        if (GameCanvas.isWalkable(x - 3, y, lenient) && GameCanvas.isWalkable(x + 3, y, lenient) && GameCanvas.isWalkable(x, y - 2, lenient)) {
            this.posX += dx;
            this.posY += dy;
        }
    }
    
    public final boolean moveToward(final int x, final int y, final int speed, final boolean free) {
        final int dx = clamp(x - this.posX, -speed, speed);
        final int dy = clamp(y - this.posY, -speed, speed);
        if (dx != 0 || dy != 0) {
            this.dir = facing(dx, dy);
            if (free) {
                this.posX += dx;
                this.posY += dy;
            }
            else {
                // Moving x and y separately lets the object slide along a wall that blocks only
                // one axis.
                this.moveBy(dx, 0, false);
                this.moveBy(0, dy, false);
            }
        }
        // True only when there was nothing left to move, so the call that lands on the target
        // still returns false and the next one returns true.
        return dx == 0 && dy == 0;
    }
    
    static final int facing(final int dx, final int dy) {
        // The larger axis wins and ties go vertical; e.g. (5, -5) faces up (1).
        return (abs(dx) > abs(dy)) ? ((dx < 0) ? 2 : 3) : ((dy < 0) ? 1 : 0);
    }
    
    static final int abs(final int v) {
        return (v < 0) ? -v : v;
    }
    
    public final GameObject findObstacle(final int l, final int t, final int r, final int b) {
        for (int i = 0; i < GameCanvas.objects.length; ++i) {
            final GameObject obj = GameCanvas.objects[i];
            // First object of types 2-4 that is not dying and lies inside the box l..r, t..b
            // around this object.
            if (obj != null && obj != this && obj.type >= 2 && obj.type <= 4 && obj.state != 2 && obj.posX >= this.posX + l && obj.posX <= this.posX + r && obj.posY >= this.posY + t && obj.posY <= this.posY + b) {
                return obj;
            }
        }
        return null;
    }
    
    public final void shoot(final int dx, final int dy, final int power) {
        // The shot starts six velocity steps ahead and 8 pixels up and lives 40 updates. attached
        // keeps its shooter, which decides what it can hit.
        final GameObject shot = spawn(5, 6, this.posX + dx * 6, this.posY - 2048 + dy * 6);
        if (shot != null) {
            shot.velX = dx;
            shot.velY = dy;
            shot.damage = power;
            shot.attached = this;
            shot.timer = 40;
            shot.setAnim((this == GameObject.hero) ? 0 : 1, 2);
        }
    }
    
    public void hurt(final int amount) {
        // Type 12 ignores damage: the first hit starts its one-shot animation, and draw explodes
        // it when that ends.
        if (this.type == 12) {
            if (this.state == 0) {
                this.state = 1;
                this.setAnim(1, 1);
            }
            return;
        }
        if (this.state == 2 || this.hp <= 0) {
            return;
        }
        this.hp -= amount;
        // hp can drop below zero; Enemy.update reacts at zero or less.
        this.hurtTimer = 8;
    }
    
    public static final void blast(final int x, final int y, final int radius, final int power) {
        final GameObject fire = spawn(11, 12, x, y);
        if (fire != null) {
            fire.setAnim(0, 1);
        }
        for (int i = 0; i < GameCanvas.objects.length; ++i) {
            final GameObject obj = GameCanvas.objects[i];
            // Square test, with both axis distances below radius. A type 12 object caught here
            // starts its own fuse, so blasts can chain.
            if (obj != null && obj.active && (obj.type <= 4 || obj.type == 12) && abs(obj.posX - x) < radius && abs(obj.posY - y) < radius) {
                obj.hurt(power);
            }
        }
    }
    
    public void update() {
        switch (this.type) {
            case 0: {
                // Walks toward a spot 8 pixels below the hero while more than 24 pixels away
                // (Manhattan).
                if (abs(GameObject.hero.posX - this.posX) + abs(GameObject.hero.posY - this.posY) > 6144) {
                    this.moveToward(GameObject.hero.posX, GameObject.hero.posY + 2048, 256, false);
                    this.setWalk(true);
                }
                else {
                    this.setWalk(false);
                }
                break;
            }
            case 5: {
                this.posX += this.velX;
                this.posY += this.velY;
                // Ends when its updates run out or the point 8 pixels below it is not walkable.
                if (--this.timer < 0 || !GameCanvas.isWalkable(this.posX >> 8, this.posY + 2048 >> 8, true)) {
                    this.active = false;
                    break;
                }
                for (int i = 0; i < GameCanvas.objects.length; ++i) {
                    final GameObject obj = GameCanvas.objects[i];
                    // A shot from type 1 hits types 2-4; a shot from any other shooter hits type
                    // 1; type 12 is hit by all. The target must be within 6 pixels sideways and
                    // between 16 pixels below and 4 pixels above the shot. One hit ends the shot.
                    if (obj != null && obj != this.attached && obj.active && (obj.type == 12 || ((obj.type == 1) != (this.attached.type == 1) && obj.type >= 1 && obj.type <= 4)) && abs(obj.posX - this.posX) < 1536 && this.posY - obj.posY < 1024 && obj.posY - this.posY < 4096) {
                        obj.hurt(this.damage);
                        this.active = false;
                        break;
                    }
                }
                break;
            }
            case 6: {
                if (abs(GameObject.hero.posX - this.posX) < 2048 && abs(GameObject.hero.posY - this.posY) < 2048) {
                    // Collected within 8 pixels; state 1 restores ammoA from its saved value, any
                    // other state ammoB.
                    if (this.state == 1) {
                        GameObject.ammoA = GameObject.savedAmmoA;
                    }
                    else {
                        GameObject.ammoB = GameObject.savedAmmoB;
                    }
                    GameCanvas.queueMessage(0, GameCanvas.strings[2], 0);
                    this.active = false;
                }
                break;
            }
            case 9: {
                // Arcing throw: ground is where the object would be without its height, found by
                // adding the old height back. The height is timer × (24 − timer) × 24: zero at 0
                // and 24, and 3456 units (13.5 pixels) at 12.
                final int ground = this.posY + this.depthOffset + this.velY;
                this.posX += this.velX;
                --this.timer;
                this.depthOffset = this.timer * (24 - this.timer) * 24;
                this.posY = ground - this.depthOffset;
                if (this.timer <= 0) {
                    // Explodes at ground level, radius 24 pixels, 30 damage.
                    blast(this.posX, ground, 6144, 30);
                    this.active = false;
                }
                break;
            }
            case 11: {
                if (this.ready) {
                    this.active = false;
                }
                break;
            }
            case 13: {
                if (abs(GameObject.hero.posX - this.posX) < 3072 && abs(GameObject.hero.posY - this.posY) < 3072) {
                    this.arrived = true;
                }
                break;
            }
            case 14: {
                // Claims focus only when no object holds it and the player can move, then freezes
                // the hero and rewinds the script.
                if (this.active && GameCanvas.focusObject == null && GameCanvas.canMove && abs(GameObject.hero.posX - this.posX) < 4096 && abs(GameObject.hero.posY - this.posY) < 4096) {
                    GameCanvas.focusObject = this;
                    GameCanvas.canMove = false;
                    this.animId = 1;
                    this.scriptPos = 0;
                    GameObject.hero.setWalk(false);
                }
                break;
            }
        }
    }
    
    final void setWalk(final boolean walking) {
        final int anim = (walking ? 4 : 0) + this.dir;
        // Leaves animations 8-11, which Enemy plays when firing, until they finish, and never
        // changes a dying object's animation.
        if (this.animId != anim && this.state != 2 && (this.ready || this.animId < 8 || this.animId >= 12)) {
            this.setAnim(anim, 2);
        }
    }
    
    public void runScript() {
        final byte[] s = this.scriptData;
        // Ops start after the 5-byte script header. An op that must wait returns without moving
        // scriptPos, so it runs again on the next call.
        while (this.scriptPos + 5 < s.length) {
            final int p = this.scriptPos + 5;
            // A negative target byte means the script's own object; otherwise
            // GameCanvas.spawnObject supplies the numbered object.
            final GameObject target = (s[p + 1] < 0) ? this : GameCanvas.spawnObject(s[p + 1]);
            switch (s[p]) {
                case 1: {
                    GameCanvas.queueMessage(0, GameCanvas.strings[s[p + 2]], s[p + 3]);
                    break;
                }
                case 2: {
                    target.speech = (s[p + 2] < 0) ? null : GameCanvas.strings[s[p + 2]];
                    break;
                }
                case 3: {
                    if (this.skipRequested) {
                        // A skip places the target on the destination, so moveToward finds nothing
                        // to move and the op ends at once.
                        target.posX = GameCanvas.readU16(s, p + 2) << 8;
                        target.posY = GameCanvas.readU16(s, p + 4) << 8;
                    }
                    // 1 pixel a call per axis, ignoring walls.
                    if (!target.moveToward(GameCanvas.readU16(s, p + 2) << 8, GameCanvas.readU16(s, p + 4) << 8, 256, true)) {
                        target.setWalk(true);
                        return;
                    }
                    target.setWalk(false);
                    break;
                }
                case 4: {
                    // timer counts calls until it reaches the op's value, then resets for the next
                    // wait; a skip ends the wait at once.
                    if (++this.timer < s[p + 2] && !this.skipRequested) {
                        return;
                    }
                    this.timer = 0;
                    break;
                }
                case 5: {
                    GameObject.trackedIndex = s[p + 1];
                    target.persistent = true;
                    break;
                }
                case 6: {
                    // Waits until the target has arrived (type 13 sets this when the hero comes
                    // within 12 pixels, Enemy when it dies) or the kill count reaches the given
                    // number.
                    if (!target.arrived && Enemy.enemyKills < s[p + 2]) {
                        return;
                    }
                    break;
                }
                case 7: {
                    // Cell coordinates × 8 give map pixels; the door spans one row from the first
                    // column to the last.
                    GameObject.doorMap = new int[] { s[p + 2] << 3, s[p + 3] << 3, s[p + 4] << 3, s[p + 3] << 3 };
                    GameCanvas.doorRect = new int[4];
                    // Sets the door cells to kind 3; open sets them back to 0.
                    this.setCells(s[p + 2], s[p + 3], s[p + 4], 3);
                    break;
                }
                case 8: {
                    this.setCells(s[p + 2], s[p + 3], s[p + 4], 0);
                    GameCanvas.doorRect = null;
                    GameObject.doorMap = null;
                    break;
                }
                case 9: {
                    GameCanvas.effectActive = (s[p + 2] != 0);
                    break;
                }
                case 10: {
                    GameObject.boss = target;
                    target.persistent = true;
                    // 100 hp plus 3 charges, each of which Enemy spends on a full refill, so the
                    // boss has four bars of 100.
                    target.hp = (target.maxHp = 100);
                    GameObject.charges = 3;
                    GameCanvas.redrawFlags = 3;
                    break;
                }
                case 11: {
                    // 500 plus 250 per rating point.
                    GameObject.missionBonus = 250 * GameObject.rating() + 500;
                    GameCanvas.screenState = 13;
                    break;
                }
                case 12: {
                    GameCanvas.gameOver = true;
                    break;
                }
            }
            this.scriptPos += GameObject.OP_SIZES[s[p]];
        }
        // When the script ends, this object gives back focus and movement if it held them, and
        // types 10 and 14 switch off.
        if (this == GameCanvas.focusObject) {
            GameCanvas.focusObject = null;
            GameCanvas.canMove = true;
        }
        this.scripted = false;
        if (this.type == 14 || this.type == 10) {
            this.active = false;
        }
    }
    
    private final void setCells(final int col, final int row, final int lastCol, final int kind) {
        for (int c = col; c <= lastCol; ++c) {
            // Each cell is two bytes, flags-and-kind then tile; + binds before <<, so this is (row
            // × width + c) × 2. The top three flag bits are kept and the low five replaced by
            // kind.
            final int cell = row * GameCanvas.mapCellsW + c << 1;
            GameCanvas.mapData[cell] = (byte)((GameCanvas.mapData[cell] & 0xE0) | kind);
        }
    }
}
