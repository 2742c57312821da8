final class GameTickThread extends Thread {
    private final MainCanvas game;

    GameTickThread(MainCanvas game) {
        this.game = game;
    }

    /**
     * Polls every 200 ms until resumeDone is set; exceptions, including interrupts during sleep,
     * are swallowed and polling goes on.
     */
    public final void run() {
        boolean isPaused = false;
        while (true) {
            try {
                isPaused = false;
                if (MainCanvas.state == 100) {
                    boolean hasActiveMenu = false;
                    // Modes 4 and 5 count as a menu already open, so no pause action is sent.
                    if (MainCanvas.getMenu(this.game).mode == 4 || MainCanvas.getMenu(this.game).mode == 5) {
                        hasActiveMenu = true;
                    }

                    if (!hasActiveMenu) {
                        if (MainCanvas.getMenu(this.game).pendingAction == null) {
                            // Key -7 goes through the normal key handling when no action is
                            // pending.
                            this.game.keyPressed(-7);
                        } else {
                            MainCanvas.getMenu(this.game).showOptions(
                                    new String[]{MainCanvas.texts[269], MainCanvas.texts[11], MainCanvas.texts[6], MainCanvas.texts[7], MainCanvas.texts[2]}
                            );
                        }
                        isPaused = true;
                    }
                }

                if (!isPaused) {
                    boolean hasScreenMenu = false;
                    if (MainCanvas.state == 10) {
                        if (MainCanvas.getMenu(this.game) != null && MainCanvas.scene.pendingCount != 0) {
                            hasScreenMenu = true;
                        }
                    }

                    if (!hasScreenMenu) {
                        if (MainCanvas.resumeId != -1) {
                            Device.control(6, MainCanvas.resumeId);
                            Device.control(5, MainCanvas.resumeId);
                        }
                        // Resume finishes only once Device status 2 reports 1.
                        MainCanvas.resumeDone = Device.status(2) == 1;
                    } else {
                        MainCanvas.resumeDone = true;
                    }
                }

                Thread.sleep(200L);
                // A pause raised during state 10 ends the thread after one wait.
                if (isPaused && MainCanvas.state == 10) {
                    MainCanvas.resumeDone = true;
                }

                if (MainCanvas.resumeDone) {
                    return;
                }
            } catch (Exception e) {
                // Keep polling after any failure
            }
        }
    }
}
