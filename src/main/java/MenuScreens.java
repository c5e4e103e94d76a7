import javax.microedition.lcdui.Image;

/**
 * Utility class for managing menu screens. Builds the navigation menus by
 * querying the translated strings and the corresponding media.
 */
public final class MenuScreens implements Runnable {

    public static int version;

    /** Cache stored screens. */
    static Object[][] screens;

    /** Height of the menu items. */
    static int itemHeight;

    /** Single item screen built with string 127. */
    static Object[] exitMenu;

    /** Single item screen built with string 126. */
    static Object[] backMenu;

    static Object[] items;

    /** Link opened by {@link #run()}. */
    static String linkUrl;

    static int pendingState;

    /** Set to -1 when the link could not be opened. */
    static int pendingAction;

    /** Labels of the active menu entries. */
    static String[] labels;

    /** Image used as left arrow when there is more than one entry. */
    static Image arrowLeft;
    /** Image used as right arrow when there is more than one entry. */
    static Image arrowRight;

    static int[][] colorTable;

    static int slot;

    /**
     * Count the number of active main menu entries.
     */
    static int activeCount;

    /**
     * Asynchronous task to navigate to the stored link.
     */
    public final void run() {
        if (!GameMidlet.openUrl(linkUrl)) {
            pendingAction = -1;
        }
    }

    /**
     * Parses and returns the links set in the application properties.
     *
     * @return An array of strings with the available links
     */
    public static String[] parseLinks() {
        final String lkList;
        if ((lkList = GameCanvas.getAppProperty2(5)) == null) {
            return new String[] {"none"};
        }

        // Count the links separated by "!.!"
        int count = 0;
        int sep;
        for (int inx = 0; inx < lkList.length(); inx = sep + "!.!".length()) {
            count++;
            if ((sep = lkList.indexOf("!.!", inx)) == -1) {
                break;
            }
        }

        final String[] links = new String[count];
        String link;

        int inx = 0;
        // Sets the string with the language
        final String xappLetRef = GameCanvas.loadString(125);
        for (int n = 0; n < count; n++) {
            int end;
            if ((end = lkList.indexOf("!.!", inx)) == -1) {
                end = lkList.length();
            }
            if (inx < end) {
                link = lkList.substring(inx, end);
                if ("none".equals(link)) {
                    links[n] = null;
                } else if ("nolink".equals(link)) {
                    links[n] = "nolink";
                } else {
                    // Append the parameters that are missing
                    if (link.indexOf("aid=") == -1) {
                        link += "&aid=4";
                    }
                    if (link.indexOf("clk=") == -1) {
                        link += "&clk=0";
                    }
                    if (link.indexOf("car=") == -1) {
                        link += "&car=" + GameCanvas.getAppProperty2(2);
                    }
                    if (link.indexOf("lng") == -1) {
                        link += "&lng=" + xappLetRef;
                    }

                    // Set the element in the array
                    links[n] = link;
                }
            } else {
                links[n] = "nolink";
            }

            // The next search starts after the separator
            inx = end + "!.!".length();
        }
        return links;
    }


    /**
     * Builds the main menu screens, one for each non null label, and the two
     * single item screens.
     *
     * @param mLabelsIcons        String ids of the screen titles.
     * @param mFocusedLabelsIcons Image ids of the screen titles.
     * @param iLabelsIcons        String ids of the screen items.
     * @param iFocusedLabelsIcons Image ids of the screen items.
     * @param invLabels           Labels of the entries, null entries are skipped.
     */
    public static void buildMenu(final int[] mLabelsIcons,
            final int[] mFocusedLabelsIcons,
            final int[] iLabelsIcons,
            final int[] iFocusedLabelsIcons,
            final String[] invLabels,
            final int xPos,
            final int yPos) {
        final String[] mLabels;
        final Image[] mIcons;
        final String[] iLabels;
        final Image[] iIcons;

        int i;                         // Store the item index when building the menu

        final int result;
        Object[] thiscreen;
        String aux;

        // Parallel arrays containing menu items
        mLabels = new String[result = mLabelsIcons.length];
        mIcons = new Image[result];
        iLabels = new String[result];
        iIcons = new Image[result];

        for (i = 0; i < result; i++) {
            // Load material
            mLabels[i] = GameCanvas.loadString(mLabelsIcons[i]);
            mIcons[i] = GameCanvas.loadImage(mFocusedLabelsIcons[i]);
            iLabels[i] = GameCanvas.loadString(iLabelsIcons[i]);
            iIcons[i] = GameCanvas.loadImage(iFocusedLabelsIcons[i]);
        }

        labels = invLabels;

        // Calculate number of active elements
        for (activeCount = i = 0; i < invLabels.length; i++) {
            if (invLabels[i] != null) {
                activeCount++;
            }
        }

        itemHeight = 34;  // Menu items height

        // If there is more than one element the arrows take part of the width
        int arrowsWidth = 0;
        if (activeCount > 1) {
            arrowLeft = GameCanvas.loadImage(65646);
            arrowRight = GameCanvas.loadImage(65647);
            arrowsWidth = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
        }

        // Build the menu screen
        labels = new String[activeCount];
        screens = new Object[activeCount][];

        int k = 0;
        for (i = 0; i < invLabels.length; i++) {
            if (invLabels[i] == null) {
                continue;
            } else  {
                labels[k] = invLabels[i];
            }
            int     itemImages = 0; // 1 when the item has an image
            Image  focusedImage = null; // Title image
            String focusedLabel = null;// Title label
            Image  blurredImage = null; // Item image
            String blurredLabel = null;// Item label

            if (mIcons[i] != null) {
                focusedImage = mIcons[i];
            }
            if (mLabels[i] != null) {
                focusedLabel = mLabels[i];
            }
            if (iIcons[i] != null) {
                blurredImage = iIcons[i];
                itemImages = 1;
            }
            if (iLabels[i] != null) {
                blurredLabel = iLabels[i] +
                        GameCanvas.loadHint(2);
            }

            thiscreen = new Object[32];  // Maximum number of items
            // Empty all the elements in the screen
            GameScreen.initFields(thiscreen);
            GameScreen.initMenu(thiscreen, 1, 2, itemImages);

            // Set the menu title
            GameScreen.setTitle(thiscreen, focusedLabel, focusedImage, 1);

            if (blurredImage != null) {   // Item with state icon
                GameScreen.setItem(thiscreen, 0, 1, null, new Image[] {
                            blurredImage}, 0);
                GameScreen.setItem(thiscreen, 1, 1, blurredLabel, null, 0);
            } else {
                GameScreen.setItem(thiscreen, 0, 1, blurredLabel, null, 0);
            }
            ((int[]) thiscreen[1])[0] = 34;
            ((int[]) thiscreen[1])[1] = 5;

            GameScreen.layoutMenu(thiscreen, GameCanvas.canvasWidth() - arrowsWidth,
                    GameCanvas.canvasHeight(), false);
            screens[k++] = thiscreen;
        }

        // Title used by the two single item screens
        aux = GameCanvas.loadString(47);

        thiscreen = new Object[32];  // Maximum number of items
        GameScreen.initFields(thiscreen);
        backMenu = thiscreen;

        GameScreen.initMenu(thiscreen, 1, 1, 0);
        GameScreen.setTitle(thiscreen, aux, null, 1);
        GameScreen.setItem(thiscreen, 0, 1,
                GameCanvas.loadString(126), null, 0);
        ((int[]) thiscreen[1])[0] = 1;

        GameScreen.layoutMenu(thiscreen, GameCanvas.canvasWidth(),
                GameCanvas.canvasHeight(), false);

        thiscreen = new Object[32];  // Maximum number of items
        GameScreen.initFields(thiscreen);
        exitMenu = thiscreen;

        GameScreen.initMenu(thiscreen, 1, 1, 0);
        GameScreen.setTitle(thiscreen, aux, null, 1);
        GameScreen.setItem(thiscreen, 0, 1,
                GameCanvas.loadString(127), null, 0);
        ((int[]) thiscreen[1])[0] = 1;

        GameScreen.layoutMenu(thiscreen, GameCanvas.canvasWidth(),
                GameCanvas.canvasHeight(), false);
    }

}
