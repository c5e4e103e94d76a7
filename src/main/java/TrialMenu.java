/*
 * Trial-limit screen. The constructor reads app properties for a link, a timeout and a play limit,
 * and if the limit is nonzero it bumps a launch counter kept in the "pc" record. update builds
 * three menu screens lazily, shows the one chosen by state, and acts on menu results: it exits,
 * opens the link, or destroys the app. buildScreens2 maps keys 2 and 4 onto a new state, which
 * update picks up on its next call.
 */
import javax.microedition.lcdui.Image;

public final class TrialMenu implements Runnable {
  
  
  int elapsed;
  
  /**
   * Milliseconds; a property value of "30" gives 30000.
   */
  int timeout;
  
  
  boolean exitPending;
  
  private int playCount;
  
  private int maxPlays;
  
  private boolean linkAllowed;
  
  boolean hasLink;
  
  boolean finished;
  
  Object[] items;
  
  private Object[][] screens;
  /**
   * Index into screens: 0, 1 or 2.
   */
  int state = 0;
  
  private String url;

  public TrialMenu() {
    String s;
     this.url = GameView.getAppProperty(10);
     // hasLink is false only when the property is absent; "nolink" still counts as a link but
     // turns off linkAllowed.
     this.hasLink = this.url != null;
     this.linkAllowed = !"nolink".equals(this.url);
      
     if ((s = GameView.getAppProperty(11)) != null) this.timeout = Integer.parseInt(s) * 1000;
      
     if ((s = GameView.getAppProperty(12)) != null) {
       this.maxPlays = Integer.parseInt(s);
       if (this.maxPlays != 0) {
         // launch counter kept in the "pc" record
         byte[] arr;
          // The count is one signed byte, so a count of 128 is written as -128 and read back as
          // -128 on the next launch.
          if ((arr = GameView.readRecordStore("pc")) != null) {
           this.playCount = arr[0];
         } else {
           (arr = new byte[1])[0] = 0;
         }
         
          this.playCount++;
         arr[0] = (byte)this.playCount;
         GameView.writeRecordStore("pc", arr, 1);
         // With maxPlays 5, the sixth launch gives playCount 6 > 5 and starts on screen 1.
         if (this.playCount > this.maxPlays) this.state = 1;
        
       }
     }
  }
  
  /**
   * Key 2 requests a forced save, then picks screen 1 when over the limit and screen 0 otherwise;
   * key 4 clears exitPending and picks screen 2. The result is true only for those keys with a
   * link present.
   */
  public final boolean buildScreens2(int key) {
    if (!this.hasLink) return false;
     if (key == 2) {
       GameView.requestForceSave();
       if (this.playCount > this.maxPlays) {
         this.state = 1;
       } else {
         this.state = 0;
       }
       return true;
    } else if (key == 4) {
       this.exitPending = false;
       this.state = 2;
       return true;
    } else {
       return false;
    }
  }
  
  public final int update(int tick) {
    // Without a link this returns 2 at once, and buildScreens2 ignores keys.
    if (!this.hasLink) return 2;
     // After finishing, each call returns 0 and does nothing else.
     if (this.finished) return 0;
     int r = 0;
     if (this.screens == null) {
      this.buildScreens();
    }
     // items is compared by reference. When state changes, the else branch loads and resets the
     // new screen, so the switch shows one call after it is made.
     if (this.items != null && this.items == this.screens[this.state]) {
       int[] res;
       if ((res = GameScene.updateMenu(this.items, tick)) != null) {
         // Results 1 and 5 return 4, 24 opens the link and finishes, and 6 finishes without
         // opening it.
         if (res[1] == 1) {
           this.exitPending = true;
          r = 4;
        } else if (res[1] == 24) {
          GameMidlet.requestUrl(this.url);
          this.finished = true;
        } else if (res[1] == 5) {
           this.exitPending = true;
          r = 4;
        } else if (res[1] == 6) {
          this.finished = true;
         }
      }
    } else {
      this.items = this.screens[this.state];
      GameScene.resetMenu(this.items);
    }
     // Returning 4 throws the screens away, so the next call rebuilds them with the current
     // counts.
     if (r != 0) {
      this.state = 0;
      GameView.resetSoftKeys();
      this.items = null;
       this.screens = null;
    }
     // Destroys the app once finished; any exception from destroyApp is swallowed.
     if (this.finished) {
      try {
        
        GameMidlet.instance.destroyApp(false);
      } catch (Exception localException) {
      }
    }
    return r;
  }
  
  public final void run() {}
  
  public final void buildScreens() {
    String work = GameView.getString(242);
    String body;
    
    if (this.maxPlays > 0) {
       // Remaining plays include this launch: maxPlays 5 and playCount 2 give 4.
       String nonrenewable = work + "\\n" + GameView.formatMessage(GameView.getString(243), new String[] { "" + (this.maxPlays - this.playCount + 1) });
      
       if (this.playCount > this.maxPlays) {
        body = GameView.getString(244);
      } else {
        body = GameView.getString(245);
       }
      
       work = nonrenewable;
    } else {
       body = GameView.getString(245);
      
    }
     String nonrenewable;
     String renewable;
    // Only when a link is allowed does soft key action 24 exist and the body text mention the
    // link.
    if (this.linkAllowed) {
      GameView.putSoftKeyEntry(24, 246, 0);
       nonrenewable = body + "\\n" + GameView.getString(247);
       renewable = GameView.getString(248);
    } else {
       renewable = GameView.getString(249);
       nonrenewable = body + "\\n" + renewable;
    }
    
     this.screens = new Object[3][];
     String header = GameView.getString(250);
     int[] layout;
    
     this.screens[0] = new Object[32];
     GameScene.initState(this.screens[0]);
     GameScene.initMenu(this.screens[0], 1, 2, 0);
     GameScene.setMenuTitle(this.screens[0], header, null, 1);
     GameScene.setMenuItem(this.screens[0], 1, 1, work, (Image[])null, 0);
     (layout = (int[])this.screens[0][1])[0] = 1;
     GameScene.layoutMenu(this.screens[0], GameView.getScreenWidth(), GameView.getContentHeight(), false);
     
     this.screens[1] = new Object[32];
     GameScene.initState(this.screens[1]);
     GameScene.initMenu(this.screens[1], 1, 2, 0);
     GameScene.setMenuTitle(this.screens[1], header, null, 1);
     GameScene.setMenuItem(this.screens[1], 1, 1, nonrenewable, (Image[])null, 0);
    if (this.linkAllowed) (layout = (int[])this.screens[1][1])[0] = 24;
     layout = (int[])this.screens[1][1];
     layout[1] = 6;
     GameScene.layoutMenu(this.screens[1], GameView.getScreenWidth(), GameView.getContentHeight(), false);
     
     this.screens[2] = new Object[32];
     GameScene.initState(this.screens[2]);
     GameScene.initMenu(this.screens[2], 1, 2, 0);
     GameScene.setMenuTitle(this.screens[2], header, null, 1);
     GameScene.setMenuItem(this.screens[2], 1, 1, renewable, (Image[])null, 0);
     if (this.linkAllowed) {
       layout = (int[])this.screens[2][1];
       layout[0] = 24;
    }
     // Over the limit, screen 2's second slot finishes the app (6); otherwise it is 5, which makes
     // update return 4.
     if (this.playCount > this.maxPlays) {
       layout = (int[])this.screens[2][1];
       layout[1] = 6;
     } else {
       layout = (int[])this.screens[2][1];
       layout[1] = 5;
    }
     GameScene.layoutMenu(this.screens[2], GameView.getScreenWidth(), GameView.getContentHeight(), false);
  }
  
  /**
   * Returns localized string 46, not the stored url.
   */
  public final String getLink() {
    if (!this.hasLink) return null;
     return GameView.getString(46);
  }
}
