/*
 * Callback QuoteManager makes when a quote request ends, whether it succeeded or failed.
 */
package com.syderia.model;

public interface QuoteManagerListener
{
    void onGetQuotesFinished(QuoteManager finishedQuoteManager);
}
