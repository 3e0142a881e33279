/*
 * All four values are kept as text and stay empty until a 100 reply fills them.
 */
package com.brilaria.canvas;

/** The 100 reply: whether a captcha is asked for, its code, length and id. */
public final class ValidCodeResult {
    public String codeExist = "";
    public String code = "";
    public String codeLength = "";
    public String validId = "";
}
