/*
 * Holds the session's values as text that starts empty, with loginFlag, quoteFlag and marketType
 * starting at "0", so the getters never return null before login. setLoginInfo fills most values
 * in one call; midCode, the other id and name, the flags and the active state each have their own
 * setter. quoteFlag, marketType and accountInfo are public and may be read or overwritten
 * directly. getLastId, getLoginRightNow and getDealRecords return constants rather than stored
 * values.
 */
package com.brilaria.canvas;

import com.lorsaren.trade.TradeMessage;

/** The session values from the 201, 203 and 506 replies that later requests send back. */
public final class SessionInfo {
    private String sessionNo = "";
    private String identity = "";
    private String changePassword = "";
    private String sessionId = "";
    private String moduleId = "";
    private String sessionInfo = "";
    private String threadId = "";
    private String midCode = "";
    private String otherId = "";
    private String otherName = "";
    private String loginFlag = "0";
    private boolean active = false;
    public String quoteFlag = "0";
    public String marketType = "0";
    /** The fund row of the last 203 reply. */
    public TradeMessage accountInfo = null;

    /**
     * Overwrites all nine values at once; each argument is stored as given, null included.
     */
    public void setLoginInfo(String sessionNo, String identity, String changePassword, String sessionId,
                             String moduleId, String sessionInfo, String threadId, String quoteFlag,
                             String marketType) {
        this.sessionNo = sessionNo;
        this.identity = identity;
        this.changePassword = changePassword;
        this.sessionId = sessionId;
        this.moduleId = moduleId;
        this.sessionInfo = sessionInfo;
        this.threadId = threadId;
        // quoteFlag is set here too, so this call replaces any value set earlier by setQuoteFlag.
        this.quoteFlag = quoteFlag;
        this.marketType = marketType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionInfo() {
        return sessionInfo;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getMidCode() {
        return midCode;
    }

    public void setMidCode(String midCode) {
        this.midCode = midCode;
    }

    /** The identity from the 201 reply; "1" is a member account. */
    public String getAccountType() {
        return identity;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setOtherId(String otherId) {
        this.otherId = otherId;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public void setQuoteFlag(String quoteFlag) {
        this.quoteFlag = quoteFlag;
    }

    public void setLoginFlag(String loginFlag) {
        this.loginFlag = loginFlag;
    }

    /** 512 asks for the deal records after this id; every login starts from the first. */
    public String getLastId() {
        return "0";
    }

    /**
     * Constant; it does not depend on any login state held above.
     */
    public int getLoginRightNow() {
        return 1;
    }

    /**
     * Also constant.
     */
    public int getDealRecords() {
        return 0;
    }
}
