/*
 * One price tier for a trip's seats. count is a byte, so it holds at most 127 seats.
 */
package com.renravo.model;

public class SeatOption
{
    public int price;
    public byte count;
    public String description;

    public SeatOption(int price, byte count, String description)
    {
        this.price = price;
        this.count = count;
        this.description = description;
    }
}
