/**
 * Stand-in for the ad service's interstitial: no ad network is reached. Making one is an ad shown
 * and closed at once. adState reports ads on, as an unpaid build has them, so the demo time limit
 * stays in force.
 */
public final class Interstitial {
    public static int adState = 1;

    public Interstitial(int width, int height, Game game, Main midlet) {
        Game.adPending = false;
    }

    // No ad is ever left open
    public static void dismiss() {
    }
}
