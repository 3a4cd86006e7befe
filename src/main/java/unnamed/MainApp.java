package unnamed;

import client.AppMIDlet;

import javax.microedition.midlet.MIDlet;

public class MainApp extends BaseApp {
    private GameConfig session;
    private SocketClient connection;
    public static final DataRecord account = new DataRecord();
    private short errorCode = 0;
    private long lastRetryTime = 0L;
    private long currentTime = 0L;

    public MainApp(MIDlet midlet) {
        super(midlet);
    }

    public static final MainApp getGameApp() {
        return (MainApp) BaseApp.getInstance();
    }

    /**
     * The splash is shown only when no screen is current. A later start keeps the current screen.
     */
    public void start() {
        super.start();
        if (getCurrentScreen() == null) {
            BaseApp.show(new SplashScreen());
        }

    }

    public void destroy() {
        super.destroy();
        this.closeSession();
        this.closeConnection();
    }

    /**
     * A second call does nothing while a session exists.
     */
    public void initSession() {
        if (this.session == null) {
            this.session = new GameConfig(0, 80);
            this.session.setUserAgent("MQH2009(Java)_beta1", "40.00.00", GameConfig.deviceModel);
            this.session.start();
        }

    }

    /**
     * Errors from stop or close are ignored. The field is cleared anyway, so initSession can build
     * a new session.
     */
    public void closeSession() {
        if (this.session != null) {
            try {
                this.session.cancelAll();
                this.session.dispose();
            } catch (Exception ignored) {

            }

            this.session = null;
        }

    }

    /**
     * With no session, the message is dropped without notice. A message with no listener reports
     * to the session, and the priority is always set to 5.
     */
    public void sendMessage(HttpRequest msg) {
        if (this.session != null) {
            if (msg.getListener() == null) {
                msg.setListener(this.session);
            }

            msg.setPriority(5);
            this.session.submit(msg);
        }

    }

    public void openConnection() {
        if (this.connection == null) {
            this.connection = new SocketClient();
            this.connection.start();
        }

    }

    public void closeConnection() {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception ignored) {

            }

            this.connection = null;
        }

    }

    /**
     * Data is dropped when no connection is open.
     */
    public void sendData(byte[] data) {
        if (this.connection != null) {
            this.connection.enqueue(data);
        }

    }

    /**
     * The placeholder is replaced with the player name before launching. Any exception is
     * swallowed.
     */
    public static void openWebPage(String url) {
        try {
            engine.requestRepaint();
            String placeholder = "@{MGHALLGID}";
            // substitute the placeholder in the url before opening it
            if (url != null && url.indexOf(placeholder) != -1) {
                url = StringUtil.replaceFrom(url, 0, placeholder, GameState2.playerName);
            }

            launchUrl(url, false);
        } catch (Exception ignored) {

        }

    }

    /**
     * Under MIDP, platformRequest returning true means the MIDlet must exit before the request is
     * handled. With force set, the app exits even if the request failed.
     */
    public static void launchUrl(String url, boolean force) {
        boolean launched = false;

        try {
            launched = getInstance().getMidlet().platformRequest(url);
        } catch (Throwable ignored) {

        }

        if (force || launched) {
            ((AppMIDlet) getInstance().getMidlet()).exit();
        }

    }

    public static boolean isGameScreen() {
        return findGameScreen(getCurrentScreen()) != null;
    }

    /**
     * The walk is capped at 20 steps, so menu chains that loop cannot hang the frame.
     */
    public static GameTable findGameScreen(Widget screen) {
        for (int cur = 0; cur < 20 && screen != null; ++cur) {
            if (screen == null) {
                return null;
            }

            if (screen instanceof GameTable) {
                return (GameTable) screen;
            }

            if (screen instanceof CommandBar) {
                screen = ((CommandBar) screen).getMenu();
            }
        }

        return null;
    }

    public static LoginScreen findLoginScreen(Widget screen) {
        for (int cur = 0; cur < 20 && screen != null; ++cur) {
            if (screen == null) {
                return null;
            }

            if (screen instanceof LoginScreen) {
                return (LoginScreen) screen;
            }

            if (screen instanceof CommandBar) {
                screen = ((CommandBar) screen).getMenu();
            }
        }

        return null;
    }

    /**
     * Each call handles one session pair and one received packet. It lays out a game table hidden
     * behind a CommandBar, then runs the network watchdog.
     */
    public void layout() {
        if (this.session != null) {
            this.session.processNextPair();
        }

        if (this.connection != null) {
            this.connection.dispatchNext();
        }

        Widget current = getCurrentScreen();
        GameTable table = findGameScreen(current);
        if (table != null && current != table) {
            table.layout();
        }

        if (GameState2.loggedIn && !this.checkNetwork(table)) {
            this.retryConnect();
        }

        super.layout();
    }

    /**
     * While playing, at 100 ticks a null ping is sent and keepAliveSent is set. If still set at 200 ticks,
     * error 2 is raised. A pending save times out at 100 ticks with error 1. Reaching 600 frames
     * raises error 0. Returns false while reconnecting or on any timeout.
     */
    public boolean checkNetwork(GameTable table) {
        if (GameState2.reconnecting) {
            return false;
        } else {
            if (table != null && table.isPlaying()) {
                if (GameState2.tickCount >= 100 && !GameState2.keepAliveSent) {
                    GameState2.keepAliveSent = true;
                    NetSender.sendBlob(null);
                } else if (GameState2.tickCount >= 200 && GameState2.keepAliveSent) {
                    GameState2.resetCounters();
                    this.setError((short) 2);
                    return false;
                }

                ++GameState2.tickCount;
            } else if (GameState2.pendingSave) {
                if (GameState2.tickCount >= 100) {
                    GameState2.resetCounters();
                    this.setError((short) 1);
                    return false;
                }

                ++GameState2.tickCount;
            }

            if (GameState2.frameCount >= 600) {
                GameState2.resetCounters();
                this.setError((short) 0);
                return false;
            } else {
                ++GameState2.frameCount;
                return true;
            }
        }
    }

    /**
     * Only the first error is kept until reconnecting is cleared. Zeroing lastRetryTime lets the first
     * retry fire at once.
     */
    public void setError(short errorCode) {
        if (!GameState2.reconnecting) {
            GameState2.reconnecting = true;
            GameState2.reloginCount = 0;
            this.lastRetryTime = 0L;
            this.errorCode = errorCode;
        }

    }

    /**
     * Allows one attempt per 20000 ms. reloginCount counts the attempts: values 0 to 6 allow 7 in all,
     * then the app returns to the login screen with a message.
     */
    public void retryConnect() {
        if (GameState2.reconnecting) {
            if (GameState2.reloginCount <= 6) {
                this.currentTime = System.currentTimeMillis();
                if (this.currentTime >= this.lastRetryTime + 20000L) {
                    ++GameState2.reloginCount;
                    this.lastRetryTime = this.currentTime;
                    getGameApp().closeConnection();
                    LoginScreen.startLogin(account.uin, account.passwordHash, this.errorCode);
                }
            } else {
                this.fail();
                MessageBox.showMessage("\u7531\u4e8e\u60a8\u6240\u5728\u5730\u5f53\u524d\u7684\u7f51\u7edc\u4fe1\u53f7\u4e0d\u597d\uff0c\u91cd\u8fde\u591a\u6b21\u672a\u6210\u529f\uff0c\u8bf7\u7a0d\u540e\u5c1d\u8bd5\uff01");
            }

        }
    }

    private void fail() {
        GameState2.resetFlags();
        GameState2.resetCounters();
        getGameApp().closeConnection();
        show(new LoginScreen());
    }

    /**
     * Overlays are tried from the highest index down, then the current screen, then NetSender.
     * Null data returns false at once.
     */
    public boolean handleEvent(int type, Object data) {
        if (data == null) {
            return false;
        } else {
            GameCanvas.getInstance().requestRepaint();

            for (int index = this.getOverlayCount() - 1; index >= 0; --index) {
                Widget overlay = this.getOverlay(index);
                if (overlay != null && overlay.handleEvent(type, data)) {
                    return true;
                }
            }

            if (getCurrentScreen().handleEvent(type, data)) {
                return true;
            } else {
                return NetSender.dispatch(type, data);
            }
        }
    }
}
