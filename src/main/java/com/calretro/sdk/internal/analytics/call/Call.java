package com.calretro.sdk.internal.analytics.call;

import com.calretro.sdk.internal.analytics.AgentContext;
import com.calretro.sdk.internal.client.Endpoint;
import com.calretro.sdk.internal.exception.client.EndpointNotInitializedException;
import com.calretro.sdk.internal.exception.client.UnknownProtocolException;
import com.calretro.sdk.internal.logging.LogManager;
import com.calretro.sdk.internal.utils.Utils;

import java.util.HashMap;

/**
 * Base class for analytics calls, which holds the common parameters and execution flow and is
 * decoupled from the method used to perform the call (GET or POST).
 */
public abstract class Call {

    private static final String TAG = Call.class.getSimpleName();

    protected AgentContext mAgentContext;
    protected String mCode;
    protected HashMap<String, String> mParams;
    protected Endpoint mEndpoint;

    /**
     * initParams runs here, so common values such as TIME and RND are fixed when the call is
     * built, not when it is sent or stored.
     */
    protected Call(AgentContext agentContext, String code, Endpoint endpoint) {
        this.mAgentContext = agentContext;
        this.mCode = code;
        this.mEndpoint = endpoint;
        initParams();
    }

    /**
     * Init call parameters, add to parameters map all parameters common to all calls.
     * All params in concrete implementation are added by addParams abstract method.
     */
    private void initParams() {
        mParams = new HashMap<String, String>();

        mParams.put(Keys.LIB_VERSION, Utils.getLibVersion(mAgentContext.getContext()));
        // The service code is put in front of the command code: a service code "X" with command
        // "09" gives "X09".
        mParams.put(Keys.CODE, mAgentContext.getParameterBag().getServiceCode() + mCode);
        mParams.put(Keys.USER, mAgentContext.getParameterBag().getUsername());
        mParams.put(Keys.APP, mAgentContext.getParameterBag().getCalculatedApp());
        mParams.put(Keys.TIME, Long.toString(Utils.getTimestamp()));
        mParams.put(Keys.RANDOM, Utils.getRandomString());

        // In debug mode GUID is added to every call. Subclasses that also put GUID overwrite it
        // with the same getGuid() value.
        if (mAgentContext.isDebug()) {
            mParams.put(Keys.DEBUG, "1");
            mParams.put(Keys.GUID, mAgentContext.getGuid());
        }
    }

    /**
     * Add parameters for this specific call.
     */
    protected abstract void addParams();

    /**
     * Send the call, or store it as offline call when the agent is offline or the network
     * is not available.
     */
    public void execute()
            throws EndpointNotInitializedException, UnknownProtocolException {
        // This is checked before the offline branch, so a call without an endpoint fails even when
        // it would only be stored.
        if (mEndpoint == null) {
            throw new EndpointNotInitializedException();
        }

        // Offline state wins over network state: an offline agent stores the call even when a
        // network is available.
        if (mAgentContext.isOffline()) {
            /**
             * Agent is offline so skip all checks and network invocation and go directly
             * to store. In this way caller of this method does not need to know about
             * status of agent network instance.
             */
            LogManager.v(TAG, "Agent is offline, call will be stored as offline call");
            store();
        } else if (!Utils.isNetworkAvailable(mAgentContext.getContext())) {
            /**
             * Try to execute only if network is available otherwise store as offline call.
             */
            LogManager.v(TAG, "Network not available, call will be stored as offline call");
            store();
        } else  {
            LogManager.v(TAG, "Network available, try to execute");
            send();
        }
    }

    /**
     * Send request to endpoint.
     *
     * @throws UnknownProtocolException
     */
    protected abstract void send() throws UnknownProtocolException;

    /**
     * Store request as offline call.
     *
     * @throws EndpointNotInitializedException
     * @throws UnknownProtocolException
     */
    protected abstract void store()
            throws EndpointNotInitializedException, UnknownProtocolException;

}
