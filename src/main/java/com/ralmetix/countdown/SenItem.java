package com.ralmetix.countdown;

/** One entry of an API reply: Info is its date, Day the days from or since today. */
public class SenItem {
    public String Id = "";
    public String Title = "";
    public String Info = "";
    public String Day = "";
    public String Tip = "";
    public String Week = "";
    public String Nongli = "";
    public String Background = "";
}
