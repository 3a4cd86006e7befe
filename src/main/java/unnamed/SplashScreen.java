/*
 * A splash screen that places four sprites from the local pack, then uses successive layout calls
 * as a loading sequence. The fifth call loads and saves settings and restores network state; the
 * eighth loads accounts, starts the session and sends a report. After twelve calls it records a
 * start time and, once more than two seconds have passed, shows the login screen.
 */
package unnamed;

public class SplashScreen extends CommandBar {

    private long startTime;
    private int frameCount;

    public SplashScreen() {
        setSize(defaultWidth, defaultHeight);
        backgroundColor = 0x2498a;
        // Array indexes follow the id list, so sprites[0] is the sprite for id 19, sprites[1] for
        // 13, and so on.
        AnimatedSprite[] sprites = ResourceLoader.loadSprites(new int[]{19,13,0,16}, "/local.pak");
        AnimatedSprite iconSprite=sprites[0];
        // Centred horizontally and placed a third of the way into the spare vertical space.
        iconSprite.setPosition((width-iconSprite.getWidth())>>1, (height-iconSprite.getHeight())/3);
        addChild(iconSprite);
        AnimatedSprite nameSprite=sprites[3];
        nameSprite.setPosition((width-nameSprite.getWidth())>>1,iconSprite.getY()+iconSprite.getHeight()+5);
        AnimatedSprite spec=sprites[2];
        // Right-aligned with the name sprite and 3 pixels below it.
        spec.setPosition(nameSprite.getX()+nameSprite.getWidth()-spec.getWidth(), nameSprite.getY()+nameSprite.getHeight()+3);
        addChild(nameSprite);
        addChild(spec);
        AnimatedSprite copyrightSprite=sprites[1];
        copyrightSprite.setPosition((width-copyrightSprite.getWidth())/2,height-copyrightSprite.getHeight()-2);
        addChild(copyrightSprite);
    }

    public void layout() {
        super.layout();
        
        // Each layout call advances one step, so the loading work is spread over several frames.
        if (frameCount < 12) {
            ++frameCount;

            switch (frameCount) {
                case 5:
                    Config.loadSettings();
                    Config.loadChatHistory();
                    // pendingGameType takes the stored value before the default is applied, so it
                    // can stay -1 while gameType becomes 173.
                    Config.pendingGameType= Config.gameType;
                    if (Config.gameType==-1)
                    	Config.gameType= 173;
                    Config.saveSettings();
                    NetSender.loadCmdState();
                    NetSender.loadUuid();
                    NetSender.loadHallUrl();
                    NetSender.loadStartInfo();
                    SocketClient.loadServersFromStore();
                    break;
                case 8:
                    LoginScreen.loadAccounts();
                    MainApp.getGameApp().initSession();
                    NetSender.sendReport();
                    break;
            }
        } else {            
            // The first call after loading only records the time; the two-second wait is measured
            // from there.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            } else if ((System.currentTimeMillis() - startTime) > 2000) {
            	LoginScreen.tickCount=0;
                MainApp.show(new LoginScreen());
            }
        }
    }
}
