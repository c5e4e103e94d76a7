/**
 * Handles the prompt that offers to open the link given in the application
 * properties. It also keeps a counter in the record store and compares it to
 * a maximum given in the properties.
 */                        
public final class LinkPrompt implements Runnable {
    /** Index of the screen to show. */
    int menuState = 0;
    /**
     * Time elapsed while the prompt is kept open.
     */
    int elapsed;
    /**
     * Time limit in milliseconds, 0 when there is none.
     */
    int limit;
    /** Set while the elapsed time is counted. */
    boolean keepOpen;
    /**
     * Screen currently shown.
     */
    Object[] screen;
    /** Main set of screens used by the prompt. */
    private Object[][] screens;
    /** Counter stored in the "pc" record. */
    private int counter;
    /** Max count of event. */
    private int maxCount;
    /** Link caching for prompt instance. */
    private String endpoint;
    /**
     * False when the link property is "nolink".
     */
    private boolean linkEnabled;
    /**
     * True when the link property is set.
     */
    boolean enabled;
    /**
     * True once the prompt has finished and the application is closing.
     */
    boolean finished;

    /**
     * Reads the properties and updates the stored counter.
     */
    public LinkPrompt() {
        String imprt;

        endpoint = GameCanvas.getAppProperty2(10);
        enabled = endpoint != null;
        linkEnabled = !"nolink".equals(endpoint);
        if ((imprt = GameCanvas.getAppProperty2(11)) != null) {
            limit = Integer.parseInt(imprt) * 1000;// To milliseconds
        }
        if ((imprt = GameCanvas.getAppProperty2(12)) != null) {
            maxCount = Integer.parseInt(imprt);

            // Only get a counter value if the counter is enabled
            if (maxCount != 0) {
                byte[] countC;
                if ((countC = GameCanvas.readRecordStore("pc")) != null) {
                    counter = countC[0];
                } else {
                    countC = new byte[1];
                }
                // Increase the counter and write the data back to the storage
                counter++;
                countC[0] = (byte) counter;
                GameCanvas.writeRecordStore("pc", countC, 1);

                if (counter > maxCount) {
                    menuState = 1;
                }
            }
        }
    }

    /**
     * Handles a command.
     * 
     * @param keyCode
     *            Command code, 2 or 4 are handled.
     * @return If the command is listened to.
     */
    public final boolean handleCommand(final int keyCode) {
        // Disabled of the prompt imply an ignore of the keys
        if (!enabled) {
            return false;
        }

        if (keyCode == 2) {
            GameCanvas.markExiting();
            if (counter > maxCount) {
                menuState = 1;
            } else {
                menuState = 0;
            }
            return true;
        }
        else if (keyCode == 4) {
            keepOpen = false;
            menuState = 2;
            return true;
        }

        return false;
    }

    public final void run() {
    }

    /**
     * Updates the menu of the prompt.
     * 
     * @return 2 when the prompt is disabled, 4 when the prompt is left and 0
     *         otherwise.
     */
    public final int updateMenu(final int key) {        
        if (!enabled) {
            return 2;
        }

        if (finished) {
            return 0;
        }

        // Id of the action to be performed when the menu exits
        int menuId = 0;

        // Build all the screens of the menu the first time it is executed
        if (screens == null) {
            buildScreens();
        }

        int[] upd;
        // If it is not the screen requested it is set and reset
        if ((screen == null) || (screen != screens[menuState])) {
            screen = screens[menuState];

            GameScreen.resetMenu(screen);
        } else {
            if ((upd = GameScreen.updateMenu(screen, key)) != null) {
                if (upd[1] == 1) {
                    keepOpen = true;
                    menuId = 4;
                } else if (upd[1] == 24) {
                    GameMidlet.openUrl(endpoint);
                    finished = true;
                } else if (upd[1] == 5) {
                    keepOpen = true;
                    menuId = 4;
                } else if (upd[1] == 6) {
                    finished = true;
                }
            }

        }
        
        if (menuId != 0) {
            // Reset the state
            menuState = 0;

            GameCanvas.resetLabels();
            // Release the screens
            screen = null;
            screens = null;
        }

        if (finished) {
            try {
                GameMidlet.instance.destroyApp(false);
            } catch (final Exception e) {
            }
        }

        return menuId;
    }

    /**
     * Builds the three screens of the prompt.
     */
    public final void buildScreens() {
        String question = GameCanvas.loadString(128);
        String askNotice;
        String disclaimer;
        String lastPrompt;

        if (maxCount > 0) {
            question += "\\n" +
                    GameCanvas.substituteArgs(GameCanvas.loadString(129),
                            new String[] {"" + (maxCount - counter + 1)});
            if (counter > maxCount) {
                askNotice = GameCanvas.loadString(130);
            } else {
                askNotice = GameCanvas.loadString(131);
            }
        } else {
            askNotice = GameCanvas.loadString(131);
        }

        // The texts depend on the link option
        if (linkEnabled) {
            GameCanvas.putLabel(24, 132, null, 0);

            disclaimer = askNotice + "\\n" + GameCanvas.loadString(133);
            lastPrompt = GameCanvas.loadString(134);
        } else {
            lastPrompt = GameCanvas.loadString(135);
            disclaimer = askNotice + "\\n" + lastPrompt;
        }

        screens = new Object[3][];

        final String ttl = GameCanvas.loadString(136);

        screens[0] = new Object[32];
        GameScreen.initFields(screens[0]);

        GameScreen.initMenu(screens[0], 1, 2, 0);
        GameScreen.setTitle(screens[0], ttl, null, 1);
        GameScreen.setItem(screens[0], 1, 1, question, null, 0);
        ((int[]) screens[0][1])[0] = 1;
        GameScreen.layoutMenu(screens[0], GameCanvas.canvasWidth(), GameCanvas.canvasHeight(),
                false);

        screens[1] = new Object[32];
        GameScreen.initFields(screens[1]);
        GameScreen.initMenu(screens[1], 1, 2, 0);
        GameScreen.setTitle(screens[1], ttl, null, 1);
        GameScreen.setItem(screens[1], 1, 1, disclaimer, null, 0);
        if (linkEnabled) {
            ((int[]) screens[1][1])[0] = 24;
        }
        ((int[]) screens[1][1])[1] = 6;
        GameScreen.layoutMenu(screens[1], GameCanvas.canvasWidth(), GameCanvas.canvasHeight(),
                false);

        screens[2] = new Object[32];
        GameScreen.initFields(screens[2]);
        GameScreen.initMenu(screens[2], 1, 2, 0);
        GameScreen.setTitle(screens[2], ttl, null, 1);
        GameScreen.setItem(screens[2], 1, 1,
                lastPrompt,
                null, 0);
        if (linkEnabled) {
            ((int[]) screens[2][1])[0] = 24;
        }
        // The counter limit reached
        if (counter > maxCount) {
            ((int[]) screens[2][1])[1] = 6;
        } else {
            ((int[]) screens[2][1])[1] = 5;
        }
        GameScreen.layoutMenu(screens[2], GameCanvas.canvasWidth(), GameCanvas.canvasHeight(),
                false);
    }
    
    /**
     * Returns the footer text.
     * 
     * @return The footer text or null when the prompt is disabled.
     */
    public final String getFooterText() {
        if (!enabled) {
            return null;
        }

        // Get the string translation
        return GameCanvas.loadString(46);
    }
}
