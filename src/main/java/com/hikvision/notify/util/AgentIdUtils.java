package com.hikvision.notify.util;

public class AgentIdUtils {

    /**
     * Made once, so every call in one JVM gets the same id.
     */
    private static final String AGENT_ID = TraceIdUtils.getTraceId();

    /**
     * The id of this process, the prefix of its temporary reply topics.
     */
    public static String getAgentId() {
        return AGENT_ID;
    }
}
