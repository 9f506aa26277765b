/*
 * Pairs a number with a label and renders the number as a short code string.
 */
package com.renravo.model;

import java.util.Locale;

public class NumberedCode
{
    public int number;
    public String label;

    /**
     * Pads the number to four digits with an English locale, so the digits are ASCII. For example,
     * 7 gives "a0007" and 12345 gives "a12345".
     */
    public String toCode()
    {
        String numStr = String.format(new Locale("en"), "%04d", this.number);
        return "a" + numStr;
    }

    public NumberedCode(int number, String label)
    {
        this.number = number;
        this.label = label;
    }
}
