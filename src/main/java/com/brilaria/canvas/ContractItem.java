/*
 * A contract known by its code, which starts empty rather than null.
 */
package com.brilaria.canvas;

public class ContractItem {
    public String code = "";
}
