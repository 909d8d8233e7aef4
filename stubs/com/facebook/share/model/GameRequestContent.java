/*
 * Stand-in for the content of a Facebook game request (see FacebookSdk).
 */
package com.facebook.share.model;

import java.util.List;

/**
 * Holds only message and recipients; the SDK's content also has a title, data and filters.
 */
public class GameRequestContent
{
    private final String mMessage;
    private final List<String> mRecipients;

    private GameRequestContent(String message, List<String> recipients)
    {
        mMessage = message;
        mRecipients = recipients;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public List<String> getRecipients()
    {
        return mRecipients;
    }

    public static class Builder
    {
        private String mMessage;
        private List<String> mRecipients;

        public Builder setMessage(String message)
        {
            mMessage = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients)
        {
            mRecipients = recipients;
            return this;
        }

        public GameRequestContent build()
        {
            return new GameRequestContent(mMessage, mRecipients);
        }
    }
}
