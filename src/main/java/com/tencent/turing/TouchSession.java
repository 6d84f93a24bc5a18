/*
 * Bundles an optional pointer queue with an id mapper for the touch handlers. PointerQueue keeps
 * pointer ids in down order with their states, so the oldest pointer (the head) can be checked and
 * marked consumed. PointerIdMapper renumbers raw pointer ids with a counter that only ever
 * increases.
 */
package com.tencent.turing;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public final class TouchSession {
    private PointerQueue queue;
    private PointerIdMapper idMapper;

    public TouchSession(PointerQueue queue, TouchSession.PointerIdMapper mapper) {
        this.queue = queue;
        idMapper = mapper;
    }

    public final PointerQueue getQueue() {
        return queue;
    }

    public final TouchSession.PointerIdMapper getIdMapper() {
        return idMapper;
    }

    public static final class PointerQueue {
        private Queue<Integer> pointerOrder; //cache order of touch event
        private Map<Integer, PointerState> pendingStates; //cache real pointer state object

        public PointerQueue() {
            pointerOrder = new LinkedList();
            pendingStates = new HashMap();
        }

        /**
         * A duplicate id overwrites the stored state but is offered to the order queue a second
         * time.
         */
        public final boolean enqueue(PointerState state) {
            if (null == state) {
                return false;
            }
            pendingStates.put(state.getPointerId(), state);
            return pointerOrder.offer(state.getPointerId());
        }

        public final PointerState remove(int pointerID) {
            try {
                // Queue.remove(Object) takes the boxed id and removes its first occurrence; an id
                // that is not queued yields null.
                if (!pointerOrder.remove(pointerID)) {
                    return null;
                }
                PointerState ret = pendingStates.remove(pointerID);
                return ret;
            } catch (Throwable e) {
                return null;
            }
        }

        public final int size() {
            return pointerOrder.size();
        }

        public final boolean isHeadConsumed() {
            // On an empty queue, peek returns null, no state is found and the result is false.
            PointerState head = pendingStates.get(pointerOrder.peek());
            if (head != null && head.isConsumed()) {
                return true;
            } else {
                return false;
            }
        }

        public final void consumeHead() {
            if (isHeadConsumed()) {
                return;
            }
            PointerState head = pendingStates.get(pointerOrder.peek());
            if (head != null) {
                head.markConsumed(true);
            }
        }
    }

    public static final class PointerIdMapper {
        private Map<Integer, Integer> idMap;
        private int nextId;

        public PointerIdMapper() {
            idMap = new HashMap();
        }

        /**
         * For example, raw ids 0 and 1 map to 1 and 2; if 0 is then released and goes down again,
         * it maps to 3. Numbering starts at 1 and numbers are never reused.
         */
        public final int mapId(int id) {
            if (idMap.containsKey(id)) {
                return idMap.get(id);
            } else {
                nextId++;
                idMap.put(id, nextId);
                return nextId;
            }
        }

        public final void releaseId(final int id) {
            // Only the mapping is removed; nextId is not reset.
            idMap.remove(id);
        }

        public final int size() {
            return idMap.size();
        }
    }
}
