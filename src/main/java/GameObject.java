/**
 * A sprite of the play scene: the hero, a coin, the shop, the exit or a moving platform.
 */
public class GameObject extends MovableSprite {

    public GameObject(AnimatedSprite sprite, int typeId) {
        super(sprite, typeId);
    }

    // Told when a rider lands on this sprite; MovableSprite has already carried the rider along.
    public void onSpriteLanded(MovableSprite rider) {
    }
}
