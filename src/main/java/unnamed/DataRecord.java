package unnamed;

/**
 * One account: the signed-in one is MainApp.account, the saved ones are LoginScreen's list, kept
 * in its record store.
 */
public class DataRecord {
    // The account number (uin).
    public long uin = 0L;
    // Remember the password.
    public boolean rememberPassword = false;
    public byte[] passwordHash = null;
    // The face (icon) the server last showed for this account.
    public int faceId = 0;
    // The nickname the server last showed for this account.
    public String nickname = "";
    // Enter the last zone after login.
    public boolean enterLastZone = false;
    // The last zone entered, -1 for none.
    public short lastZone = -1;
    // Set for this run only, never stored: the last zone is not entered again.
    public boolean temporary = false;
    private boolean hasPasswordHash = false;

    public DataRecord() {
    }

    public DataRecord(long uin, boolean rememberPassword, byte[] passwordHash, int faceId, String nickname, boolean enterLastZone, short lastZone, boolean temporary) {
        this.uin = uin;
        this.rememberPassword = rememberPassword;
        this.passwordHash = passwordHash;
        this.faceId = faceId;
        this.nickname = nickname != null ? nickname : "";
        this.enterLastZone = enterLastZone;
        this.lastZone = lastZone;
        this.temporary = temporary;
        // The hash is kept (and stored) only for an account whose password is remembered.
        this.hasPasswordHash = rememberPassword && passwordHash != null && passwordHash.length > 0;
    }

    public boolean hasPasswordHash() {
        return hasPasswordHash;
    }

    public void setHasPasswordHash(boolean hasPasswordHash) {
        this.hasPasswordHash = hasPasswordHash;
    }

    // Forgets the signed-in account before another one is applied.
    public void resetSession() {
        uin = 0L;
        rememberPassword = false;
        passwordHash = null;
        faceId = 0;
        nickname = "";
        enterLastZone = false;
        lastZone = -1;
        temporary = false;
        hasPasswordHash = false;
    }
}
