package com.calretro.sdk.internal.client;

/**
 * The parts UrlBuilder joins as scheme, server, "/", script. Nothing is checked here: a null
 * server or script reaches the URL as "null", and a null protocol fails in the switch.
 */
public class Endpoint
{
    private Protocol mProtocol;
    private String   mServer;
    private String   mScript;

    /**
     * Constructor
     *
     * @param protocol
     * @param server
     * @param script
     */
    public Endpoint(Protocol protocol, String server, String script)
    {
        mProtocol = protocol;
        mServer = server;
        mScript = script;
    }

    /**
     * Get the protocol.
     *
     * @return
     */
    public Protocol getProtocol()
    {
        return mProtocol;
    }

    /**
     * Get the script.
     *
     * @return
     */
    public String getScript()
    {
        return mScript;
    }

    /**
     * Get the server.
     *
     * @return
     */
    public String getServer()
    {
        return mServer;
    }

    /**
     * Set the protocol.
     */
    public void setProtocol(Protocol protocol)
    {
        mProtocol = protocol;
    }

    /**
     * Set the script.
     */
    public void setScript(String s)
    {
        mScript = s;
    }

    /**
     * Set the server.
     */
    public void setServer(String s)
    {
        mServer = s;
    }
}
