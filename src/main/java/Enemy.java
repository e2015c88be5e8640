/**
 * Enemy behaviour on top of GameObject, with positions in 1/256 pixels. An idle enemy (state 0)
 * wakes when the hero comes within 80 by 64 pixels (20480 by 16384 units), then chases or faces
 * the hero and fires on a reload timer. At zero hp it spends a boss charge to refill, or else dies
 * (state 2), counting the kill and adding a chain bonus to the score. It switches off 20 updates
 * after its death animation ends.
 */
public final class Enemy extends GameObject {
    public static int enemyKills;
    
    public final void setup(final int index) {
        super.setup(index);
        this.reloadTimer = 20;
    }
    
    public final void update() {
        if (this.state == 2) {
            if (this.ready && ++this.deathTimer > 20) {
                this.active = false;
            }
            return;
        }
        if (this.hp <= 0) {
            if (this == GameObject.boss && GameObject.charges > 0) {
                --GameObject.charges;
                this.hp = this.maxHp;
                return;
            }
            this.die();
            return;
        }
        final GameObject hero = GameObject.hero;
        final int dx = hero.posX - this.posX;
        final int dy = hero.posY - this.posY;
        if (this.state == 0) {
            if (GameObject.abs(dx) >= 20480 || GameObject.abs(dy) >= 16384 || hero.state == 2) {
                return;
            }
            this.state = 1;
        }
        // Beyond 48 pixels of Manhattan distance (12288 units) it walks 1 pixel an update, or 1.5
        // for type 3; nearer, it only turns to face the hero.
        final boolean far = GameObject.abs(dx) + GameObject.abs(dy) > 12288;
        if (far) {
            this.moveToward(hero.posX, hero.posY, (this.type == 3) ? 384 : 256, false);
        }
        else {
            this.dir = GameObject.facing(dx, dy);
        }
        this.setWalk(far);
        if (--this.reloadTimer <= 0 && hero.state != 2 && GameCanvas.canMove) {
            this.reloadTimer = (this.type == 4) ? 14 : 30;
            // An axis counts when its distance is more than half the other's, giving eight
            // directions; dx 100, dy 30 fires straight along x.
            final int sx = (GameObject.abs(dx) * 2 > GameObject.abs(dy)) ? ((dx < 0) ? -1 : 1) : 0;
            final int sy = (GameObject.abs(dy) * 2 > GameObject.abs(dx)) ? ((dy < 0) ? -1 : 1) : 0;
            this.shoot(sx * 640, sy * 640, 4);
            this.setAnim(8 + this.dir, 1);
            GameCanvas.playSound(1);
        }
    }
    
    private final void die() {
        this.state = 2;
        this.arrived = true;
        this.setAnim(13, 1);
        ++Enemy.enemyKills;
        // More than 150 frames since the previous kill restarts the chain, which caps at 16; a
        // type 3 kill at chain 2 scores 200 + 20.
        if (GameCanvas.frameCounter - GameObject.lastKillFrame > 150) {
            GameObject.killChain = 0;
        }
        GameObject.lastKillFrame = GameCanvas.frameCounter;
        if (GameObject.killChain < 16) {
            ++GameObject.killChain;
        }
        GameObject.score += 100 * (this.type - 1) + 10 * GameObject.killChain;
        GameCanvas.playSound(3);
    }
}
