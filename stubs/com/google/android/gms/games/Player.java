/*
 * Stand-in for a Play Games player (see Games).
 */
package com.google.android.gms.games;

/**
 * Holds only an id and a name, unlike the Play Games Player.
 */
public class Player
{
    private final String mPlayerId;
    private final String mDisplayName;

    public Player(String playerId, String displayName)
    {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId()
    {
        return mPlayerId;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }
}
