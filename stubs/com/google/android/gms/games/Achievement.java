/*
 * Stand-in for a Play Games achievement with its progress in percent (see Games).
 */
package com.google.android.gms.games;

/**
 * Percent progress exists only here; Play Games achievements report steps and a state instead.
 */
public class Achievement
{
    private final String mId;
    private final String mName;
    private final String mDescription;
    double mProgress = 0.0;
    boolean mHidden;
    boolean mUnlocked = false;

    Achievement(String id, String name, String description, boolean hidden)
    {
        mId = id;
        mName = name;
        mDescription = description;
        mHidden = hidden;
    }

    public String getAchievementId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public double getProgress()
    {
        return mProgress;
    }

    public boolean isHidden()
    {
        return mHidden;
    }

    public boolean isUnlocked()
    {
        return mUnlocked;
    }
}
