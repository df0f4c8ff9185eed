package com.syderia;

/**
 * Enum for holding possible application environments
 */
public enum Environment
{
    /**
     * The development environment
     */
    Dev,

    /**
     * The test environment
     */
    Test,

    /**
     * The release environment
     */
    Release;

    /**
     * Always returns Release. The other per-environment methods return the same values whatever
     * constant they are called on.
     */
    public static Environment getCurrentEnvironment()
    {
        return Environment.Release;
    }

    public String getDefaultEmail()
    {
        return "";
    }

    public String getIpAddress()
    {
        return null;
    }

    public String getRootUrl()
    {
        return "https://dataservices.parking-service.example";
    }

    public String getWebRootUrl()
    { 
        return "https://parking-service.example";
    }

    @Override
    public String toString()
    {
        // Every constant prints as "Release".
        return "Release";
    }
}
