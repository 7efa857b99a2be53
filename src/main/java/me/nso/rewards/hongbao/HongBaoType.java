/*
 * The two hongbao kinds that the setup GUI toggles between.
 */
package me.nso.rewards.hongbao;

public enum HongBaoType {
    NORMAL,
    PASSWORD
}
