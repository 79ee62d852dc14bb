import javax.microedition.lcdui.Image;

/**
 * Single-instance screen with five menu items.
 */
public final class ScreenManager extends Screen2 {
    
    private static ScreenManager instance;
    private int flipState;

    /**
     * Constructor.
     * 
     * @param width width of the open region
     * @param height height of the open region
     */
    private ScreenManager(int width, int height) {

      super(width, height);
    }


    /**
     * Creates a new image from a resource.
     *
     * <p>The name is lower-cased and looked up as a PNG file in the jar root; the
     * name "LOG" maps to a fixed image file.</p>
     *
     * @param name name of the image resource
     * @return resource image, or null if the name is null or loading fails
     */
    public final Image loadImage(String name) {
        if(name != null) {
            // Special case for the "LOG" name.
            if(name.equals("LOG")) {
                name = "/b_spl_006_BSC4.png";

                // This is used for all other resources.
            } else {
                name = "/" + name.toLowerCase() +".png";
            }

            try {
                return Image.createImage(name);
            } catch(Exception e) {
                return null;
            }
        }

        return null;
    }
    
    protected final void reset() {
      GameMidlet.requestExit();
    }
    
    protected final void pushScreen(Event e) {
      
      if(flipState == 0) {
        BSC4Midlet.resetActions();
      }
      
      BSC4Midlet.updateActionsForText(e);
      
      // alternates between 0 and 1
      flipState++;
      flipState &= 0x1;
    }
    
    protected final void popScreen(Event e) {
      
      if(flipState == 0) {
        BSC4Midlet.resetActions();
      }
      
      BSC4Midlet.updateActionsForText(e);

      // alternates between 0 and 1
      flipState++;
      flipState &= 0x1;
    }
    
    
    /**
     * Creates and initializes the instance.
     */
    public static void init() {
      if(instance == null) {        
        instance = new ScreenManager(
                GameDisplay.width, GameDisplay.height);

        // Get the menu items array.
        Object[] menuItems = new Object[5];

        for(int i = 0; i < 5; i++) {
          switch(i) {
            case 1:
              menuItems[i] = BSC4Midlet.fonts[1];
              break;

            case 2:
              menuItems[i] = BSC4Midlet.fonts[2];
              break;

            case 4:
              menuItems[i] = BSC4Midlet.fonts[1];
              break;

            default:
              menuItems[i] = BSC4Midlet.fonts[0];
              break;
          }
        }
        
        // Set the menu items and load the screen data.
        instance.setItems(menuItems);
        
        try {
          instance.setData(GameDisplay.readResource(48));
        } catch(Exception ioe) {}
        
        instance.setActive(false);
      }
    }
    
    /**
     * Releases the instance.
     */
    public static void dispose() {
      instance = null;
    }
    
    /**
     * Gets the instance.
     * 
     * @return current instance (null before init/after dispose)
     */
    public static ScreenManager getInstance() {
        return instance;
    }
    
    /**
     * Activates the instance.
     */
    public static void start() {
      instance.activate();
    }
    
    /**
     * Applies the screen when it is ready and idle, otherwise reports a failure
     * when it is ready.
     */
    public static void update() {
      if(instance.isReady()) {
        if(instance.isIdle()) {
          instance.apply();
        } else {
          BSC4Midlet.setMenuKind(BSC4Midlet.startMode);
        }
      }
    }
    
    /**
     * Draws the current screen to the display graphics.
     */
    public static void paint() {
      if(instance.isReady() && instance.isIdle()) {
        instance.draw(GameDisplay.graphics);
      }
    }
}
