/*
 * Stand-in for Facebook's app events logger: it keeps what it was told in memory (see FacebookSdk).
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Purchases only go into a static list that loggedPurchases returns itself; nothing reaches
 * Facebook, and the context and application arguments are ignored.
 */
public class AppEventsLogger
{
    public static final class LoggedPurchase
    {
        public final BigDecimal amount;
        public final Currency currency;
        public final Bundle parameters;

        LoggedPurchase(BigDecimal amount, Currency currency, Bundle parameters)
        {
            this.amount = amount;
            this.currency = currency;
            this.parameters = parameters;
        }
    }

    static boolean msActive;
    static final List<LoggedPurchase> msPurchases = new ArrayList<LoggedPurchase>();

    public static void activateApp(Application application)
    {
        msActive = true;
    }

    public static void deactivateApp(Application application)
    {
        msActive = false;
    }

    public static AppEventsLogger newLogger(Context context)
    {
        return new AppEventsLogger();
    }

    public static boolean isActive()
    {
        return msActive;
    }

    public static List<LoggedPurchase> loggedPurchases()
    {
        return msPurchases;
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters)
    {
        msPurchases.add(new LoggedPurchase(purchaseAmount, currency, parameters));
    }
}
