/*
 * Builds and holds ad banner pages in static fields. init reads a four-column row table from a
 * resource and parses a "!.!"-separated link list from an app property. buildRows then turns each
 * non-null link into a laid-out menu page and also builds a shared header row and footer row. The
 * link list and the row table are indexed together, so link i uses the strings and images of row
 * i. init must run before pages, arrows or linkUrls are read. run performs a request for
 * adLinkSource and reports failure through page.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AdBanner implements Runnable {
    static Object[] currentMenu;
    /**
     * One laid-out menu per non-null link, in link order, at the same indices as linkUrls.
     */
    static Object[][] pages;
    static String adLinkSource;
    static int savedPage;
    static int page;
    static int shownPage;
    public static int elapsed;
    /**
     * Compacted link list with null entries dropped; its length equals linkCount and pages.length.
     */
    static String[] linkUrls;
    static Object[] footerRow;
    static Object[] headerRow;
    static Image leftArrow;
    static Image rightArrow;
    static int rowHeight;
    /**
     * Row table stored column-major as layoutParams[column][row]: four columns, each rowCount
     * long.
     */
    private static int[][] layoutParams;
    /**
     * Number of non-null entries from parseLinks, meaning links that were not "none".
     */
    static int linkCount;

    public final void run() {
        // A failed request sets page to -1. A successful one leaves page as it was.
        if (!GameMidlet.requestUrl(adLinkSource)) {
            page = -1;
        }
    }

    // Splits the configured link list on "!.!" and appends any missing query parameters.
    private static String[] parseLinks() {
        // A missing property yields a single "none" link, which buildRows drops, so no pages are
        // built.
        String source = GameView.getAppProperty(5);
        if (source == null) {
            return new String[]{"none"};
        } else {
            // The first pass counts segments: each turn counts one and jumps past the next
            // separator. "a!.!b" counts 2, a trailing separator adds nothing so "a!.!" counts 1,
            // and an empty string counts 0.
            int count = 0;

            int separator;
            for(int start = 0; start < source.length(); start = separator + "!.!".length()) {
                ++count;
                separator = source.indexOf("!.!", start);
                if (separator == -1) {
                    break;
                }
            }

            String[] links = new String[count];
            String language = GameView.getString(239);
            int position = 0;

            // The second pass cuts the same segments. An empty segment between two separators
            // becomes "nolink", "none" becomes null, and other links get "&"-joined query
            // parameters appended when missing.
            for(int i = 0; i < links.length; ++i) {
                int end = source.indexOf("!.!", position);
                // The last segment has no separator after it, so it runs to the end of the string.
                if (end == -1) {
                    end = source.length();
                }

                if (position < end) {
                    String link = source.substring(position, end);
                    if ("none".equals(link)) {
                        links[i] = null;
                    } else if ("nolink".equals(link)) {
                        links[i] = "nolink";
                    } else {
                        if (link.indexOf("aid=") == -1) {
                            link = new StringBuffer().append(link).append("&aid=4").toString();
                        }

                        if (link.indexOf("clk=") == -1) {
                            link = new StringBuffer().append(link).append("&clk=0").toString();
                        }

                        if (link.indexOf("car=") == -1) {
                            link = new StringBuffer().append(link).append("&car=").append(GameView.getAppProperty(2)).toString();
                        }

                        if (link.indexOf("lng") == -1) {
                            link = new StringBuffer().append(link).append("&lng=").append(language).toString();
                        }

                        links[i] = link;
                    }
                } else {
                    links[i] = "nolink";
                }

                position = end + "!.!".length();
            }

            return links;
        }
    }

    public static void init() {
        // Expected layout: one signed byte rowCount, then rowCount rows of four big-endian ints,
        // read row by row.
        byte[] data = GameView.readResource(65751);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteStream);

        try {
            byte rowCount = input.readByte();
            // Column-major storage lets each column be passed to buildRows as one parallel array.
            layoutParams = new int[4][rowCount];

            for(int row = 0; row < rowCount; ++row) {
                for(int column = 0; column < 4; ++column) {
                    layoutParams[column][row] = input.readInt();
                }
            }

            input.close();
            byteStream.close();
        } catch (IOException e) {
        }

        GameView.putSoftKeyEntry(34, 238, 0);
        String[] links = parseLinks();
        // Column 1 supplies title string ids, column 3 image ids, column 0 label string ids and
        // column 2 icon image ids. The link list must not be longer than rowCount, since buildRows
        // indexes the row arrays by link position.
        buildRows(layoutParams[1], layoutParams[3], layoutParams[0], layoutParams[2], links, 34, 5);
    }

    /**
     * Loads every row's strings and images first, then drops null links. pages[k] and linkUrls[k]
     * come from the k-th non-null link, while the row arrays are read at that link's original
     * position.
     */
    private static void buildRows(int[] titleIds, int[] imageIds, int[] labelIds, int[] iconIds, String[] links, int firstSoftKey, int secondSoftKey) {
        int length = titleIds.length;
        String[] titles = new String[length];
        Image[] images = new Image[length];
        String[] labels = new String[length];
        Image[] icons = new Image[length];

        for(int i = 0; i < length; ++i) {
            titles[i] = GameView.getString(titleIds[i]);
            images[i] = GameView.loadImage(imageIds[i]);
            labels[i] = GameView.getString(labelIds[i]);
            icons[i] = GameView.loadImage(iconIds[i]);
        }

        // linkUrls points at the raw list only until the compacted array replaces it once
        // linkCount is known.
        linkUrls = links;
        linkCount = 0;

        for(int i = 0; i < links.length; ++i) {
            if (links[i] != null) {
                ++linkCount;
            }
        }

        rowHeight = 34;
        int arrowWidth = 0;
        // Scroll arrows are only needed when there is more than one link.
        if (linkCount > 1) {
            leftArrow = GameView.loadImage(65749);
            rightArrow = GameView.loadImage(65750);
            // The two arrow widths plus 10 are taken off each page's layout width; with one link
            // or none this stays 0 and pages get the full screen width.
            arrowWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }

        linkUrls = new String[linkCount];
        pages = new Object[linkCount][];
        int slot = 0;

        for(int i = 0; i < links.length; ++i) {
            if (links[i] != null) {
                linkUrls[slot] = links[i];
                // An icon gives the menu one icon column; the icon then fills the first item and
                // the label moves to the second.
                int iconColumns = 0;
                Image image = null;
                if (images[i] != null) {
                    image = images[i];
                }

                String title = null;
                if (titles[i] != null) {
                    title = titles[i];
                }

                Image icon = null;
                if (icons[i] != null) {
                    icon = icons[i];
                    iconColumns = 1;
                }

                String label = null;
                if (labels[i] != null) {
                    // The label gets hint text appended; a missing label leaves the item text
                    // null.
                    label = new StringBuffer().append(labels[i]).append(GameView.getHintText(2)).toString();
                }

                // Each page is a 32-slot state array prepared by initState before initMenu. The
                // int array in slot 1 is written after the items are set and before layoutMenu, so
                // layout sees those values.
                Object[] menu = new Object[32];
                GameScene.initState(menu);
                GameScene.initMenu(menu, 1, 2, iconColumns);
                GameScene.setMenuTitle(menu, title, image, 1);
                if (icon != null) {
                    GameScene.setMenuItem(menu, 0, 1, null, new Image[]{icon}, 0);
                    GameScene.setMenuItem(menu, 1, 1, label, (Image[])null, 0);
                } else {
                    GameScene.setMenuItem(menu, 0, 1, label, (Image[])null, 0);
                }

                ((int[])menu[1])[0] = 34;
                ((int[])menu[1])[1] = 5;
                GameScene.layoutMenu(menu, GameView.getScreenWidth() - arrowWidth, GameView.getContentHeight(), false);
                pages[slot] = menu;
                ++slot;
            }
        }

        // Header and footer share one title string and differ only in their item string; both are
        // laid out at full screen width, without the arrow margin.
        String rowTitle = GameView.getString(47);
        Object[] headerMenu = new Object[32];
        GameScene.initState(headerMenu);
        headerRow = headerMenu;
        GameScene.initMenu(headerMenu, 1, 1, 0);
        GameScene.setMenuTitle(headerRow, rowTitle, null, 1);
        GameScene.setMenuItem(headerRow, 0, 1, GameView.getString(240), (Image[])null, 0);
        ((int[])headerRow[1])[0] = 1;
        GameScene.layoutMenu(headerRow, GameView.getScreenWidth(), GameView.getContentHeight(), false);
        Object[] footerMenu = new Object[32];
        GameScene.initState(footerMenu);
        footerRow = footerMenu;
        GameScene.initMenu(footerMenu, 1, 1, 0);
        GameScene.setMenuTitle(footerRow, rowTitle, null, 1);
        GameScene.setMenuItem(footerRow, 0, 1, GameView.getString(241), (Image[])null, 0);
        ((int[])footerRow[1])[0] = 1;
        GameScene.layoutMenu(footerRow, GameView.getScreenWidth(), GameView.getContentHeight(), false);
    }
}
