/**
 * Drives the player character: init sets health, lives, clips and reserve ammunition from the
 * static level, update handles death and extra lives and then turns buttons into movement, weapon
 * switching and fire, and fire spends a round of the selected weapon. Level, weapon and the ammo
 * counters are static and shared by all instances, while update and hurt act only on the instance
 * held in GameObject.hero.
 */
public final class Hero extends GameObject {
    public static byte level;
    public static final int[] levelTargets;
    public static boolean locked;
    
    static {
        levelTargets = new int[] { 2, 5, 9, 14 };
    }
    
    public static final void init() {
        final Hero hero = GameObject.hero;
        // At level 0 this gives 24 hp, 2 clips, 3 of ammoA and 10 of ammoB; at level 1 maxHp
        // becomes 28.
        hero.hp = (hero.maxHp = 24 + 4 * Hero.level);
        hero.lives = (GameObject.savedLives = 2);
        hero.ammo = (GameObject.charges = 2 + Hero.level / 2);
        hero.reloadTimer = 30;
        GameObject.savedAmmoA = 3 + Hero.level;
        GameObject.savedAmmoB = 10 + 5 * Hero.level;
    }
    
    public final void emptyWeapon() {
        GameObject.weapon = 0;
    }
    
    public final void hurt(final int amount) {
        if (this.hurtTimer == 0 && this == GameObject.hero) {
            super.hurt(amount);
            this.hurtTimer = 24;
            GameCanvas.flashTimer = 6;
            GameCanvas.playSound(2);
        }
    }
    
    public final void update() {
        if (this != GameObject.hero || this.state == 2) {
            return;
        }
        if (this.hp <= 0) {
            if (this.lives > 0) {
                --this.lives;
                this.hp = this.maxHp;
            }
            else {
                this.hp = 0;
                this.state = 2;
                this.setAnim(13, 1);
                GameCanvas.gameOver = true;
                return;
            }
        }
        if (!GameCanvas.canMove || Hero.locked) {
            return;
        }
        final int keys = GameCanvas.heldButtons;
        final int dx = (((keys & 0x2008) != 0x0) ? 1 : 0) - (((keys & 0x804) != 0x0) ? 1 : 0);
        final int dy = (((keys & 0x8002) != 0x0) ? 1 : 0) - (((keys & 0x201) != 0x0) ? 1 : 0);
        if (dx != 0 || dy != 0) {
            // Horizontal input decides the facing when both axes move; dx << 9 is ±512, two whole
            // units in the 8-bit fixed point the tests read back with >> 8.
            this.dir = (dx != 0) ? ((dx < 0) ? 2 : 3) : ((dy < 0) ? 1 : 0);
            this.moveBy(dx << 9, 0, false);
            this.moveBy(0, dy << 9, false);
        }
        if ((GameCanvas.pressedButtons & 0x20000) != 0x0) {
            // Takes the first usable one of the next two weapons; 0 always qualifies, so from
            // weapon 1 with ammoB at 0 the switch lands on 0.
            for (int k = 1; k < 3; ++k) {
                final int next = (GameObject.weapon + k) % 3;
                if (next == 0 || (next == 1 && GameObject.ammoA > 0) || (next == 2 && GameObject.ammoB > 0)) {
                    GameObject.weapon = (byte)next;
                    break;
                }
            }
        }
        if ((GameCanvas.pressedButtons & 0x1010) != 0x0) {
            this.fire();
        }
        this.setWalk(dx != 0 || dy != 0);
    }
    
    private final void fire() {
        final int vx = GameObject.DIR_X[this.dir];
        final int vy = GameObject.DIR_Y[this.dir];
        if (GameObject.weapon == 1 && GameObject.ammoA > 0) {
            --GameObject.ammoA;
            final GameObject grenade = GameObject.spawn(9, 7, this.posX, this.posY);
            if (grenade != null) {
                grenade.velX = vx * 640;
                grenade.velY = vy * 640;
                grenade.timer = 24;
            }
        }
        else if (GameObject.weapon == 2 && GameObject.ammoB > 0) {
            --GameObject.ammoB;
            this.shoot(vx * 1024, vy * 1024, 30);
        }
        else if (GameObject.weapon == 0 && this.reloadTimer > 0) {
            --this.reloadTimer;
            this.shoot(vx * 1024, vy * 1024, 10);
            if (this.reloadTimer == 0 && this.ammo > 0) {
                --this.ammo;
                this.reloadTimer = 30;
            }
        }
        else {
            return;
        }
        if (this.weaponEffect != null) {
            this.weaponEffect.setAnim(1, 1);
        }
        this.setAnim(8 + this.dir, 1);
        GameCanvas.playSound(0);
    }
}
