/*
 * Stand-in for the PlayerBase library (not served by any registry): the covers of a video view, by key,
 * and their shared values.
 */
package com.kk.taurus.playerbase.receiver;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReceiverGroup {

    private final Map<String, Object> receivers = new LinkedHashMap<>();
    private final GroupValue groupValue = new GroupValue();

    public void addReceiver(String key, Object receiver) {
        receivers.put(key, receiver);
    }

    @SuppressWarnings("unchecked")
    public <T> T getReceiver(String key) {
        return (T) receivers.get(key);
    }

    public Iterable<Object> getReceivers() {
        return receivers.values();
    }

    public GroupValue getGroupValue() {
        return groupValue;
    }
}
