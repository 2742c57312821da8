/**
 * A sprite of the play scene: the hero, a coin, a shop, the exit or a moving platform.
 */
public class GameObject extends MovableSprite {
    // A moving platform's run in pixels: it turns at either end
    public int runLeft;
    public int runRight;

    public GameObject(AnimatedSprite sprite, int typeId) {
        super(sprite, typeId);
    }

    // Told when a rider lands on this sprite; MovableSprite has already carried the rider along.
    public void onSpriteLanded(MovableSprite rider) {
    }

    public void postUpdate(int dt) {
        // A platform turns once it reaches or passes an end. Its position is not pulled back.
        int x = this.posX >> 10;
        if (this.type == 2 && (this.velX > 0 && x >= this.runRight || this.velX < 0 && x <= this.runLeft)) {
            // The target is flipped too, so it matches the new direction.
            this.velX = this.targetVelX = -this.velX;
        }
    }
}
