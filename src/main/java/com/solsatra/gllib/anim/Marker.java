package com.solsatra.gllib.anim;

public final class Marker
{
    public int groupId;
    public int groupStart;
    public int groupCount;
}
