/*
 * One player's sign-in record: the set of signed date strings, the last sign-in date, the total
 * count and the current streak. It is a plain mutable holder, and nothing here keeps the counters
 * in step with the set, so callers must update the date set and the counters together.
 */
package me.nso.rewards.data;

import java.util.HashSet;
import java.util.Set;

public class PlayerSignInData {
    // 已签到日期集合
    private final Set<String> signedDates;
    // 最后签到日期
    private String lastSignInDate;
    // 总签到天数
    private int totalSignIns;
    // 连续签到天数
    private int continuousStreak;
    
    public PlayerSignInData() {
        this.signedDates = new HashSet<>();
        this.totalSignIns = 0;
        this.continuousStreak = 0;
    }
    
    public PlayerSignInData(Set<String> signedDates, String lastSignInDate, 
                           int totalSignIns, int continuousStreak) {
        // The given set is kept as is, not copied, so later addSignedDate calls change the
        // caller's set; a null set makes addSignedDate and isSigned throw.
        this.signedDates = signedDates;
        this.lastSignInDate = lastSignInDate;
        this.totalSignIns = totalSignIns;
        this.continuousStreak = continuousStreak;
    }
    
    /**
     * Returns the live internal set, so changes made through it change this record.
     */
    public Set<String> getSignedDates() {
        return signedDates;
    }
    
    public String getLastSignInDate() {
        return lastSignInDate;
    }
    
    public void setLastSignInDate(String lastSignInDate) {
        this.lastSignInDate = lastSignInDate;
    }
    
    public int getTotalSignIns() {
        return totalSignIns;
    }
    
    public void setTotalSignIns(int totalSignIns) {
        this.totalSignIns = totalSignIns;
    }
    
    public int getContinuousStreak() {
        return continuousStreak;
    }
    
    public void setContinuousStreak(int continuousStreak) {
        this.continuousStreak = continuousStreak;
    }
    
    public void addSignedDate(String date) {
        // Adding a date that is already present leaves the set unchanged and never touches
        // totalSignIns or continuousStreak.
        signedDates.add(date);
    }
    
    public boolean isSigned(String date) {
        return signedDates.contains(date);
    }
}
