package com.ralmetix.countdown;

import java.util.ArrayList;
import java.util.List;

/** An API reply; RetCode "0" means success, any other comes with a Message. */
public class SenResponse {
    public String RetCode = "";
    public String Message = "";
    public String Info = "";
    public String Openid = "";
    public String NickName = "";
    public String HeadImage = "";
    public String Tip = "";
    public String Version = "";
    public String Title = "";
    public String Url = "";
    public List<SenItem> items = new ArrayList<>();
}
