package unnamed;

/**
 * One account: the signed-in one is MainApp.config, the saved ones are LoginScreen's list, kept
 * in its record store.
 */
public class DataRecord {
    // The account number (uin).
    public long timestamp = 0L;
    // Remember the password.
    public boolean flagged = false;
    public byte[] passwordHash = null;
    // The face (icon) the server last showed for this account.
    public int lastLoginNodeDialogId = 0;
    // The nickname the server last showed for this account.
    public String accessToken = "";
    // Enter the last zone after login.
    public boolean extraFlag = false;
    // The last zone entered, -1 for none.
    public short extraValue = -1;
    // Set for this run only, never stored: the last zone is not entered again.
    public boolean temporary = false;
    private boolean hasData = false;

    public DataRecord() {
    }

    public DataRecord(long timestamp, boolean flagged, byte[] passwordHash, int lastLoginNodeDialogId, String accessToken, boolean extraFlag, short extraValue, boolean temporary) {
        this.timestamp = timestamp;
        this.flagged = flagged;
        this.passwordHash = passwordHash;
        this.lastLoginNodeDialogId = lastLoginNodeDialogId;
        this.accessToken = accessToken != null ? accessToken : "";
        this.extraFlag = extraFlag;
        this.extraValue = extraValue;
        this.temporary = temporary;
        // The hash is kept (and stored) only for an account whose password is remembered.
        this.hasData = flagged && passwordHash != null && passwordHash.length > 0;
    }

    public boolean hasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    // Forgets the signed-in account before another one is applied.
    public void resetSession() {
        timestamp = 0L;
        flagged = false;
        passwordHash = null;
        lastLoginNodeDialogId = 0;
        accessToken = "";
        extraFlag = false;
        extraValue = -1;
        temporary = false;
        hasData = false;
    }
}
