/**
 * Polls every 200 milliseconds until Game.resumeDone turns true, then ends. When Game.state is 100
 * and the scene mode is neither 4 nor 5, a pass either sends key -7 to the game or, with a pending
 * scene action, shows an option list of five language strings. Otherwise it sets Display values
 * from Game.splashStage and takes resumeDone from Display.setMode(2).
 */
final class GameTickThread extends Thread {
    private final Game game;

    GameTickThread(Game game) {
        this.game = game;
    }

    public final void run() {
        boolean isPaused = false;
        while (true) {
            try {
                isPaused = false;
                if (Game.state == 100) {
                    boolean hasActiveMenu = false;
                    if (Game.getScene(this.game).mode == 4 || Game.getScene(this.game).mode == 5) {
                        hasActiveMenu = true;
                    }

                    if (!hasActiveMenu) {
                        if (Game.getScene(this.game).pendingAction == null) {
                            this.game.keyPressed(-7);
                        } else {
                            Game.getScene(this.game).showOptions(
                                    new String[]{Game.langStrings[269], Game.langStrings[11], Game.langStrings[6], Game.langStrings[7], Game.langStrings[2]}
                            );
                        }
                        isPaused = true;
                    }
                }

                if (!isPaused) {
                    boolean hasScreenMenu = false;
                    if (Game.state == 10) {
                        // In state 10 a scene with pending items finishes the wait at once without
                        // touching Display.
                        if (Game.getScene(this.game) != null && Game.getScene(this.game).pendingCount != 0) {
                            hasScreenMenu = true;
                        }
                    }

                    if (!hasScreenMenu) {
                        if (Game.splashStage != -1) {
                            Display.setValue(6, Game.splashStage);
                            Display.setValue(5, Game.splashStage);
                        }
                        // Resume finishes only once Display.setMode(2) reports 1.
                        Game.resumeDone = Display.setMode(2) == 1;
                    } else {
                        Game.resumeDone = true;
                    }
                }

                Thread.sleep(200L);
                // A pass that handled state 100 ends the wait once the state has become 10 during
                // the sleep.
                if (isPaused && Game.state == 10) {
                    Game.resumeDone = true;
                }

                if (Game.resumeDone) {
                    return;
                }
            } catch (Exception e) {
                // Keep polling after any failure
            }
        }
    }
}
